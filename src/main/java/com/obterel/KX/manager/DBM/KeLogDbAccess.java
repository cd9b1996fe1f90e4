/*
 * Keeps a fixed pool of database-access objects for the embedded log database, which holds the
 * basic log table. dbEmbeddedInitialize fills the pool and must run first. Callers then take an
 * access with inquireAccess and give it back with recycleAccess, which commits the access's work.
 * dbEmbeddedClose releases every connection and shuts the database down.
 */
package com.obterel.KX.manager.DBM;

import java.sql.SQLException;

public class KeLogDbAccess extends KeDbAccess {
    //--------------  Database --------------------------------------
    private static KeDbAccess[] logAccessPool = null;
    /**
     * At most this many accesses can be held at once; beyond that inquireAccess returns null.
     */
    private static final int MAX_LOGDB_ACCESS = 20;
    private static final String DEFAULT_DB_NAME = "KeLogDB";

    //--------------  Table --------------------------------------
    private static final KeTable[] tables = {
            KeSystem.TableLogBasic.table
    };

    public KeLogDbAccess() {
        // assign the database name
        _dbName = DEFAULT_DB_NAME;
    }

    @Override
    protected KeTable[] getTables() {
        return tables;
    }

    // Creates the access pool on the first call and opens the database
    public static void dbEmbeddedInitialize() {
        // Later calls do nothing. The other static methods index the pool and fail if this has not
        // run.
        if (logAccessPool == null) {
            loadJDBCDriver();
            logAccessPool = new KeLogDbAccess[MAX_LOGDB_ACCESS];
            for (int cnt = 0; cnt < MAX_LOGDB_ACCESS; cnt++) {
                logAccessPool[cnt] = new KeLogDbAccess();
            }
            // open the database
            logAccessPool[0].initConnection();
        }
    }

    private static synchronized KeDbAccess getAccess() {
        long threadId = Thread.currentThread().getId();
        int index = -1;

        // A slot this thread already holds wins and ends the scan; otherwise the lowest free slot
        // is kept. Example: slot 0 is busy for another thread, slot 1 is free, and slot 3 is held
        // by this thread, so slot 3 is returned.
        for (int cnt = 0; cnt < MAX_LOGDB_ACCESS; cnt++) {
            if (logAccessPool[cnt].mInUse) {
                if (logAccessPool[cnt].mThreadId == threadId) {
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
            logAccessPool[index].mInUse = true;
            return logAccessPool[index];
        } else {
            return null;
        }
    }

    private static synchronized void returnAccess(KeDbAccess access) {
        for (int cnt = 0; cnt < MAX_LOGDB_ACCESS; cnt++) {
            // Matching is by identity, so an access not taken from this pool changes nothing.
            if (access == logAccessPool[cnt]) {
                logAccessPool[cnt].mInUse = false;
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
            // Committing first means the next holder starts with no pending work. If the commit
            // fails, the error is printed and the slot is still freed.
            access.mConnect.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        returnAccess(access);
    }

    public static void releaseAllConnections() {
        // release all connections
        for (int cnt = 0; cnt < MAX_LOGDB_ACCESS; cnt++) {
            logAccessPool[cnt].releaseConnection();
        }
    }

    public static void dbEmbeddedClose() {
        // Connections are released before the named database is shut down.
        releaseAllConnections();

        dbEmbeddedShutdown(DEFAULT_DB_NAME);
    }
}
