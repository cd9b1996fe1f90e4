package com.obterel.KX.manager.DBM;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Pooled access to the embedded Derby database "KeDB" (jdbc:derby:KeDB;create=true, under
 * derby.system.home or else the working directory). Each access holds its own connection with
 * auto-commit off; recycleAccess commits. KeLogDbAccess is the twin for "KeLogDB" and hides the
 * static pool methods below with its own pool.
 */
public class KeDbAccess {
	private static final Logger LOG = Log.getLogger(KeDbAccess.class);

	//--------------  Database --------------------------------------
	private static KeDbAccess[] accessPool = null;
	private static final int MAX_DB_ACCESS = 20;
	private static final String DEFAULT_DB_NAME = "KeDB";

	/**
	 * The table versions of a database: one row per table, and one for this table itself.
	 * KeSystem's backup exports "SELECT tableName, internalVersion" from it as versions.properties,
	 * and its restore accepts a backup whose row "KeTableVersion" holds 5 or 6; this table is at 6.
	 */
	private static final String[] versionElements = {
			"tableName",       "VARCHAR(128)", "PRIMARY KEY NOT NULL", "",
			"internalVersion", "INT",          "DEFAULT 0",            "",
	};
	private static final KeTable versionTable = new KeTable("KeTableVersion", KeColumn.generateColumns(versionElements), null, 6);

	//--------------  Table --------------------------------------
	// in foreign-key order: a table comes after the tables it references
	private static final KeTable[] tables = {
			KeAccount.TableUserBasic.table,
			KeAccount.TableGroupBasic.table,
			KeAccount.TableUserGroup.table,
			KeAccount.TableUserProfile.table,
			KeAccount.TableGroupProfile.table,
			KeDevice.TableRxBasic.table,
			KeDevice.TableRxProperty.table,
			KeDevice.TableTxBasic.table,
			KeDevice.TableTxProperty.table,
			KeDevice.TableTargetBasic.table,
			KeDevice.TableTargetProperty.table,
			KeDevice.TableTgroupBasic.table,
			KeDevice.TableTargetTgroup.table,
			KeDevice.TableRgroupBasic.table,
			KeDevice.TableRxRgroup.table,
			KeDevice.TablePresetBasic.table,
			KeDevice.TablePresetItem.table,
			KePermission.TablePermUserTarget.table,
			KePermission.TablePermGroupTarget.table,
			KePermission.TablePermUserTgroup.table,
			KePermission.TablePermGroupTgroup.table,
			KePermission.TablePermUserRx.table,
			KePermission.TablePermGroupRx.table,
			KePermission.TablePermUserRgroup.table,
			KePermission.TablePermGroupRgroup.table,
			KeSystem.TableSettingBasic.table
	};

	protected String _dbName;
	protected boolean mInUse = false;
	protected long mThreadId = -1;
	protected Connection mConnect = null;

	public KeDbAccess() {
		_dbName = DEFAULT_DB_NAME;
	}

	protected KeTable[] getTables() {
		return tables;
	}

	public static void loadJDBCDriver() {
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
		} catch (Exception e) {
			LOG.warn("Cannot load the Derby embedded driver", e);
		}
	}

	// A clean shutdown of one database is reported by Derby as SQLState 08006.
	public static void dbEmbeddedShutdown(String dbName) {
		try {
			DriverManager.getConnection("jdbc:derby:" + dbName + ";shutdown=true");
		} catch (SQLException e) {
			if (!"08006".equals(e.getSQLState())) {
				LOG.warn("Shutdown of " + dbName + " failed", e);
			}
		}
	}

	// Creates the access pool on the first call and opens the database
	public static void dbEmbeddedInitialize() {
		if (accessPool == null) {
			loadJDBCDriver();
			accessPool = new KeDbAccess[MAX_DB_ACCESS];
			for (int cnt = 0; cnt < MAX_DB_ACCESS; cnt++) {
				accessPool[cnt] = new KeDbAccess();
			}
			// open the database
			accessPool[0].initConnection();
		}
	}

	private static synchronized KeDbAccess getAccess() {
		long threadId = Thread.currentThread().getId();
		int index = -1;

		for (int cnt = 0; cnt < MAX_DB_ACCESS; cnt++) {
			if (accessPool[cnt].mInUse) {
				if (accessPool[cnt].mThreadId == threadId) {
					index = cnt;
					break;
				}
			}
			else {
				if (index < 0) {
					index = cnt;
				}
			}
		}

		if (index >= 0) {
			accessPool[index].mInUse = true;
			accessPool[index].mThreadId = threadId;
			return accessPool[index];
		} else {
			return null;
		}
	}

	private static synchronized void returnAccess(KeDbAccess access) {
		for (int cnt = 0; cnt < MAX_DB_ACCESS; cnt++) {
			if (access == accessPool[cnt]) {
				accessPool[cnt].mInUse = false;
				break;
			}
		}
	}

	/*
	 * Returns the access already held by the current thread, or else the first
	 * free one from the pool; null when every access is in use.
	 */
	public static KeDbAccess inquireAccess() {
		KeDbAccess access = getAccess();
		if (access != null) {
			access.initConnection();
		}
		return access;
	}

	public static void recycleAccess(KeDbAccess access) {
		try {
			access.mConnect.commit();
		} catch (SQLException e) {
			LOG.warn("Commit failed", e);
		}
		returnAccess(access);
	}

	public static void releaseAllConnections() {
		for (int cnt = 0; cnt < MAX_DB_ACCESS; cnt++) {
			accessPool[cnt].releaseConnection();
		}
	}

	public static void dbEmbeddedClose() {
		releaseAllConnections();

		dbEmbeddedShutdown(DEFAULT_DB_NAME);
	}

	/**
	 * Replaces KeDB by the backup copy at sourcePath/KeDB (as KeSystem.getRestorePath unpacks it).
	 * Every connection is closed first; the accesses open new ones when next inquired.
	 */
	public static void restoreDatabase(String sourcePath) throws SQLException {
		releaseAllConnections();
		dbEmbeddedShutdown(DEFAULT_DB_NAME);

		Connection conn = DriverManager.getConnection("jdbc:derby:" + DEFAULT_DB_NAME + ";restoreFrom=" + sourcePath + "/" + DEFAULT_DB_NAME);
		conn.close();
	}

	// Opens the connection of this access if it has none, for the current thread.
	public void initConnection() {
		mThreadId = Thread.currentThread().getId();
		try {
			if (mConnect == null || mConnect.isClosed()) {
				mConnect = DriverManager.getConnection("jdbc:derby:" + _dbName + ";create=true");
				mConnect.setAutoCommit(false);
			}
		} catch (SQLException e) {
			LOG.warn("Cannot connect to " + _dbName, e);
		}
	}

	// Commits first: Derby does not close a connection with an open transaction.
	public void releaseConnection() {
		if (mConnect != null) {
			try {
				if (!mConnect.isClosed()) {
					mConnect.commit();
					mConnect.close();
				}
			} catch (SQLException e) {
				LOG.warn("Cannot close a connection to " + _dbName, e);
			}
			mConnect = null;
		}
	}

	/**
	 * Creates the version table and every missing table of getTables(). A table whose stored
	 * version is older than its definition is handed to its upgrade handler, which raises the
	 * stored version itself (tableCreate or tableVersionUpdate); a table without a handler just
	 * gets the new version. A table without a stored version gets the one it is defined with.
	 */
	public void Initialize() {
		if (!tableExists(versionTable.name)) {
			tableCreate(versionTable);
		}
		for (KeTable table : getTables()) {
			if (!tableExists(table.name)) {
				tableCreate(table);
				continue;
			}
			int version = getTableVersion(table.name);
			if (version < 0) {
				tableVersionUpdate(table);
			} else if (version < table.internalVersion) {
				if (table.handler != null) {
					table.handler.upgrade(this, version);
				} else {
					tableVersionUpdate(table);
				}
			}
		}
	}

	private boolean tableExists(String name) {
		try (ResultSet rs = mConnect.getMetaData().getTables(null, null, name.toUpperCase(), new String[] {"TABLE"})) {
			return rs.next();
		} catch (SQLException e) {
			LOG.warn("Cannot look up table " + name, e);
			return false;
		}
	}

	// The stored version of a table, or -1 when none is stored
	private int getTableVersion(String name) {
		try (PreparedStatement ps = mConnect.prepareStatement("SELECT internalVersion FROM " + versionTable.name + " WHERE tableName = ?")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		} catch (SQLException e) {
			LOG.warn("Cannot read the version of " + name, e);
			return -1;
		}
	}

	public Connection getConnection() {
		return mConnect;
	}

	public Statement getStatement() throws SQLException {
		return mConnect.createStatement();
	}

	// true when the statement ran without error
	public boolean executeStatement(String strSql) {
		try (Statement stmt = mConnect.createStatement()) {
			stmt.execute(strSql);
			return true;
		} catch (SQLException e) {
			LOG.warn(strSql + ": " + e.getMessage());
			return false;
		}
	}

	// strSql with a ? for each of params, in order; the count of rows changed, or -1 on error
	public int executeUpdate(String strSql, Object... params) {
		try (PreparedStatement ps = prepareStatement(strSql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			LOG.warn(strSql + ": " + e.getMessage());
			return -1;
		}
	}

	// strSql with a ? for each of params, in order, set on a new statement
	public PreparedStatement prepareStatement(String strSql, Object... params) throws SQLException {
		PreparedStatement ps = mConnect.prepareStatement(strSql);
		try {
			for (int cnt = 0; cnt < params.length; cnt++) {
				ps.setObject(cnt + 1, params[cnt]);
			}
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
		return ps;
	}

	// whereClause starts with WHERE; null deletes every row
	public String sqlDeleteRecords(String tableName, String whereClause) {
		String strSql = "DELETE FROM " + tableName;
		if (whereClause != null) {
			strSql += " " + whereClause;
		}
		return strSql;
	}

	// setClause is "column = value, ..."; whereClause starts with WHERE
	public String sqlUpdateRecords(String tableName, String setClause, String whereClause) {
		return "UPDATE " + tableName + " SET " + setClause + " " + whereClause;
	}

	// defaultIndex: the columns left to their default value
	public PreparedStatement tablePrepareInsert(KeTable table, int[] defaultIndex) throws SQLException {
		return mConnect.prepareStatement(table.getInsertExpression(defaultIndex), Statement.RETURN_GENERATED_KEYS);
	}

	/**
	 * Updates the columns listed in columnIndex with the values at those indexes of columns, in
	 * the rows that match condition (a predicate without WHERE). Returns the count of rows
	 * changed, or -1 on error.
	 */
	public int tableUpdate(KeTable table, Object[] columns, int[] columnIndex, String condition) {
		String strSql = "UPDATE " + table.name + table.getUpdateExpression(columnIndex) + "WHERE " + condition;
		try (PreparedStatement ps = mConnect.prepareStatement(strSql)) {
			table.updateRecordFromObjects(ps, columns, columnIndex);
			return ps.executeUpdate();
		} catch (SQLException e) {
			LOG.warn(strSql + ": " + e.getMessage());
			return -1;
		}
	}

	// condition: "WHERE ...", "ORDER BY ..." or ""; never null, empty on error
	public ArrayList<Object[]> tableSelectWithCondition(KeTable table, String condition) {
		return tableSelectWithCondition(table.columns, table.name, condition);
	}

	// Selects the named columns from source (tables, comma-separated) under condition
	public ArrayList<Object[]> tableSelectWithCondition(KeColumn[] columns, String source, String condition) {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		String strSql = sqlSelect(columns, source, condition);
		try (Statement stmt = mConnect.createStatement()) {
			ResultSet rs = stmt.executeQuery(strSql);
			while (rs.next()) {
				list.add(KeColumn.getObjectsFromRecord(rs, columns));
			}
		} catch (SQLException e) {
			LOG.warn(strSql + ": " + e.getMessage());
		}
		return list;
	}

	private static String sqlSelect(KeColumn[] columns, String source, String condition) {
		StringBuilder sb = new StringBuilder("SELECT ");
		for (int cnt = 0; cnt < columns.length; cnt++) {
			if (cnt > 0) {
				sb.append(", ");
			}
			sb.append(columns[cnt].mName);
		}
		return sb.append(" FROM ").append(source).append(" ").append(condition).toString();
	}

	// The first matching record, or null
	public Object[] tableFirstRecordWithCondition(KeTable table, String condition) {
		String strSql = sqlSelect(table.columns, table.name, condition);
		try (Statement stmt = mConnect.createStatement()) {
			stmt.setMaxRows(1);
			ResultSet rs = stmt.executeQuery(strSql);
			if (rs.next()) {
				return table.getObjectsFromRecord(rs);
			}
		} catch (SQLException e) {
			LOG.warn(strSql + ": " + e.getMessage());
		}
		return null;
	}

	public boolean checkRecordExist(KeTable table, String whereClause) {
		return tableFirstRecordWithCondition(table, whereClause) != null;
	}

	// The count of matching records, or -1 on error
	public int tableCountRecordWithCondition(KeTable table, String condition) {
		String strSql = "SELECT COUNT(*) FROM " + table.name + " " + condition;
		try (Statement stmt = mConnect.createStatement()) {
			ResultSet rs = stmt.executeQuery(strSql);
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			LOG.warn(strSql + ": " + e.getMessage());
		}
		return -1;
	}

	/**
	 * Records start to end of the selection, counted from 1 and both included (the counts that
	 * POJO_GetLogResult reports); a negative start begins at the first record and a negative end
	 * runs to the last.
	 */
	public RSIterator newRSIterator(KeTable table, String condition, int start, int end) {
		return new RSIterator(table, condition, start, end);
	}

	/**
	 * Walks the records of a selection; nextElement gives null past the end. The statement is
	 * closed once the last record has been read.
	 */
	public class RSIterator implements Enumeration<Object[]> {
		private final KeTable table;
		private Statement stmt = null;
		private ResultSet rs = null;
		private boolean hasNext = false;

		RSIterator(KeTable table, String condition, int start, int end) {
			this.table = table;
			int offset = (start > 1) ? start - 1 : 0;
			String strSql = sqlSelect(table.columns, table.name, condition);
			if (end >= 0 && end <= offset) {
				return;
			}
			try {
				if (offset > 0 || end >= 0) {
					PreparedStatement ps = mConnect.prepareStatement(strSql + " OFFSET ? ROWS"
							+ ((end >= 0) ? " FETCH NEXT ? ROWS ONLY" : ""));
					ps.setInt(1, offset);
					if (end >= 0) {
						ps.setInt(2, end - offset);
					}
					stmt = ps;
					rs = ps.executeQuery();
				} else {
					stmt = mConnect.createStatement();
					rs = stmt.executeQuery(strSql);
				}
				advance();
			} catch (SQLException e) {
				LOG.warn(strSql + ": " + e.getMessage());
				close();
			}
		}

		private void advance() throws SQLException {
			hasNext = rs.next();
			if (!hasNext) {
				close();
			}
		}

		private void close() {
			hasNext = false;
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.ignore(e);
				}
				stmt = null;
			}
		}

		@Override
		public boolean hasMoreElements() {
			return hasNext;
		}

		@Override
		public Object[] nextElement() {
			if (!hasNext) {
				return null;
			}
			try {
				Object[] record = table.getObjectsFromRecord(rs);
				advance();
				return record;
			} catch (SQLException e) {
				LOG.warn(e.getMessage());
				close();
				return null;
			}
		}
	}

	// Creates the table (with its constraint and indexes) and stores its version
	public boolean tableCreate(KeTable table) {
		String strSql = "CREATE TABLE " + table.name + " (" + table.getCreateExpression();
		if (table.constraint != null) {
			strSql += ", " + table.constraint;
		}
		strSql += ")";
		if (!executeStatement(strSql)) {
			return false;
		}
		// an index is "NAME=COLUMN [ASC|DESC], ..."
		if (table.indexes != null) {
			for (String index : table.indexes) {
				int pos = index.indexOf('=');
				executeStatement("CREATE INDEX " + index.substring(0, pos) + " ON " + table.name + " (" + index.substring(pos + 1) + ")");
			}
		}
		return tableVersionUpdate(table);
	}

	public boolean tableDrop(String tableName) {
		return executeStatement("DROP TABLE " + tableName);
	}

	// Stores table.internalVersion as the version of the table
	public boolean tableVersionUpdate(KeTable table) {
		try (PreparedStatement psUpdate = mConnect.prepareStatement("UPDATE " + versionTable.name + " SET internalVersion = ? WHERE tableName = ?")) {
			psUpdate.setInt(1, table.internalVersion);
			psUpdate.setString(2, table.name);
			if (psUpdate.executeUpdate() > 0) {
				return true;
			}
			try (PreparedStatement psInsert = mConnect.prepareStatement("INSERT INTO " + versionTable.name + " VALUES (?, ?)")) {
				psInsert.setString(1, table.name);
				psInsert.setInt(2, table.internalVersion);
				return psInsert.executeUpdate() > 0;
			}
		} catch (SQLException e) {
			LOG.warn("Cannot store the version of " + table.name, e);
			return false;
		}
	}
}
