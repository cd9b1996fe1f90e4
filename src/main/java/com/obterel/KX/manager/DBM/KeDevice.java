package com.obterel.KX.manager.DBM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that defines and handles the device, target, group and preset
 * tables.
 */
public class KeDevice {

    /**
     * Keep singleton instance.
     */
    private static KeDevice ourInstance = new KeDevice();

    /**
     * Instance constructor.
     */
    private KeDevice() {
    }

    /**
     * Return singleton instance.
     *
     * @return singleton instance
     */
    public static KeDevice getInstance() {
        // The instance is created when the class loads, so every caller shares one object.
        return ourInstance;
    }

    private final boolean debugLog = true;

    /**
     * Defines the receiver basic table.
     */
    public static class TableRxBasic {

        // basic definition
        public static final String name = "KeTableRxBasic";		// table name
        public static final int internalVersion = 1;				// table version

        // columns definition
        public static final String elements[] = {// element format {"columnName", "dataType", "constraints","comments"}
            "deviceId", "VARCHAR(32)", "PRIMARY KEY NOT NULL", "",
            "deviceName", "VARCHAR(32)", "", "",
            "deviceMode", "INT", "DEFAULT 0", "",
            "deviceStatus", "INT", "DEFAULT 0", "",
            "deviceType", "INT", "DEFAULT 2", "",
            "deviceMac", "VARCHAR(32)", "NOT NULL UNIQUE", "",
            "deviceAddress", "VARCHAR(64)", "", ""	// ip address
        };
        /**
         * elements holds four strings per column (name, type, constraint, comment), so each row is
         * one column and its position is the column index. The INDEX_ constants below must follow
         * this order; inserting a row in the middle shifts every later index.
         */
        public static final KeColumn[] columns = KeColumn.generateColumns(elements);

        // table declaration
        public static final KeTable table = new KeTable(name, columns, null, internalVersion);

        // columns index
        public static final int INDEX_deviceId = 0;
        public static final int INDEX_deviceName = 1;
        public static final int INDEX_deviceMode = 2;
        public static final int INDEX_deviceStatus = 3;
        public static final int INDEX_deviceType = 4;
        public static final int INDEX_deviceMac = 5;
        public static final int INDEX_deviceAddress = 6;
    }

    /**
     * One property row per receiver, keyed by deviceId, which references KeTableRxBasic with ON
     * DELETE CASCADE, so deleting the basic row deletes its properties. deviceId is not a primary
     * key here, so the schema alone does not stop a second row.
     */
    public static class TableRxProperty {

        // basic definition
        public static final String name = "KeTableRxProperty";			// table name
        public static final int internalVersion = 6;					// table version

        // columns definition
        public static final String elements[] = {// element format {"columnName", "dataType", "constraints","comments"}
            "deviceId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableRxBasic(deviceId) ON DELETE CASCADE", "",
            "hardware", "VARCHAR(16)", "", "",
            "firmware", "VARCHAR(16)", "", "",
            "fpga", "VARCHAR(16)", "", "",
            "description", "VARCHAR(256)", "", "",
            "ipInstaller", "INT", "DEFAULT 0", "",
            "ipDhcp", "BOOLEAN", "DEFAULT true", "",
            "ipAddress", "VARCHAR(64)", "", "",
            "ipNetmask", "VARCHAR(64)", "", "",
            "ipGateway", "VARCHAR(64)", "", "",
            "ipDnsFlag", "BOOLEAN", "DEFAULT true", "",
            "ipDns1", "VARCHAR(64)", "", "",
            "ipDns2", "VARCHAR(64)", "", "",
            "managerIP", "VARCHAR(64)", "", "",
            "managerPort", "INT", "DEFAULT 0", "",
            "modeFlag", "INT", "DEFAULT 0", "",
            "passwdEnFlag", "BOOLEAN", "DEFAULT false", "",
            "password", "VARCHAR(256)", "", "",
            "videoEnFlag", "BOOLEAN", "DEFAULT false", "",
            "audioEnFlag", "BOOLEAN", "DEFAULT false", "",
            "usbEnFlag", "BOOLEAN", "DEFAULT false", "",
            "rsEnFlag", "BOOLEAN", "DEFAULT false", "",
            "logToDevEn", "BOOLEAN", "DEFAULT false", "",
            "logToAtenEn", "BOOLEAN", "DEFAULT false", "",
            "logToAtenMac", "VARCHAR(64)", "", "",
            "logToAtenPort", "INT", "DEFAULT 9000", "",
            "logToSyslogEn", "BOOLEAN", "DEFAULT false", "",
            "logToSyslogIP", "VARCHAR(64)", "", "",
            "logToSyslogPort", "INT", "DEFAULT 514", "",
            "tmSynMgr", "BOOLEAN", "DEFAULT false", "",
            "tmSynNtp", "BOOLEAN", "DEFAULT false", "",
            "rxRemoteAudioIp", "VARCHAR(64)", "", "",
            "rxRemoteUSBIp", "VARCHAR(64)", "", "",
            "rxRemoteVideoIp", "VARCHAR(64)", "", "",
            "rxRemoteRsIp", "VARCHAR(64)", "", "",
            "rxUserPassword", "VARCHAR(256)", "", "",
            "rxOsdHotkey", "VARCHAR(16)", "", "",
            "rxLogoutTimeoutEn", "BOOLEAN", "DEFAULT false", "",
            "rxLogoutTimeoutTime", "INT", "DEFAULT 0", "",
            "rxScreenBlankerEn", "BOOLEAN", "DEFAULT false", "",
            "rxScreenBlankerTime", "INT", "DEFAULT 0", "",
            "location", "VARCHAR(64)", "", ""
        };
        public static final KeColumn[] columns = KeColumn.generateColumns(elements);

        private static final KeTable.Handler handler = new KeTable.Handler() {
            @Override
            public void upgrade(Object o, int version) {
                KeDbAccess dbAccess = (KeDbAccess) o;
                // version is the version stored for the existing table. A table older than 6 gets
                // only the location column added; every other column must already exist. The
                // stored version is raised only when the ALTER succeeds, so a failed ALTER leaves
                // the table at its old version.
                if (version < 6) {
                    KeColumn column = columns[TableRxProperty.INDEX_location];
                    // With an empty constraint this gives "location VARCHAR(64) ", so the
                    // statement becomes "ALTER TABLE KeTableRxProperty ADD COLUMN location
                    // VARCHAR(64) ".
                    String columnDefinition = column.mName + " " + column.mDatatype + " " + column.mConstraint;
                    String strSql = "ALTER TABLE " + name + " ADD COLUMN " + columnDefinition;
                    if (dbAccess.executeStatement(strSql)) {
                        dbAccess.tableVersionUpdate(new KeTable(name, columns, null, internalVersion, null, null));
                    }
                }
            }
        };

        // table declaration
        public static final KeTable table = new KeTable(name, columns, null, internalVersion, handler);

        // columns index
        public static final int INDEX_deviceId = 0;
        public static final int INDEX_hardware = 1;
        public static final int INDEX_firmware = 2;
        public static final int INDEX_fpga = 3;
        public static final int INDEX_description = 4;
        public static final int INDEX_ipInstaller = 5;
        public static final int INDEX_ipDhcp = 6;
        public static final int INDEX_ipAddress = 7;
        public static final int INDEX_ipNetmask = 8;
        public static final int INDEX_ipGateway = 9;
        public static final int INDEX_ipDnsFlag = 10;
        public static final int INDEX_ipDns1 = 11;
        public static final int INDEX_ipDns2 = 12;
        public static final int INDEX_managerIP = 13;
        public static final int INDEX_managerPort = 14;
        public static final int INDEX_modeFlag = 15;
        public static final int INDEX_passwdEnFlag = 16;
        public static final int INDEX_password = 17;
        public static final int INDEX_videoEnFlag = 18;
        public static final int INDEX_audioEnFlag = 19;
        public static final int INDEX_usbEnFlag = 20;
        public static final int INDEX_rsEnFlag = 21;
        public static final int INDEX_logToDevEn = 22;
        public static final int INDEX_logToAtenEn = 23;
        public static final int INDEX_logToAtenMac = 24;
        public static final int INDEX_logToAtenPort = 25;
        public static final int INDEX_logToSyslogEn = 26;
        public static final int INDEX_logToSyslogIP = 27;
        public static final int INDEX_logToSyslogPort = 28;
        public static final int INDEX_tmSynMgr = 29;
        public static final int INDEX_tmSynNtp = 30;
        public static final int INDEX_rxRemoteAudioIp = 31;
        public static final int INDEX_rxRemoteUSBIp = 32;
        public static final int INDEX_rxRemoteVideoIp = 33;
        public static final int INDEX_rxRemoteRsIp = 34;
        public static final int INDEX_rxUserPassword = 35;
        public static final int INDEX_rxOsdHotkey = 36;
        public static final int INDEX_rxLogoutTimeoutEn = 37;
        public static final int INDEX_rxLogoutTimeoutTime = 38;
        public static final int INDEX_rxScreenBlankerEn = 39;
        public static final int INDEX_rxScreenBlankerTime = 40;
        /**
         * The upgrade handler reads this index, so it must stay equal to the position of location
         * in elements.
         */
        public static final int INDEX_location = 41;
    }

    /**
     * Same column names as KeTableRxBasic; only the deviceType default differs (1 here, 2 there).
     * getDeviceIdByMac relies on the names matching.
     */
    public static class TableTxBasic {

        // basic definition
        public static final String name = "KeTableTxBasic";		// table name
        public static final int internalVersion = 1;				// table version

        // columns definition
        public static final String elements[] = {// element format {"columnName", "dataType", "constraints","comments"}
            "deviceId", "VARCHAR(32)", "PRIMARY KEY NOT NULL", "",
            "deviceName", "VARCHAR(32)", "", "",
            "deviceMode", "INT", "DEFAULT 0", "",
            "deviceStatus", "INT", "DEFAULT 0", "",
            "deviceType", "INT", "DEFAULT 1", "",
            "deviceMac", "VARCHAR(32)", "NOT NULL UNIQUE", "",
            "deviceAddress", "VARCHAR(64)", "", ""	// ip address
        };
        public static final KeColumn[] columns = KeColumn.generateColumns(elements);

        // table declaration
        public static final KeTable table = new KeTable(name, columns, null, internalVersion);

        // columns index
        public static final int INDEX_deviceId = 0;
        public static final int INDEX_deviceName = 1;
        public static final int INDEX_deviceMode = 2;
        public static final int INDEX_deviceStatus = 3;
        public static final int INDEX_deviceType = 4;
        public static final int INDEX_deviceMac = 5;
        public static final int INDEX_deviceAddress = 6;
    }

    /**
     * Same layout as KeTableRxProperty up to tmSynNtp; transmitter columns follow, and location is
     * last at index 43.
     */
    public static class TableTxProperty {
		
		// basic definition
        public static final String name = "KeTableTxProperty";			// table name
        public static final int internalVersion = 6;					// table version

        // columns definition
        public static final String elements[] = {// element format {"columnName", "dataType", "constraints", "comments"}
            "deviceId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableTxBasic(deviceId) ON DELETE CASCADE", "",
            "hardware", "VARCHAR(16)", "", "",
            "firmware", "VARCHAR(16)", "", "",
            "fpga", "VARCHAR(16)", "", "",
            "description", "VARCHAR(256)", "", "",
            "ipInstaller", "INT", "DEFAULT 0", "",
            "ipDhcp", "BOOLEAN", "DEFAULT true", "",
            "ipAddress", "VARCHAR(64)", "", "",
            "ipNetmask", "VARCHAR(64)", "", "",
            "ipGateway", "VARCHAR(64)", "", "",
            "ipDnsFlag", "BOOLEAN", "DEFAULT true", "",
            "ipDns1", "VARCHAR(64)", "", "",
            "ipDns2", "VARCHAR(64)", "", "",
            "managerIP", "VARCHAR(64)", "", "",
            "managerPort", "INT", "DEFAULT 0", "",
            "modeFlag", "INT", "DEFAULT 0", "",
            "passwdEnFlag", "BOOLEAN", "DEFAULT false", "",
            "password", "VARCHAR(256)", "", "",
            "videoEnFlag", "BOOLEAN", "DEFAULT false", "",
            "audioEnFlag", "BOOLEAN", "DEFAULT false", "",
            "usbEnFlag", "BOOLEAN", "DEFAULT false", "",
            "rsEnFlag", "BOOLEAN", "DEFAULT false", "",
            "logToDevEn", "BOOLEAN", "DEFAULT false", "",
            "logToAtenEn", "BOOLEAN", "DEFAULT false", "",
            "logToAtenMac", "VARCHAR(64)", "", "",
            "logToAtenPort", "INT", "DEFAULT 9000", "",
            "logToSyslogEn", "BOOLEAN", "DEFAULT false", "",
            "logToSyslogIP", "VARCHAR(64)", "", "",
            "logToSyslogPort", "INT", "DEFAULT 514", "",
            "tmSynMgr", "BOOLEAN", "DEFAULT false", "",
            "tmSynNtp", "BOOLEAN", "DEFAULT false", "",
            "txEdidMode", "INT", "DEFAULT 0", "",
            "txVideoMCastEn", "BOOLEAN", "DEFAULT false", "",
            "txVideoMCastIp", "VARCHAR(64)", "", "",
            "txAudioMCastEn", "BOOLEAN", "DEFAULT false", "",
            "txAudioMCastIp", "VARCHAR(64)", "", "",
            "txBgRefresh", "INT", "DEFAULT 0", "",
            "txBandwidth", "INT", "DEFAULT 0", "",
            "txColorDepth", "INT", "DEFAULT 0", "",
            "txSampleRate", "INT", "DEFAULT 0", "",
            "txVideoQty", "INT", "DEFAULT 0", "",           
            "txOperationMode", "INT", "DEFAULT 0", "",          
            "txStatisticTime", "BIGINT", "DEFAULT 0", "",
            "location", "VARCHAR(64)", "", ""
        };
        public static final KeColumn[] columns = KeColumn.generateColumns(elements);

		private static final KeTable.Handler handler = new KeTable.Handler() {
			@Override
			public void upgrade(Object o, int version) {
				KeDbAccess dbAccess = (KeDbAccess) o;
				if (version < 6)
				{
					// Same rule as the receiver handler: below version 6 only location is added,
					// and the version is raised only if the ALTER succeeds.
					KeColumn column = columns[TableTxProperty.INDEX_location];
					String columnDefinition = column.mName + " " + column.mDatatype + " " + column.mConstraint;
					String strSql = "ALTER TABLE " + name + " ADD COLUMN " + columnDefinition;
					if (dbAccess.executeStatement(strSql))
					{
						dbAccess.tableVersionUpdate(new KeTable(name, columns, null, internalVersion, null, null));
					}					
				}
			}
		};
        
        // table declaration
        public static final KeTable table = new KeTable(name, columns, null, internalVersion, handler);
		
		// columns index
        public static final int INDEX_deviceId = 0;
        public static final int INDEX_hardware = 1;
        public static final int INDEX_firmware = 2;
        public static final int INDEX_fpga = 3;
        public static final int INDEX_description = 4;
        public static final int INDEX_ipInstaller = 5;
        public static final int INDEX_ipDhcp = 6;
        public static final int INDEX_ipAddress = 7;
        public static final int INDEX_ipNetmask = 8;
        public static final int INDEX_ipGateway = 9;
        public static final int INDEX_ipDnsFlag = 10;
        public static final int INDEX_ipDns1 = 11;
        public static final int INDEX_ipDns2 = 12;
        public static final int INDEX_managerIP = 13;
        public static final int INDEX_managerPort = 14;
        public static final int INDEX_modeFlag = 15;
        public static final int INDEX_passwdEnFlag = 16;
        public static final int INDEX_password = 17;
        public static final int INDEX_videoEnFlag = 18;
        public static final int INDEX_audioEnFlag = 19;
        public static final int INDEX_usbEnFlag = 20;
        public static final int INDEX_rsEnFlag = 21;
        public static final int INDEX_logToDevEn = 22;
        public static final int INDEX_logToAtenEn = 23;
        public static final int INDEX_logToAtenMac = 24;
        public static final int INDEX_logToAtenPort = 25;
        public static final int INDEX_logToSyslogEn = 26;
        public static final int INDEX_logToSyslogIP = 27;
        public static final int INDEX_logToSyslogPort = 28;
        public static final int INDEX_tmSynMgr = 29;
        public static final int INDEX_tmSynNtp = 30;
        public static final int INDEX_txEdidMode = 31;
        public static final int INDEX_txVideoMCastEn = 32;
        public static final int INDEX_txVideoMCastIp = 33;
        public static final int INDEX_txAudioMCastEn = 34;
        public static final int INDEX_txAudioMCastIp = 35;
        public static final int INDEX_txBgRefresh = 36;
        public static final int INDEX_txBandwidth = 37;
        public static final int INDEX_txColorDepth = 38;
        public static final int INDEX_txSampleRate = 39;
        public static final int INDEX_txVideoQty = 40;
        public static final int INDEX_txOperationMode =41;
        public static final int INDEX_txStatisticTime = 42;
        /**
         * The upgrade handler reads this index, so it must stay equal to the position of location
         * in elements.
         */
        public static final int INDEX_location = 43;
        
        /**
         * Each operation value is a single bit (1, 2, 4, 8), so none overlap; OCCUPY | VIEWONLY is
         * 10.
         */
        public static final int OPERATION_EXECLUSIVE =1;
		public static final int OPERATION_OCCUPY =2;
		public static final int OPERATION_SHARE =4;
		public static final int OPERATION_VIEWONLY =8;
    }

    /**
     * Insert record to KeTableRxBasic and KeTableRxProperty with the given value (and default value).
     *
     * @param dbAccess an access to database
     * @param columns - an array of columns to be inserted
     * @return null if failure; otherwise it will return new Rx ID in String
     */
    public String addReceiver(KeDbAccess dbAccess, Object[] columns) {

        String rxId = null;

        // columns left to their default value (index number)
        int[] defaultIndex = {TableRxBasic.INDEX_deviceType};

        // deviceType is listed in defaultIndex, so a receiver takes the table default of 2
        // (transmitters get 1).
        try {
            // prepare insert statement 
            PreparedStatement psInsert = dbAccess.tablePrepareInsert(TableRxBasic.table, defaultIndex);
            // insert values
            TableRxBasic.table.insertRecordFromObjects(psInsert, columns, defaultIndex); // set values
            int result = psInsert.executeUpdate();	// run insert

            // set return value
            if (result > 0) {
                // The id is the caller's own deviceId value, not a generated one. It must be a
                // String; any other type throws ClassCastException, which this method does not
                // catch.
                rxId = (String) columns[TableRxBasic.INDEX_deviceId];
            }
        } catch (SQLException e) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);

            try {
                // rollback undoes everything uncommitted on the shared connection, not just this
                // insert. In auto-commit mode JDBC rollback itself throws, and the inner catch
                // only logs that.
                dbAccess.getConnection().rollback();
            } catch (SQLException e1) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e1);
            }
        }

        if (rxId != null) {
            // The property row is added only after the basic row exists, because its deviceId
            // references KeTableRxBasic. Its result is not checked: the id is returned whenever
            // the basic row was written, even if the property insert returned -1.
            insertDefaultRxProperty(dbAccess, rxId);
        }

        return rxId;
    }

    /**
     * Insert default record to KeTableRxProperty.
     *
     * @param dbAccess an access to database
     * @param rxId receiver id
     * @return result of the update
     */
    private int insertDefaultRxProperty(KeDbAccess dbAccess, String rxId) {

        // SQL statement
        String strSql = "INSERT INTO " + TableRxProperty.name
                + " (" + TableRxProperty.columns[TableRxProperty.INDEX_deviceId].mName + ")"
                + " VALUES "
                + "(?)";
        return executeInsert(dbAccess, strSql, rxId);
    }

    /**
     * Run an insert statement with the given string values bound in order.
     *
     * @param dbAccess an access to database
     * @param strSql insert statement with parameter markers
     * @param values values for the parameter markers
     * @return result >=0 if successfully; < 0 on error.
     */
    private int executeInsert(KeDbAccess dbAccess, String strSql, String... values) {
        // Values bind to markers 1..n in the order given, and try-with-resources closes the
        // statement. Returns the row count, or -1 on SQLException; unlike the add methods, no
        // rollback is done here.
        try (PreparedStatement ps = dbAccess.getConnection().prepareStatement(strSql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }

    /**
     * Update data to KeTableRxProperty with the given value.
     *
     * @param dbAccess an access to database
     * @param columns an array of values to be updated
     * @param targetColumns array of target columns
     * @param condition update condition
     * @return result of the update
     */
    public int updateRxProperty(KeDbAccess dbAccess, Object[] columns, int[] targetColumns, String condition) {

        return dbAccess.tableUpdate(TableRxProperty.table, columns, targetColumns, condition);
    }

    /**
     * Insert record to KeTableTxBasic and KeTableTxProperty with the given value
     * (and default value).
     *
     * @param dbAccess an access to database
     * @param columns - an array of columns to be inserted
     * @return null if failure; otherwise it will return new TxID in String
     */
    public String addTransmitter(KeDbAccess dbAccess, Object[] columns) {

        String txId = null;

        // columns left to their default value (index number)
        int[] defaultIndex = {TableTxBasic.INDEX_deviceType};

        // deviceType is listed in defaultIndex, so a transmitter takes the table default of 1.
        try {
            // prepare insert statement 
            PreparedStatement psInsert = dbAccess.tablePrepareInsert(TableTxBasic.table, defaultIndex);
            // insert values
            TableTxBasic.table.insertRecordFromObjects(psInsert, columns, defaultIndex); // set values
            int result = psInsert.executeUpdate();	// run insert

            // set return value
            if (result > 0) {
                // The id is the caller's deviceId value and must be a String, or an uncaught
                // ClassCastException follows.
                txId = (String) columns[TableTxBasic.INDEX_deviceId];
            }
        } catch (SQLException e) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);

            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e1) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e1);
            }
        }

        if (txId != null) {
            // The property row follows the basic row it references. Its result is not checked, so
            // txId is returned even if this insert returned -1.
            insertDefaultTxProperty(dbAccess, txId);
        }

        return txId;
    }

    /**
     * Insert default record to KeTableTxProperty.
     *
     * @param dbAccess an access to database
     * @param txId transmitter id
     * @return result of the update
     */
    private int insertDefaultTxProperty(KeDbAccess dbAccess, String txId) {

        // SQL statement
        String strSql = "INSERT INTO " + TableTxProperty.name
                + " (" + TableTxProperty.columns[TableTxProperty.INDEX_deviceId].mName + ")"
                + " VALUES "
                + "(?)";
        return executeInsert(dbAccess, strSql, txId);
    }

    /**
     * Update data to KeTableTxProperty with the given value.
     *
     * @param dbAccess an access to database
     * @param columns an array of values to be updated
     * @param targetColumns array of target columns
     * @param condition update condition
     * @return result of the update
     */
    public int updateTxProperty(KeDbAccess dbAccess, Object[] columns, int[] targetColumns, String condition) {

        return dbAccess.tableUpdate(TableTxProperty.table, columns, targetColumns, condition);
    }

    // ==================================================== //
    //  database operation --- conflict check, get data, etc															
    // ==================================================== //
    /**
     * Check if the deviceId is already in the given table.
     *
     * @param dbAccess an access to database
     * @param table table to be searched
     * @param deviceId deviceId to be checked
     * @return true if the deviceId exists, false otherwise or on error
     */
    public boolean checkDeviceIdExist(KeDbAccess dbAccess, KeTable table, String deviceId) {

        // The column name is fixed as "deviceId", so only tables with that column (the receiver
        // and transmitter tables and KeTableRxRgroup) can be searched. On a table keyed by
        // targetId the query fails and this returns false, the same answer as "not found".
        try (PreparedStatement ps = dbAccess.getConnection()
                .prepareStatement("SELECT * FROM " + table.name + " WHERE " + "deviceId" + " = ?")) {
            ps.setString(1, deviceId);
            ResultSet rs = ps.executeQuery();
            // check if exist
            if (rs.next() == false) {
                return false;
            }
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        return true;
    }

    /**
     * Get deviceId of KE by given MAC.
     *
     * @param dbAccess an access to database
     * @param table table to be searched
     * @param mac Mac address of a specific KE device
     * @return result deviceId or null if not found
     */
    public String getDeviceIdByMac(KeDbAccess dbAccess, KeTable table, String mac) {

        // Column names come from KeTableRxBasic for any table; this works for KeTableTxBasic
        // because both declare deviceId and deviceMac with the same names. deviceMac is UNIQUE, so
        // at most one row matches.
        try (PreparedStatement ps = dbAccess.getConnection().prepareStatement("SELECT " + TableRxBasic.columns[TableRxBasic.INDEX_deviceId].mName + " FROM " + table.name + " WHERE "
                    + TableRxBasic.columns[TableRxBasic.INDEX_deviceMac].mName + " = ?")) {
            ps.setString(1, mac);
            ResultSet rs = ps.executeQuery();
            // No match and an SQLException both end in null, so callers cannot tell them apart.
            if (rs.next() == false) {
                return null;
            }
            String deviceId = rs.getString(TableRxBasic.columns[TableRxBasic.INDEX_deviceId].mName);
            return deviceId;
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }
    /**
     * Table for target basic information.
     */
    public static class TableTargetBasic {
	// basic definition

        public static final String name = "KeTableTargetBasic";	// table name
        public static final int internalVersion = 2;			// table version
	// columns definition

		public static final KeColumn[] columns;

        public static final String elements[] = {// element format {"columnName", "dataType", "constraints","comments"}
            "targetId", "VARCHAR(32)", "PRIMARY KEY NOT NULL", "",
            "targetName", "VARCHAR(32)", "", "",
            "description", "VARCHAR(256)", "", ""
            };

        static {
            // The columns array is filled in this static block, and Java runs static initializers
            // in text order, so it is set before the handler and table below read it.
            // TableTargetProperty and TableTargetTgroup read TableTargetBasic.columns in their own
            // constants, which forces this class to initialize first.
            columns = KeColumn.generateColumns(elements);

        }

        private static final KeTable.Handler handler = new KeTable.Handler() {
			@Override
			public void upgrade(Object o, int version) {
				KeDbAccess dbAccess = (KeDbAccess) o;
				// The nine dropped columns are the ones now held in KeTableTargetProperty. Each
				// DROP result is ignored, so the version is raised even when a column was already
				// gone or a drop failed.
				if (version < 2)
				{
					String strSql = "ALTER TABLE " + name + " DROP COLUMN permission";
					dbAccess.executeStatement(strSql);

                    strSql = "ALTER TABLE " + name + " DROP COLUMN streams";
					dbAccess.executeStatement(strSql);
					strSql = "ALTER TABLE " + name + " DROP COLUMN boundFlag";
					dbAccess.executeStatement(strSql);
					strSql = "ALTER TABLE " + name + " DROP COLUMN mapKM";
					dbAccess.executeStatement(strSql);
					strSql = "ALTER TABLE " + name + " DROP COLUMN mapVIDEO";
					dbAccess.executeStatement(strSql);
					strSql = "ALTER TABLE " + name + " DROP COLUMN mapAUDIO";
					dbAccess.executeStatement(strSql);
					strSql = "ALTER TABLE " + name + " DROP COLUMN mapUSB";
					dbAccess.executeStatement(strSql);
					strSql = "ALTER TABLE " + name + " DROP COLUMN mapSERIAL";
					dbAccess.executeStatement(strSql);
					strSql = "ALTER TABLE " + name + " DROP COLUMN mapVIDEO2";
					dbAccess.executeStatement(strSql);

                    dbAccess.tableVersionUpdate(new KeTable(name, columns, null, internalVersion, null, null));
                }
            }
        };
	// table declaration

        public static final KeTable table = new KeTable(name, columns, null, internalVersion , handler);
	// columns index

		public static final int INDEX_targetId = 0;
		public static final int INDEX_targetName = 1;
		public static final int INDEX_description = 2;

    }

    public static class TableTargetProperty {
		
		// basic definition
        public static final String name = "KeTableTargetProperty";				// table name
        public static final int internalVersion = 6;							// table version

        // columns definition
		public static final String elements[] = {		// element format {"columnName", "dataType", "constraints","comments"}
			"targetId",		"VARCHAR(32)",	"NOT NULL REFERENCES " + TableTargetBasic.name + "(" + TableTargetBasic.columns[TableTargetBasic.INDEX_targetId].mName + ")" + " ON DELETE CASCADE", "",
			"permission",	"INT",		"DEFAULT 0", "",
			"streams",		"INT",		"DEFAULT 0", "",
			"boundFlag",	"BOOLEAN",	"DEFAULT false", "",
			"mapKM",		"VARCHAR(32)",	"", "",
			"mapVIDEO",		"VARCHAR(32)",	"", "",
			"mapAUDIO",		"VARCHAR(32)",	"", "",
			"mapUSB",		"VARCHAR(32)",	"", "",
			"mapSERIAL",	"VARCHAR(32)",	"", "",
			"mapVIDEO2",	"VARCHAR(32)",	"", "",
			"location",		"VARCHAR(64)",	"", ""
		};
		
		public static final KeColumn[] columns = KeColumn.generateColumns(elements);
		
		private static final KeTable.Handler handler = new KeTable.Handler() {
			@Override
			public void upgrade(Object o, int version) {
				KeDbAccess dbAccess = (KeDbAccess) o;
				if (version < 6)
				{
					// Same rule as the receiver handler: below version 6 only location is added,
					// and the version is raised only if the ALTER succeeds.
					KeColumn column = columns[TableTargetProperty.INDEX_location];
					String columnDefinition = column.mName + " " + column.mDatatype + " " + column.mConstraint;
					String strSql = "ALTER TABLE " + name + " ADD COLUMN " + columnDefinition;
					if (dbAccess.executeStatement(strSql))
					{
						dbAccess.tableVersionUpdate(new KeTable(name, columns, null, internalVersion, null, null));
					}					
				}
            }
        };

        // table declaration
        public static final KeTable table = new KeTable(name, columns, null, internalVersion, handler);
		
		// columns index
        public static final int INDEX_targetId = 0;
        public static final int INDEX_permission = 1;
        public static final int INDEX_streams = 2;
        public static final int INDEX_boundFlag = 3;
        public static final int INDEX_mapKM = 4;
        public static final int INDEX_mapVIDEO = 5;
        public static final int INDEX_mapAUDIO = 6;
        public static final int INDEX_mapUSB = 7;
        public static final int INDEX_mapSERIAL = 8;
        public static final int INDEX_mapVIDEO2 = 9;
        public static final int INDEX_location = 10;
    }

    /**
     * Add a new target to the system.
     *
     * @param dbAccess an access to database
     * @param columns target values
     * @return new target id, or null on failure
     */
    public String addTarget(KeDbAccess dbAccess, Object[] columns) {

        String targetId = null;
        int result = -1;

        int[] defaultIndex = null;
        try {
			// defaultIndex is null, so no column is left to its default and all three target
			// values come from columns.
			PreparedStatement psInsert = dbAccess.tablePrepareInsert(TableTargetBasic.table, defaultIndex);
			TableTargetBasic.table.insertRecordFromObjects(psInsert, columns, defaultIndex);
            result = psInsert.executeUpdate();

            if (result > 0) {

                targetId = (String) columns[TableTargetBasic.INDEX_targetId];

                // basic record added, create the property record for the target
                String strSql = "INSERT INTO " + TableTargetProperty.name
                        + " (" + TableTargetProperty.columns[TableTargetProperty.INDEX_targetId].mName + ")"
                        + " VALUES "
                        + "(?)";

                // executeInsert catches its own SQLException and returns -1, so a failed property
                // insert never reaches the rollback below.
                result = executeInsert(dbAccess, strSql, targetId);
            }

            // A property insert returning -1 clears targetId, but the basic row already inserted
            // is not removed here.
            if (result < 0) {
                targetId = null;
            }

        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        return targetId;
    }

    /**
     * tgpId is an identity column; GENERATED BY DEFAULT still accepts an explicit value. tgpName
     * must be unique and not null.
     */
    public static class TableTgroupBasic {
        // basic definition

        public static final String name = "KeTableTgroupBasic";	// table name
        public static final int internalVersion = 1;			// table version
        // columns definition
		private static final String elements[] = {			// element format {"columnName", "dataType", "constraints","comments"}
			"tgpId",	    "INT",			"PRIMARY KEY NOT NULL GENERATED BY DEFAULT AS IDENTITY", "",
			"tgpName",	    "VARCHAR(32)",	"NOT NULL UNIQUE", "",
			"description",	"VARCHAR(256)", "", ""
		};
    	public static final KeColumn[] columns = KeColumn.generateColumns(elements);
        // table declaration
        public static final KeTable table = new KeTable(name, columns, null, internalVersion);
        // columns index
		public static final int INDEX_tgpId = 0;
	    public static final int INDEX_tgpName = 1;
        public static final int INDEX_description = 2;
    }

    /**
     * Add a new target group to the system.
     *
     * @param dbAccess the connection identification
     * @param columns target group values
     * @return success ? group Id : -1
     */
    public String addTgroup(KeDbAccess dbAccess, Object[] columns) {

        int id = -1;
        // mark to assign id automatically in first column
        int[] defaultIndex = {TableTgroupBasic.INDEX_tgpId};

        try {
            // tgpId is in defaultIndex so the identity column assigns it; the new value is read
            // back from the generated keys.
            PreparedStatement psInsert = dbAccess.tablePrepareInsert(TableTgroupBasic.table, defaultIndex);
            TableTgroupBasic.table.insertRecordFromObjects(psInsert, columns, defaultIndex);
            psInsert.executeUpdate();

            ResultSet rs = psInsert.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getInt("1");
            }
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        // On failure id keeps its initial value and the text "-1" is returned. A duplicate tgpName
        // breaks the UNIQUE constraint and ends here.
        return String.valueOf(id);
    }

    /**
     * Delete specific target group from the database.
     *
     * @param dbAccess an access to database
     * @param tgpid target group id
     * @return number of deleted rows, or -1 on error
     */
    public int deleteTgroupById(KeDbAccess dbAccess, String tgpid) {

        int result = -1;
        // Deleting a group also removes its KeTableTargetTgroup rows through ON DELETE CASCADE.
        // Returns 0 when no group has that id.
        try (PreparedStatement ps = dbAccess.getConnection().prepareStatement("DELETE FROM " + TableTgroupBasic.name + " WHERE "
                    + TableTgroupBasic.columns[TableTgroupBasic.INDEX_tgpId].mName
                    + " = ?")) {
            ps.setString(1, tgpid);
            result = ps.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        return result;
    }

    public static class TableTargetTgroup {

        public static final String name = "KeTableTargetTgroup";	// table name
        // columns definition
		private static final String[] elements = {			// element format {"columnName", "dataType", "constraints","comments"}
			"targetId",	"VARCHAR(32)",	"NOT NULL REFERENCES " + TableTargetBasic.name + "(" + TableTargetBasic.columns[TableTargetBasic.INDEX_targetId].mName + ")" + " ON DELETE CASCADE", "",
			"tgpId",	"INT",			"NOT NULL REFERENCES " + TableTgroupBasic.name + "(" + TableTgroupBasic.columns[TableTgroupBasic.INDEX_tgpId].mName + ")" + " ON DELETE CASCADE", ""
		};
		private static final KeColumn[] columns = KeColumn.generateColumns(elements);
		
		/**
		 * The composite primary key stops one target from joining the same group twice; a repeat
		 * insert fails and addTargetToTgroupById returns -1. Both foreign keys cascade, so
		 * deleting a target or a group removes its memberships.
		 */
		private static final String constraint = "CONSTRAINT consTargetTgroup PRIMARY KEY(targetId, tgpId)";
		
        // table declaration
        public static final KeTable table = new KeTable(name, columns, constraint);

    }

    /**
     * Insert a unique record to TableTargetTgroup.
     *
     * @param dbAccess the connection identification
     * @param targetId target id
     * @param tgpId target group id
     * @return result >=0 if successfully; < 0 on error.
     */
    public int addTargetToTgroupById(KeDbAccess dbAccess, String targetId, String tgpId) {
        // No column list is given, so values bind by table column order: targetId first, then
        // tgpId, matching the order passed to executeInsert.
        String strSql = "INSERT INTO " + TableTargetTgroup.name
                + " VALUES "
                + "(?, ?)";

        return executeInsert(dbAccess, strSql, targetId, tgpId);
    }

    /**
     * Delete targets from a group with specific target id and target group id.
     *
     * @param dbAccess an access to database
     * @param targetId target id
     * @param tgpId target group id
     * @return result >=0 if successfully; < 0 on error.
     */
    public int deleteTargetFromTgroupById(KeDbAccess dbAccess, String targetId, String tgpId) {

        int result = -1;

        // columns[1] is tgpId and columns[0] is targetId, so tgpId is bound first to match the
        // WHERE order. Returns 0 when the pair is absent.
        String strSql = "DELETE FROM " + TableTargetTgroup.name
                + " WHERE " + TableTargetTgroup.columns[1].mName + " = ?" //tgpID
                + " AND " + TableTargetTgroup.columns[0].mName
                + " = ?";	//targetID
        try (PreparedStatement ps = dbAccess.getConnection().prepareStatement(strSql)) {
            ps.setString(1, tgpId);
            ps.setString(2, targetId);
            result = ps.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        return result;
    }

    /**
     * Delete all targets in a group with specific target group id.
     *
     * @param dbAccess an access to database
     * @param tgpId target group id
     * @return result >=0 if successfully; < 0 on error.
     */
    public int deleteTargetFromTgroupById(KeDbAccess dbAccess, String tgpId) {

        int result = -1;

        // Removes every membership of the group but leaves the group row in KeTableTgroupBasic.
        // Returns 0 if the group has no members.
        String strSql = "DELETE FROM " + TableTargetTgroup.name
                + " WHERE " + TableTargetTgroup.columns[1].mName + " = ?"; //tgpID
        try (PreparedStatement ps = dbAccess.getConnection().prepareStatement(strSql)) {
            ps.setString(1, tgpId);
            result = ps.executeUpdate();

        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        return result;
    }

    public static class TableRgroupBasic {
        // basic definition

        public static final String name = "KeTableRgroupBasic";	// table name
        public static final int internalVersion = 1;			// table version
        // columns definition
		private static final String elements[] = {			// element format {"columnName", "dataType", "constraints","comments"}
			"rgpId",	"INT",		"PRIMARY KEY NOT NULL GENERATED BY DEFAULT AS IDENTITY", "",
			"rgpName",	"VARCHAR(32)",	"NOT NULL UNIQUE", "",
			"description",	"VARCHAR(256)",		"", ""
		};
		public static final KeColumn[] columns = KeColumn.generateColumns(elements);
        // table declaration
        public static final KeTable table = new KeTable(name, columns, null, internalVersion);
        
        // columns index
		public static final int INDEX_rgpId = 0;
		public static final int INDEX_rgpName = 1;
        public static final int INDEX_description = 2;
        
    }

    /**
     * Add a new receiver group to the system.
     *
     * @param dbAccess the connection identification
     * @param columns receiver group values
     * @return success ? group Id : -1
     */
    public String addRgroup(KeDbAccess dbAccess, Object[] columns) {

        int id = -1;
        int[] defaultIndex = {TableRgroupBasic.INDEX_rgpId};

        try {
            // rgpId is in defaultIndex so the identity column assigns it, and the value is read
            // back from the generated keys.
            PreparedStatement psInsert = dbAccess.tablePrepareInsert(TableRgroupBasic.table, defaultIndex);
            TableRgroupBasic.table.insertRecordFromObjects(psInsert, columns, defaultIndex);
            psInsert.executeUpdate();

            ResultSet rs = psInsert.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getInt("1");
            }
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        // On failure the text "-1" is returned; a duplicate rgpName breaks the UNIQUE constraint
        // and ends here.
        return String.valueOf(id);
    }

    /**
     * Delete specific group from the database.
     *
     * @param dbAccess an access to the database
     * @param rgpId receiver group id
     * @return number of deleted rows, or -1 on error
     */
    public int deleteRgroupById(KeDbAccess dbAccess, String rgpId) {

        int result = -1;
        String strSql = "DELETE FROM " + TableRgroupBasic.name	// KeTableRgroupBasic
                + " WHERE " + TableRgroupBasic.columns[TableRgroupBasic.INDEX_rgpId].mName		// rgpId
                + " = ?";
        // Deleting a group also removes its KeTableRxRgroup rows through ON DELETE CASCADE.
        // Returns 0 when no group has that id.
        try (PreparedStatement ps = dbAccess.getConnection().prepareStatement(strSql)) {
            ps.setString(1, rgpId);
            result = ps.executeUpdate();

        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        return result;
    }
	
    // Rgroup - Rx table
    public static class TableRxRgroup {
        
        public static final String name = "KeTableRxRgroup";	// table name
        // columns definition
		private static final String[] elements = {			// element format {"columnName", "dataType", "constraints","comments"}
			"deviceId",	"VARCHAR(32)",	"NOT NULL REFERENCES "+TableRxBasic.name+"("+TableRxBasic.columns[TableRxBasic.INDEX_deviceId].mName+")"+" ON DELETE CASCADE", "",
			"rgpId",	"INT",			"NOT NULL REFERENCES " + TableRgroupBasic.name + "(" + TableRgroupBasic.columns[TableRgroupBasic.INDEX_rgpId].mName + ")" + " ON DELETE CASCADE", ""
		};
		private static final KeColumn[] columns = KeColumn.generateColumns(elements);
		
		/**
		 * The composite primary key stops one receiver from joining the same group twice; a repeat
		 * insert returns -1. Both foreign keys cascade, so deleting a receiver or a group removes
		 * its memberships.
		 */
		private static final String constraint = "CONSTRAINT consRxRgroup PRIMARY KEY(deviceId, rgpId)";
		
        // table declaration
        public static final KeTable table = new KeTable(name, columns, constraint);
    }

    /**
     * Insert a unique record to TableRxRgroup.
     *
     * @param dbAccess an access to the database
     * @param deviceId receiver device id
     * @param rgpId receiver group id
     * @return result >=0 if successfully; < 0 on error.
     */
    public int addRxToRgroupById(KeDbAccess dbAccess, String deviceId, String rgpId) {
        // No column list is given, so values bind by table column order: deviceId first, then
        // rgpId.
        String strSql = "INSERT INTO " + TableRxRgroup.name
                + " VALUES "
                + "(?, ?)";	// one entry

        return executeInsert(dbAccess, strSql, deviceId, rgpId);
    }

    /**
     * Delete receivers from a group with specific receiver device id and group
     * id.
     *
     * @param dbAccess an access to the database
     * @param deviceId receiver device id
     * @param rgpId receiver group id
     * @return result >=0 if successfully; < 0 on error.
     */
    public int deleteRxFromRgroupById(KeDbAccess dbAccess, String deviceId, String rgpId) {

        int result = -1;
        // columns[1] is rgpId and columns[0] is deviceId, so rgpId is bound first to match the
        // WHERE order.
        String strSql = "DELETE FROM " + TableRxRgroup.name
                + " WHERE " + TableRxRgroup.columns[1].mName + " = ?" //rgpId
                + " AND " + TableRxRgroup.columns[0].mName
                + " = ?";	//deviceId
        try (PreparedStatement ps = dbAccess.getConnection().prepareStatement(strSql)) {
            ps.setString(1, rgpId);
            ps.setString(2, deviceId);
            result = ps.executeUpdate();

        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        return result;
    }

    /**
     * Delete all receivers in a group with specific group id.
     *
     * @param dbAccess an access to the database
     * @param rgpId receiver group id
     * @return result >=0 if successfully; < 0 on error.
     */
    public int deleteRxFromRgroupById(KeDbAccess dbAccess, String rgpId) {

        int result = -1;
        // Removes every membership of the group but leaves the group row in KeTableRgroupBasic.
        String strSql = "DELETE FROM " + TableRxRgroup.name
                + " WHERE " + TableRxRgroup.columns[1].mName + " = ?"; //groupID
        try (PreparedStatement ps = dbAccess.getConnection().prepareStatement(strSql)) {
            ps.setString(1, rgpId);
            result = ps.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        return result;
    }

    public static class TablePresetBasic {
        // basic definition

        public static final String name = "KeTablePresetBasic";		// table name
        public static final int internalVersion = 3;				// table version
        // columns definition
		public static final String elements[] = {				// element format {"columnName", "dataType", "constraints","comments"}
			"presetId",		"INT",			"PRIMARY KEY NOT NULL GENERATED BY DEFAULT AS IDENTITY", "",
			"presetName",	"VARCHAR(32)",	"", "",
			"description",	"VARCHAR(256)",	"", "",
			"presetType",	"INT",			"DEFAULT 0", "",
			"connMode",		"INT",			"DEFAULT 2", ""
		};
		public static final KeColumn[] columns = KeColumn.generateColumns(elements);
		
		/**
		 * The stored version is ignored; any call rebuilds the preset tables.
		 */
		private static final KeTable.Handler handler = new KeTable.Handler() {
			@Override
			public void upgrade(Object o, int version) {
				KeDbAccess dbAccess = (KeDbAccess) o;

				// rebuild both preset tables
				dbAccess.tableDrop(KeDevice.TablePresetItem.name);
				// The item table is dropped first because its presetId column references this
				// table, and a table still referenced by a foreign key cannot be dropped. This
				// runs for any stored version, so every upgrade discards all saved presets and
				// preset items.
				dbAccess.tableDrop(KeDevice.TablePresetBasic.name);
				dbAccess.tableCreate(new KeTable(name, columns, null, internalVersion, null, null));
			}
		};
		
		// table declaration
        public static final KeTable table = new KeTable(name, columns, null, internalVersion, handler);
        // columns index
		public static final int INDEX_presetId = 0;
		public static final int INDEX_presetName = 1;
		public static final int INDEX_description = 2;
		public static final int INDEX_presetType = 3;
		public static final int INDEX_connMode = 4;
    }

    /**
     * rxIDs and targetIDs are plain text, not foreign keys, so deleting a receiver or target does
     * not change stored items; only presetId cascades from KeTablePresetBasic.
     */
    public static class TablePresetItem {
        // basic definition

        public static final String name = "KeTablePresetItem";	// table name
        public static final int internalVersion = 2;			// table version
		
        // columns definition
		public static final String elements[] = {				// element format {"columnName", "dataType", "constraints","comments"}
			"presetId",		"INT",			"NOT NULL REFERENCES " + TablePresetBasic.name + "(" + TablePresetBasic.columns[TablePresetBasic.INDEX_presetId].mName + ")" + " ON DELETE CASCADE", "",
			"rxIDs",		"VARCHAR(256)",	"", "",
			"targetIDs",	"VARCHAR(256)",	"", ""
		};
        public static final KeColumn[] columns = KeColumn.generateColumns(elements);
		
		private static final KeTable.Handler handler = new KeTable.Handler() {
			@Override
			public void upgrade(Object o, int version) {
				KeDbAccess dbAccess = (KeDbAccess) o;
				
				// rebuild the preset item table
				dbAccess.tableDrop(KeDevice.TablePresetItem.name);
				// The table is dropped and recreated whatever the stored version, so existing
				// items are lost.
				dbAccess.tableCreate(new KeTable(name, columns, null, internalVersion, null, null));
			}
		};
		
        // table declaration
        public static final KeTable table = new KeTable(name, columns, null, internalVersion, handler);
        // columns index
        public static final int INDEX_presetId = 0;
        public static final int INDEX_rxIDs = 1;
        public static final int INDEX_targetIDs = 2;
    }

    /**
     * Add a new preset to database.
     *
     * @param dbAccess an access to the database
     * @param columns preset values
     * @return preset ID or -1 on error
     */
    public int addPreset(KeDbAccess dbAccess, Object[] columns) {
        int id = -1;
        int[] defaultIndex = {TablePresetBasic.INDEX_presetId};

        try {
            // presetId is left to the identity column and read back from the generated keys.
            PreparedStatement psInsert = dbAccess.tablePrepareInsert(TablePresetBasic.table, defaultIndex);
            TablePresetBasic.table.insertRecordFromObjects(psInsert, columns, defaultIndex);
            psInsert.executeUpdate();

            ResultSet rs = psInsert.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getInt("1");
            }
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        // Unlike the group adders this returns an int; -1 means no key was read.
        return id;
    }

    /**
     * Add a new preset item to database.
     *
     * @param dbAccess an access to the database
     * @param columns items
     * @return result = -1 if failed to add
     */
    public int addPresetItem(KeDbAccess dbAccess, Object[] columns) {

        int result = -1;
        try {
            // With null defaultIndex every column, presetId included, comes from columns.
            // presetId must name an existing preset, or the foreign key rejects the row and -1 is
            // returned.
            PreparedStatement psInsert = dbAccess.tablePrepareInsert(TablePresetItem.table, null);
            TablePresetItem.table.insertRecordFromObjects(psInsert, columns, null);
            result = psInsert.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, ex);
            try {
                dbAccess.getConnection().rollback();
            } catch (SQLException e) {
                Logger.getLogger(KeDevice.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        return result;
    }
 
}
