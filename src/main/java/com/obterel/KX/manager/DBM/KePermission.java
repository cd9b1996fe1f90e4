package com.obterel.KX.manager.DBM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton holding all permission related tables and the operations on them.
 */
public class KePermission
{

    private static KePermission ourInstance = new KePermission();

    private KePermission()
    {
    }

    public static KePermission getInstance()
    {
        return ourInstance;
    }

    /**
     * Flag for extra debug logging.
     */
    private final boolean debugLog = true;


    /**
     * Table that keeps the permission info between user and target.
     */
    public static class TablePermUserTarget
    {
        /**
         * Table name
         */
        public static final String name = "KeTablePermUserTarget";

        /**
         * Version number of current internal implementation
         */
        public final static int internalVersion = 2;

        /**
         * Column definitions: name, type, attributes, extra for each column.
         *
         * @see KeColumn#generateColumns
         */
        private static final String[] elements = {
                "userId", "INT", "NOT NULL REFERENCES KeTableUserBasic(" + KeAccount.TableUserBasic.columns[KeAccount.TableUserBasic.INDEX_userId].mName + ")" + " ON DELETE CASCADE", "", // different target user may have different permission
                "targetId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableTargetBasic(" + KeDevice.TableTargetBasic.columns[KeDevice.TableTargetBasic.INDEX_targetId].mName + ")" + " ON DELETE CASCADE", "", // target may be removed
                "permission", "INT", "DEFAULT 0", ""
        };

        /**
         * Columns in the table.
         */
        private static final KeColumn[] columns = KeColumn.generateColumns(elements);

        /**
         * Constraint in the table.
         */
        private static final String constraint = "CONSTRAINT consPermUserTarget PRIMARY KEY(userId, targetId)";

        /**
         * The Handler
         */
        private static final KeTable.Handler handler = new KeTable.Handler()
        {
            @Override
            public void upgrade(Object o, int fromVersion)
            {
                KeDbAccess dba = (KeDbAccess) o;
                if (fromVersion < 2) // upgrade version 1 --> 2
                {
                    dba.tableDrop(name);
                    dba.tableCreate(new KeTable(name, columns, constraint, 2, null, null));
                }
            }
        };

        /**
         * The table object
         */
        public final static KeTable table = new KeTable(name, columns, constraint, internalVersion, handler);
    }

    /**
     * Add user target relationship to Table KeTablePermUserTarget and define the permission the user has on the device.
     * Notes of the user and target names are assumed to be valid.
     *
     * @param dba        KeDbAccess
     * @param userId     the user's id
     * @param targetId   the target's id
     * @param permission the permission of the user on the device
     * @return the result of executeUpdate
     */
    public int addUserTargetPermission(KeDbAccess dba, String userId, String targetId, int permission)
    {
        String strSql = "INSERT INTO " + TablePermUserTarget.name + " VALUES"
                + " (" + userId + ", '" + targetId + "', " + permission + ")";

        return dba.executeUpdate(strSql);
    }

    /**
     * Get the permission of a user on a device
     *
     * @param dba
     * @param userId
     * @param targetId
     * @return the permission code, or -1 if not found or on failure
     */
    public int getUserTargetPermission(KeDbAccess dba, String userId, String targetId)
    {
        try
        {
            ResultSet rs = dba.getStatement().executeQuery("SELECT * FROM " + TablePermUserTarget.name + " WHERE userId = " + userId
                    + " AND targetId = '" + targetId + "'");
            if (rs.next())
            {
                return rs.getInt("permission");
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(KePermission.class.getName()).log(Level.SEVERE, null, e);
        }
        return -1; // get permission failed
    }

    /**
     * Modify the permission of a user on a target
     * Note that user and target must already exists in the database.
     *
     * @param dba
     * @param userId
     * @param targetId
     * @param newPermission
     * @return 1 on success, -1 on failure
     */
    public int updateUserTargetPermission(KeDbAccess dba, String userId, String targetId, int newPermission)
    {
        int result = -1; // -1 generic failure
        String oWhereWhat = "WHERE userId = " + userId + " AND targetId = '" + targetId + "'";
        String oUpdate = "permission = " + newPermission;
        String strSql = dba.sqlUpdateRecords(TablePermUserTarget.name, oUpdate, oWhereWhat);

        if (dba.executeStatement(strSql) == true)
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete a user's permission on a target.
     *
     * @param dba
     * @param userId
     * @param targetId
     * @return success: 1; failure: -1
     */
    public int deleteUserTargetPermission(KeDbAccess dba, String userId, String targetId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE userId = " + userId + " AND targetId = '" + targetId + "'";
        String strSql = dba.sqlDeleteRecords(TablePermUserTarget.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all target permissions of a user.
     *
     * @param dba
     * @param userId
     * @return success: 1; general failure: -1
     */
    public int deleteUserTargetPermissionByUser(KeDbAccess dba, String userId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE userId = " + userId;
        String strSql = dba.sqlDeleteRecords(TablePermUserTarget.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all user permission settings on a target.
     *
     * @param dba
     * @param targetId
     * @return success: 1; general failure: -1
     */
    public int deleteUserTargetPermissionByTarget(KeDbAccess dba, String targetId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE targetId = '" + targetId + "'";
        String strSql = dba.sqlDeleteRecords(TablePermUserTarget.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }


    /**
     * Table that keeps the permission info between group and target.
     */
    public static class TablePermGroupTarget
    {
        /**
         * Table name
         */
        public static final String name = "KeTablePermGroupTarget";

        /**
         * Version number of current internal implementation
         */
        public final static int internalVersion = 2;

        /**
         * Column definitions: name, type, attributes, extra for each column.
         *
         * @see KeColumn#generateColumns
         */
        private static final String[] elements = {
                "groupId", "INT", "NOT NULL REFERENCES KeTableGroupBasic(" + KeAccount.TableGroupBasic.columns[KeAccount.TableGroupBasic.INDEX_groupId].mName + ")" + " ON DELETE CASCADE", "", // group may be removed
                "targetId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableTargetBasic(" + KeDevice.TableTargetBasic.columns[KeDevice.TableTargetBasic.INDEX_targetId].mName + ")" + " ON DELETE CASCADE", "", // target may be removed
                "permission", "INT", "DEFAULT 0", ""
        };

        /**
         * Columns in the table.
         */
        private static final KeColumn[] columns = KeColumn.generateColumns(elements);

        /**
         * Constraint in the table.
         */
        private static final String constraint = "CONSTRAINT consPermGroupTarget PRIMARY KEY(groupId, targetId)";

        /**
         * The Handler
         */
        private static final KeTable.Handler handler = new KeTable.Handler()
        {
            @Override
            public void upgrade(Object o, int fromVersion)
            {
                KeDbAccess dba = (KeDbAccess) o;
                if (fromVersion < 2) // upgrade version 1 --> 2
                {
                    dba.tableDrop(name);
                    dba.tableCreate(new KeTable(name, columns, constraint, 2, null, null));
                }
            }
        };

        /**
         * The table object
         */
        public final static KeTable table = new KeTable(name, columns, constraint, internalVersion, handler);
    }

    /**
     * Add group target relationship to Table KeTablePermGroupTarget and define the permission the group has on the device.
     * Notes that the group and target names are assumed to be valid.
     *
     * @param dba        KeDbAccess
     * @param groupId    the group's id
     * @param targetId   the target's id
     * @param permission the permission of the group on the device
     * @return the result of executeUpdate
     */
    public int addGroupTargetPermission(KeDbAccess dba, String groupId, String targetId, int permission)
    {
        String strSql = "INSERT INTO " + TablePermGroupTarget.name + " VALUES"
                + " (" + groupId + ", '" + targetId + "', " + permission + ")";

        return dba.executeUpdate(strSql);
    }

    /**
     * Get the permission of a group on a device
     *
     * @param dba
     * @param groupId
     * @param targetId
     * @return the permission code, or -1 if not found or on failure
     */
    public int getGroupTargetPermission(KeDbAccess dba, String groupId, String targetId)
    {
        try
        {
            ResultSet rs = dba.getStatement().executeQuery("SELECT * FROM " + TablePermGroupTarget.name + " WHERE groupId = " + groupId
                    + " AND targetId = '" + targetId + "'");
            if (rs.next())
            {
                return rs.getInt("permission");
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(KePermission.class.getName()).log(Level.SEVERE, null, e);
        }
        return -1; // get permission failed
    }

    /**
     * Modify the permission of a group on a target.
     * Note that group and target must already exists in the database.
     *
     * @param dba
     * @param groupId
     * @param targetId
     * @param newPermission
     * @return 1 on success, -1 on failure
     */
    public int updateGroupTargetPermission(KeDbAccess dba, String groupId, String targetId, int newPermission)
    {
        int result = -1; // -1 generic failure
        String oWhereWhat = "WHERE groupId = " + groupId + " AND targetId = '" + targetId + "'";
        String oUpdate = "permission = " + newPermission;
        String strSql = dba.sqlUpdateRecords(TablePermGroupTarget.name, oUpdate, oWhereWhat);

        if (dba.executeStatement(strSql) == true)
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete a group's permission on a target.
     *
     * @param dba
     * @param groupId
     * @param targetId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupTargetPermission(KeDbAccess dba, String groupId, String targetId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE groupId = " + groupId + " AND targetId = '" + targetId + "'";
        String strSql = dba.sqlDeleteRecords(TablePermGroupTarget.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all target permissions of a group.
     *
     * @param dba
     * @param groupId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupTargetPermissionByGroup(KeDbAccess dba, String groupId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE groupId = " + groupId;
        String strSql = dba.sqlDeleteRecords(TablePermGroupTarget.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all group permission settings on a target.
     *
     * @param dba
     * @param targetId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupTargetPermissionByTarget(KeDbAccess dba, String targetId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE targetId = '" + targetId + "'";
        String strSql = dba.sqlDeleteRecords(TablePermGroupTarget.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Table that keeps the permission info between user and target group.
     */
    public static class TablePermUserTgroup
    {
        /**
         * Table name
         */
        public static final String name = "KeTablePermUserTgroup";

        /**
         * Version number of current internal implementation
         */
        public final static int internalVersion = 2;

        /**
         * Column definitions: name, type, attributes, extra for each column.
         *
         * @see KeColumn#generateColumns
         */
        private static final String[] elements = {
                "userId", "INT", "NOT NULL REFERENCES KeTableUserBasic(" + KeAccount.TableUserBasic.columns[KeAccount.TableUserBasic.INDEX_userId].mName + ")" + " ON DELETE CASCADE", "", // user may be removed
                "tgpId", "INT", "NOT NULL REFERENCES KeTableTgroupBasic(" + KeDevice.TableTgroupBasic.columns[KeDevice.TableTgroupBasic.INDEX_tgpId].mName + ")" + " ON DELETE CASCADE", "", // target group may be removed
                "permission", "INT", "DEFAULT 0", ""
        };

        /**
         * Columns in the table.
         */
        private static final KeColumn[] columns = KeColumn.generateColumns(elements);

        /**
         * Constraint in the table.
         */
        private static final String constraint = "CONSTRAINT consPermUserTgroup PRIMARY KEY(userId, tgpId)";

        /**
         * The Handler
         */
        private static final KeTable.Handler handler = new KeTable.Handler()
        {
            @Override
            public void upgrade(Object o, int fromVersion)
            {
                KeDbAccess dba = (KeDbAccess) o;
                if (fromVersion < 2) // upgrade version 1 --> 2
                {
                    dba.tableDrop(name);
                    dba.tableCreate(new KeTable(name, columns, constraint, 2, null, null));
                }
            }
        };

        /**
         * The table object
         */
        public final static KeTable table = new KeTable(name, columns, constraint, internalVersion, handler);
    }

    /**
     * Add user target group relationship to Table KeTablePermUserTgroup and define the permission the user has on the devices in the group.
     * Note that the user and target group names are assumed to be valid.
     *
     * @param dba        KeDbAccess
     * @param userId     the user's id
     * @param tgpId      the target group's id
     * @param permission the permission of the user on the device group
     * @return the result of executeUpdate
     */
    public int addUserTgroupPermission(KeDbAccess dba, String userId, String tgpId, int permission)
    {
        String strSql = "INSERT INTO " + TablePermUserTgroup.name + " VALUES"
                + " (" + userId + ", " + tgpId + ", " + permission + ")";

        return dba.executeUpdate(strSql);
    }

    /**
     * Get the permission of a user on a device group
     *
     * @param dba
     * @param userId
     * @param tgpId
     * @return the permission code, or -1 if not found or on failure
     */
    public int getUserTgroupPermission(KeDbAccess dba, String userId, String tgpId)
    {
        try
        {
            ResultSet rs = dba.getStatement().executeQuery("SELECT * FROM " + TablePermUserTgroup.name + " WHERE userId = " + userId
                    + " AND tgpId = " + tgpId);
            if (rs.next())
            {
                return rs.getInt("permission");
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(KePermission.class.getName()).log(Level.SEVERE, null, e);
        }
        return -1; // get permission failed
    }

    /**
     * Modify the permission of a user for a device group
     * Note that user and device group must already exists in the database.
     *
     * @param dba
     * @param userId
     * @param tgpId
     * @param newPermission
     * @return 1 on success, -1 on failure
     */
    public int updateUserTgroupPermission(KeDbAccess dba, String userId, String tgpId, int newPermission)
    {
        int result = -1; // -1 generic failure
        String oWhereWhat = "WHERE userId = " + userId + " AND tgpId = " + tgpId;
        String oUpdate = "permission = " + newPermission;
        String strSql = dba.sqlUpdateRecords(TablePermUserTgroup.name, oUpdate, oWhereWhat);

        if (dba.executeStatement(strSql) == true)
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete a user's permission for a device group.
     *
     * @param dba
     * @param userId
     * @param tgpId
     * @return success: 1; general failure: -1
     */
    public int deleteUserTgroupPermission(KeDbAccess dba, String userId, String tgpId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE userId = " + userId + " AND tgpId = " + tgpId;
        String strSql = dba.sqlDeleteRecords(TablePermUserTgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all target group permissions of a user.
     *
     * @param dba
     * @param userId
     * @return success: 1; general failure: -1
     */
    public int deleteUserTgroupPermissionByUser(KeDbAccess dba, String userId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE userId = " + userId;
        String strSql = dba.sqlDeleteRecords(TablePermUserTgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all user permission settings on a target group.
     *
     * @param dba
     * @param tgpId
     * @return success: 1; general failure: -1
     */
    public int deleteUserTgroupPermissionByTgroup(KeDbAccess dba, String tgpId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE tgpId = " + tgpId;
        String strSql = dba.sqlDeleteRecords(TablePermUserTgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }


    /**
     * Table that keeps the permission info between group and target group.
     */
    public static class TablePermGroupTgroup
    {
        /**
         * Table name
         */
        public static final String name = "KeTablePermGroupTgroup";

        /**
         * Version number of current internal implementation
         */
        public final static int internalVersion = 2;

        /**
         * Column definitions: name, type, attributes, extra for each column.
         *
         * @see KeColumn#generateColumns
         */
        private static final String[] elements = {
                "groupId", "INT", "NOT NULL REFERENCES KeTableGroupBasic(" + KeAccount.TableGroupBasic.columns[KeAccount.TableGroupBasic.INDEX_groupId].mName + ")" + " ON DELETE CASCADE", "", // group may be removed
                "tgpId", "INT", "NOT NULL REFERENCES KeTableTgroupBasic(" + KeDevice.TableTgroupBasic.columns[KeDevice.TableTgroupBasic.INDEX_tgpId].mName + ")" + " ON DELETE CASCADE", "", // target group may be removed
                "permission", "INT", "DEFAULT 0", ""
        };

        /**
         * Columns in the table.
         */
        private static final KeColumn[] columns = KeColumn.generateColumns(elements);

        /**
         * Constraint in the table.
         */
        private static final String constraint = "CONSTRAINT consPermGroupTgroup PRIMARY KEY(groupId, tgpId)";

        /**
         * The Handler
         */
        private static final KeTable.Handler handler = new KeTable.Handler()
        {
            @Override
            public void upgrade(Object o, int fromVersion)
            {
                KeDbAccess dba = (KeDbAccess) o;
                if (fromVersion < 2) // upgrade version 1 --> 2
                {
                    dba.tableDrop(name);
                    dba.tableCreate(new KeTable(name, columns, constraint, 2, null, null));
                }
            }
        };

        /**
         * The table object
         */
        public final static KeTable table = new KeTable(name, columns, constraint, internalVersion, handler);
    }

    /**
     * Add group target group relationship to Table KeTablePermGroupTgroup and define the permission the group has on the devices in the target group.
     * Note that the group and target group names are assumed to be valid.
     *
     * @param dba        KeDbAccess
     * @param groupId    the group's id
     * @param tgpId      the target group's id
     * @param permission the permission of the group on the target group
     * @return the result of executeUpdate
     */
    public int addGroupTgroupPermission(KeDbAccess dba, String groupId, String tgpId, int permission)
    {
        String strSql = "INSERT INTO " + TablePermGroupTgroup.name + " VALUES"
                + " (" + groupId + ", " + tgpId + ", " + permission + ")";

        return dba.executeUpdate(strSql);
    }

    /**
     * Get the permission of a group on a device group
     *
     * @param dba
     * @param groupId
     * @param tgpId
     * @return the permission code, or -1 if not found or on failure
     */
    public int getGroupTgroupPermission(KeDbAccess dba, String groupId, String tgpId)
    {
        try
        {
            ResultSet rs = dba.getStatement().executeQuery("SELECT * FROM " + TablePermGroupTgroup.name + " WHERE groupId = " + groupId
                    + " AND tgpId = " + tgpId);
            if (rs.next())
            {
                return rs.getInt("permission");
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(KePermission.class.getName()).log(Level.SEVERE, null, e);
        }
        return -1; // get permission failed
    }

    /**
     * Modify the permission of a group on a device group
     * Note that group and device group must already exists in the database.
     *
     * @param dba
     * @param groupId
     * @param tgpId
     * @param newPermission
     * @return 1 on success, -1 on failure
     */
    public int updateGroupTgroupPermission(KeDbAccess dba, String groupId, String tgpId, int newPermission)
    {
        int result = -1; // -1 generic failure
        String oWhereWhat = "WHERE groupId = " + groupId + " AND tgpId = " + tgpId;
        String oUpdate = "permission = " + newPermission;
        String strSql = dba.sqlUpdateRecords(TablePermGroupTgroup.name, oUpdate, oWhereWhat);

        if (dba.executeStatement(strSql) == true)
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete a group's permission for a target group.
     *
     * @param dba
     * @param groupId
     * @param tgpId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupTgroupPermission(KeDbAccess dba, String groupId, String tgpId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE groupId = " + groupId + " AND tgpId = " + tgpId;
        String strSql = dba.sqlDeleteRecords(TablePermGroupTgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all target group permissions of a user group.
     *
     * @param dba
     * @param groupId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupTgroupPermissionByGroup(KeDbAccess dba, String groupId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE groupId = " + groupId;
        String strSql = dba.sqlDeleteRecords(TablePermGroupTgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all group permission settings on a target group.
     *
     * @param dba
     * @param tgpId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupTgroupPermissionByTgroup(KeDbAccess dba, String tgpId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE tgpId = " + tgpId;
        String strSql = dba.sqlDeleteRecords(TablePermGroupTgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Table that keeps the permission info between user and Rx.
     */
    public static class TablePermUserRx
    {
        /**
         * Table name
         */
        public static final String name = "KeTablePermUserRx";

        /**
         * Version number of current internal implementation
         */
        public final static int internalVersion = 2;

        /**
         * Column definitions: name, type, attributes, extra for each column.
         *
         * @see KeColumn#generateColumns
         */
        private static final String[] elements = {
                "userId", "INT", "NOT NULL REFERENCES KeTableUserBasic(" + KeAccount.TableUserBasic.columns[KeAccount.TableUserBasic.INDEX_userId].mName + ")" + " ON DELETE CASCADE", "", // user may be removed
                "deviceId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableRxBasic(" + KeDevice.TableRxBasic.columns[KeDevice.TableRxBasic.INDEX_deviceId].mName + ")" + " ON DELETE CASCADE", "", // Rx may be removed
                "permission", "INT", "DEFAULT 0", ""
        };

        /**
         * Columns in the table.
         */
        private static final KeColumn[] columns = KeColumn.generateColumns(elements);

        /**
         * Constraint in the table.
         */
        private static final String constraint = "CONSTRAINT consPermUserRx PRIMARY KEY(userId, deviceId)";

        /**
         * The Handler
         */
        private static final KeTable.Handler handler = new KeTable.Handler()
        {
            @Override
            public void upgrade(Object o, int fromVersion)
            {
                KeDbAccess dba = (KeDbAccess) o;
                if (fromVersion < 2) // upgrade version 1 --> 2
                {
                    dba.tableDrop(name);
                    dba.tableCreate(new KeTable(name, columns, constraint, 2, null, null));
                }
            }
        };

        /**
         * The table object
         */
        public final static KeTable table = new KeTable(name, columns, constraint, internalVersion, handler);
    }

    /**
     * Add user Rx relationship to Table KeTablePermUserRx and define the permission the user has on the Rx.
     * Note that the user and Rx names are assumed to be valid.
     *
     * @param dba        KeDbAccess
     * @param userId     the user's id
     * @param deviceId   the Rx's id
     * @param permission the permission of the user on the device
     * @return the result of executeUpdate
     */
    public int addUserRxPermission(KeDbAccess dba, String userId, String deviceId, int permission)
    {
        String strSql = "INSERT INTO " + TablePermUserRx.name + " VALUES (?, ?, ?)";

        return dba.executeUpdate(strSql, userId, deviceId, permission);
    }

    /**
     * Get the permission of a user on a RX
     *
     * @param dba
     * @param userId
     * @param deviceId
     * @return the permission code, or -1 if not found or on failure
     */
    public int getUserRxPermission(KeDbAccess dba, String userId, String deviceId)
    {
        try (PreparedStatement ps = dba.prepareStatement("SELECT * FROM " + TablePermUserRx.name + " WHERE userId = ? AND deviceId = ?", userId, deviceId))
        {
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                return rs.getInt("permission");
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(KePermission.class.getName()).log(Level.SEVERE, null, e);
        }
        return -1; // get permission failed
    }

    /**
     * Modify the permission of a user on a RX.
     * Note that user and RX must already exists in the database.
     *
     * @param dba
     * @param userId
     * @param deviceId
     * @param newPermission
     * @return 1 on success, -1 on failure
     */
    public int updateUserRxPermission(KeDbAccess dba, String userId, String deviceId, int newPermission)
    {
        int result = -1; // -1 generic failure
        String oWhereWhat = "WHERE userId = ? AND deviceId = ?";
        String oUpdate = "permission = " + newPermission;
        String strSql = dba.sqlUpdateRecords(TablePermUserRx.name, oUpdate, oWhereWhat);

        if (dba.executeUpdate(strSql, userId, deviceId) >= 0)
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete a user's permission on a Rx.
     *
     * @param dba
     * @param userId
     * @param deviceId
     * @return success: 1; general failure: -1
     */
    public int deleteUserRxPermission(KeDbAccess dba, String userId, String deviceId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE userId = ? AND deviceId = ?";
        String strSql = dba.sqlDeleteRecords(TablePermUserRx.name, oWhereWhat);

        if (dba.executeUpdate(strSql, userId, deviceId) >= 0) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all Rx permissions of a user.
     *
     * @param dba
     * @param userId
     * @return success: 1; general failure: -1
     */
    public int deleteUserRxPermissionByUser(KeDbAccess dba, String userId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE userId = " + userId;
        String strSql = dba.sqlDeleteRecords(TablePermUserRx.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all user permission settings on a Rx.
     *
     * @param dba
     * @param deviceId
     * @return success: 1; general failure: -1
     */
    public int deleteUserRxPermissionByRx(KeDbAccess dba, String deviceId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE deviceId = ?";
        String strSql = dba.sqlDeleteRecords(TablePermUserRx.name, oWhereWhat);

        if (dba.executeUpdate(strSql, deviceId) >= 0) // success
        {
            result = 1;
        }

        return result;
    }


    /**
     * Table that keeps the permission info between group and RX.
     */
    public static class TablePermGroupRx
    {
        /**
         * Table name
         */
        public static final String name = "KeTablePermGroupRx";

        /**
         * Version number of current internal implementation
         */
        public final static int internalVersion = 2;

        /**
         * Column definitions: name, type, attributes, extra for each column.
         *
         * @see KeColumn#generateColumns
         */
        private static final String[] elements = {
                "groupId", "INT", "NOT NULL REFERENCES KeTableGroupBasic(" + KeAccount.TableGroupBasic.columns[KeAccount.TableGroupBasic.INDEX_groupId].mName + ")" + " ON DELETE CASCADE", "", // group may be removed
                "deviceId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableRxBasic(" + KeDevice.TableRxBasic.columns[KeDevice.TableRxBasic.INDEX_deviceId].mName + ")" + " ON DELETE CASCADE", "", // Rx may be removed
                "permission", "INT", "DEFAULT 0", ""
        };

        /**
         * Columns in the table.
         */
        private static final KeColumn[] columns = KeColumn.generateColumns(elements);

        /**
         * Constraint in the table.
         */
        private static final String constraint = "CONSTRAINT consPermGroupRx PRIMARY KEY(groupId, deviceId)";

        /**
         * The Handler
         */
        private static final KeTable.Handler handler = new KeTable.Handler()
        {
            @Override
            public void upgrade(Object o, int fromVersion)
            {
                KeDbAccess dba = (KeDbAccess) o;
                if (fromVersion < 2) // upgrade version 1 --> 2
                {
                    dba.tableDrop(name);
                    dba.tableCreate(new KeTable(name, columns, constraint, 2, null, null));
                }
            }
        };

        /**
         * The table object
         */
        public final static KeTable table = new KeTable(name, columns, constraint, internalVersion, handler);
    }

    /**
     * Add group Rx relationship to Table KeTablePermGroupRx and define the permission the group has on the Rx.
     * Note that the group and Rx names are assumed to be valid.
     *
     * @param dba        KeDbAccess
     * @param groupId    the group's id
     * @param deviceId   the Rx's id
     * @param permission the permission of the group on the device
     * @return the result of executeUpdate
     */
    public int addGroupRxPermission(KeDbAccess dba, String groupId, String deviceId, int permission)
    {
        String strSql = "INSERT INTO " + TablePermGroupRx.name + " VALUES (?, ?, ?)";

        return dba.executeUpdate(strSql, groupId, deviceId, permission);
    }

    /**
     * Get the permission of a group on a RX
     *
     * @param dba
     * @param groupId
     * @param deviceId
     * @return the permission code, or -1 if not found or on failure
     */
    public int getGroupRxPermission(KeDbAccess dba, String groupId, String deviceId)
    {
        try (PreparedStatement ps = dba.prepareStatement("SELECT * FROM " + TablePermGroupRx.name + " WHERE groupId = ? AND deviceId = ?", groupId, deviceId))
        {
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                return rs.getInt("permission");
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(KePermission.class.getName()).log(Level.SEVERE, null, e);
        }
        return -1; // get permission failed
    }

    /**
     * Modify the permission of a group on a RX
     * Note that group and Rx must already exists in the database.
     *
     * @param dba
     * @param groupId
     * @param deviceId
     * @param newPermission
     * @return 1 on success, -1 on failure
     */
    public int updateGroupRxPermission(KeDbAccess dba, String groupId, String deviceId, int newPermission)
    {
        int result = -1; // -1 generic failure
        String oWhereWhat = "WHERE groupId = ? AND deviceId = ?";
        String oUpdate = "permission = " + newPermission;
        String strSql = dba.sqlUpdateRecords(TablePermGroupRx.name, oUpdate, oWhereWhat);

        if (dba.executeUpdate(strSql, groupId, deviceId) >= 0)
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete a group's permission on an Rx.
     *
     * @param dba
     * @param groupId
     * @param deviceId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupRxPermission(KeDbAccess dba, String groupId, String deviceId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE groupId = ? AND deviceId = ?";
        String strSql = dba.sqlDeleteRecords(TablePermGroupRx.name, oWhereWhat);

        if (dba.executeUpdate(strSql, groupId, deviceId) >= 0) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all Rx permissions of a group.
     *
     * @param dba
     * @param groupId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupRxPermissionByGroup(KeDbAccess dba, String groupId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE groupId = " + groupId;
        String strSql = dba.sqlDeleteRecords(TablePermGroupRx.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all group permission settings on a Rx.
     *
     * @param dba
     * @param deviceId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupRxPermissionBydeviceId(KeDbAccess dba, String deviceId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE deviceId = ?";
        String strSql = dba.sqlDeleteRecords(TablePermGroupRx.name, oWhereWhat);

        if (dba.executeUpdate(strSql, deviceId) >= 0) // success
        {
            result = 1;
        }

        return result;
    }


    /**
     * Table that keeps the permission info between user and RX group.
     */
    public static class TablePermUserRgroup
    {
        /**
         * Table name
         */
        public static final String name = "KeTablePermUserRgroup";

        /**
         * Version number of current internal implementation
         */
        public final static int internalVersion = 2;

        /**
         * Column definitions: name, type, attributes, extra for each column.
         *
         * @see KeColumn#generateColumns
         */
        private static final String[] elements = {
                "userId", "INT", "NOT NULL REFERENCES KeTableUserBasic(" + KeAccount.TableUserBasic.columns[KeAccount.TableUserBasic.INDEX_userId].mName + ")" + " ON DELETE CASCADE", "", // user may be removed
                "rgpId", "INT", "NOT NULL REFERENCES KeTableRgroupBasic(" + KeDevice.TableRgroupBasic.columns[KeDevice.TableRgroupBasic.INDEX_rgpId].mName + ")" + " ON DELETE CASCADE", "", // rgroup may be removed
                "permission", "INT", "DEFAULT 0", ""
        };

        /**
         * Columns in the table.
         */
        private static final KeColumn[] columns = KeColumn.generateColumns(elements);

        /**
         * Constraint in the table.
         */
        private static final String constraint = "CONSTRAINT consPermUserRgroup PRIMARY KEY(userId, rgpId)";

        /**
         * The Handler
         */
        private static final KeTable.Handler handler = new KeTable.Handler()
        {
            @Override
            public void upgrade(Object o, int fromVersion)
            {
                KeDbAccess dba = (KeDbAccess) o;
                if (fromVersion < 2) // upgrade version 1 --> 2
                {
                    dba.tableDrop(name);
                    dba.tableCreate(new KeTable(name, columns, constraint, 2, null, null));
                }
            }
        };

        /**
         * The table object
         */
        public final static KeTable table = new KeTable(name, columns, constraint, internalVersion, handler);
    }

    /**
     * Add user RX group relationship to Table KeTablePermUserRgroup and define the permission the user has on the devices in the group.
     * Note that the user and RX group names are assumed to be valid.
     *
     * @param dba        KeDbAccess
     * @param userId     the user's id
     * @param rgpId      the RX group's id
     * @param permission the permission of the user on the RX group
     * @return the result of executeUpdate
     */
    public int addUserRgroupPermission(KeDbAccess dba, String userId, String rgpId, int permission)
    {
        String strSql = "INSERT INTO " + TablePermUserRgroup.name + " VALUES"
                + " (" + userId + ", " + rgpId + ", " + permission + ")";

        return dba.executeUpdate(strSql);
    }

    /**
     * Get the permission of a user on a RX group
     *
     * @param dba
     * @param userId
     * @param rgpId
     * @return the permission code, or -1 if not found or on failure
     */
    public int getUserRgroupPermission(KeDbAccess dba, String userId, String rgpId)
    {
        try
        {
            ResultSet rs = dba.getStatement().executeQuery("SELECT * FROM " + TablePermUserRgroup.name + " WHERE userId = " + userId
                    + " AND rgpId = " + rgpId);
            if (rs.next())
            {
                return rs.getInt("permission");
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(KePermission.class.getName()).log(Level.SEVERE, null, e);
        }
        return -1; // get permission failed
    }

    /**
     * Modify the permission of a user for a RX group.
     * Note that user and RX group must already exists in the database.
     *
     * @param dba
     * @param userId
     * @param rgpId
     * @param newPermission
     * @return 1 on success, -1 on failure
     */
    public int updateUserRgroupPermission(KeDbAccess dba, String userId, String rgpId, int newPermission)
    {
        int result = -1; // -1 generic failure
        String oWhereWhat = "WHERE userId = " + userId + " AND rgpId = " + rgpId;
        String oUpdate = "permission = " + newPermission;
        String strSql = dba.sqlUpdateRecords(TablePermUserRgroup.name, oUpdate, oWhereWhat);

        if (dba.executeStatement(strSql) == true)
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete a user's permission on a RX group.
     *
     * @param dba
     * @param userId
     * @param rgpId
     * @return success: 1; general failure: -1
     */
    public int deleteUserRgroupPermission(KeDbAccess dba, String userId, String rgpId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE userId = " + userId + " AND rgpId = " + rgpId;
        String strSql = dba.sqlDeleteRecords(TablePermUserRgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all RX group permissions of a user.
     *
     * @param dba
     * @param userId
     * @return success: 1; general failure: -1
     */
    public int deleteUserRgroupPermissionByUser(KeDbAccess dba, String userId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE userId = " + userId;
        String strSql = dba.sqlDeleteRecords(TablePermUserRgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all user permission settings on a RX group.
     *
     * @param dba
     * @param rgpId
     * @return success: 1; general failure: -1
     */
    public int deleteUserRgroupPermissionByRgroup(KeDbAccess dba, String rgpId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE rgpId = " + rgpId;
        String strSql = dba.sqlDeleteRecords(TablePermUserRgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }


    /**
     * Table that keeps the permission info between group and RX group.
     */
    public static class TablePermGroupRgroup
    {
        /**
         * Table name
         */
        public static final String name = "KeTablePermGroupRgroup";

        /**
         * Version number of current internal implementation
         */
        public final static int internalVersion = 2;

        /**
         * Column definitions: name, type, attributes, extra for each column.
         *
         * @see KeColumn#generateColumns
         */
        private static final String[] elements = {
                "groupId", "INT", "NOT NULL REFERENCES KeTableGroupBasic(" + KeAccount.TableGroupBasic.columns[KeAccount.TableGroupBasic.INDEX_groupId].mName + ")" + " ON DELETE CASCADE", "", // group may be removed
                "rgpId", "INT", "NOT NULL REFERENCES KeTableRgroupBasic(" + KeDevice.TableRgroupBasic.columns[KeDevice.TableRgroupBasic.INDEX_rgpId].mName + ")" + " ON DELETE CASCADE", "", // rgroup may be removed
                "permission", "INT", "DEFAULT 0", ""
        };

        /**
         * Columns in the table.
         */
        private static final KeColumn[] columns = KeColumn.generateColumns(elements);

        /**
         * Constraint in the table.
         */
        private static final String constraint = "CONSTRAINT consPermGroupRgroup PRIMARY KEY(groupId, rgpId)";

        /**
         * The Handler
         */
        private static final KeTable.Handler handler = new KeTable.Handler()
        {
            @Override
            public void upgrade(Object o, int fromVersion)
            {
                KeDbAccess dba = (KeDbAccess) o;
                if (fromVersion < 2) // upgrade version 1 --> 2
                {
                    dba.tableDrop(name);
                    dba.tableCreate(new KeTable(name, columns, constraint, 2, null, null));
                }
            }
        };

        /**
         * The table object
         */
        public final static KeTable table = new KeTable(name, columns, constraint, internalVersion, handler);
    }

    /**
     * Add group RX group relationship to Table KeTablePermGroupRgroup and define the permission the group has on the RXs in the group.
     * Note that the group and RX group names are assumed to be valid.
     *
     * @param dba        KeDbAccess
     * @param groupId    the group's id
     * @param rgpId      the rgroup's id
     * @param permission the permission of the group on the rgroup
     * @return the result of executeUpdate
     */
    public int addGroupRgroupPermission(KeDbAccess dba, String groupId, String rgpId, int permission)
    {
        String strSql = "INSERT INTO " + TablePermGroupRgroup.name + " VALUES"
                + " (" + groupId + ", " + rgpId + ", " + permission + ")";

        return dba.executeUpdate(strSql);
    }

    /**
     * Get the permission of a group on a RX group
     *
     * @param dba
     * @param groupId
     * @param rgpId
     * @return the permission code, or -1 if not found or on failure
     */
    public int getGroupRgroupPermission(KeDbAccess dba, String groupId, String rgpId)
    {
        try
        {
            ResultSet rs = dba.getStatement().executeQuery("SELECT * FROM " + TablePermGroupRgroup.name + " WHERE groupId = " + groupId
                    + " AND rgpId = " + rgpId);
            if (rs.next())
            {
                return rs.getInt("permission");
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(KePermission.class.getName()).log(Level.SEVERE, null, e);
        }
        return -1; // get permission failed
    }

    /**
     * Modify the permission of a group on a RX group
     * Note that group and RX group must already exists in the database.
     *
     * @param dba
     * @param groupId
     * @param rgpId
     * @param newPermission
     * @return 1 on success, -1 on failure
     */
    public int updateGroupRgroupPermission(KeDbAccess dba, String groupId, String rgpId, int newPermission)
    {
        int result = -1; // -1 generic failure
        String oWhereWhat = "WHERE groupId = " + groupId + " AND rgpId = " + rgpId;
        String oUpdate = "permission = " + newPermission;
        String strSql = dba.sqlUpdateRecords(TablePermGroupRgroup.name, oUpdate, oWhereWhat);

        if (dba.executeStatement(strSql) == true)
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete a group's permission for a RX group.
     *
     * @param dba
     * @param groupId
     * @param rgpId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupRgroupPermission(KeDbAccess dba, String groupId, String rgpId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE groupId = " + groupId + " AND rgpId = " + rgpId;
        String strSql = dba.sqlDeleteRecords(TablePermGroupRgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all RX group permissions of a group.
     *
     * @param dba
     * @param groupId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupRgroupPermissionByGroup(KeDbAccess dba, String groupId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE groupId = " + groupId;
        String strSql = dba.sqlDeleteRecords(TablePermGroupRgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

    /**
     * Delete all group permission settings on a RX group.
     *
     * @param dba
     * @param rgpId
     * @return success: 1; general failure: -1
     */
    public int deleteGroupRgroupPermissionByRgroup(KeDbAccess dba, String rgpId)
    {
        int result = -1; // unexpected failure
        String oWhereWhat = "WHERE rgpId = " + rgpId;
        String strSql = dba.sqlDeleteRecords(TablePermGroupRgroup.name, oWhereWhat);

        if (dba.executeStatement(strSql) == true) // success
        {
            result = 1;
        }

        return result;
    }

}
