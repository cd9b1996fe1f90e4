/*
 * Describes one database table (its name, columns, optional constraint, versions, upgrade handler
 * and indexes) and builds SQL fragments from its column list: column definitions for a CREATE, an
 * INSERT with placeholders or DEFAULT, and a SET clause for an UPDATE. It then binds an Object
 * array onto a PreparedStatement according to each column's JDBC type. Callers must pass the same
 * index array to the expression builder and to the matching binder, because parameter numbers
 * follow that array's order.
 */
package com.obterel.KX.manager.DBM;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class KeTable {
    public final String name;
    public final KeColumn[] columns;
    public final String constraint;
    /**
     * Column count, or 0 when columns is null; every loop here uses it rather than columns.length.
     */
    public final int size;
    /**
     * The shorter constructors set this to 1, and, unless given, publicVersion to a fixed string.
     */
    public final int internalVersion;
    public final String publicVersion;
    /**
     * May be null; nothing in this class calls it.
     */
    public final Handler handler;
    public final String[] indexes;

    // Create a table
    public KeTable(String name, KeColumn[] columns) {
        this(name, columns, null, 1, "1.0.091.1", null, null);
    }

    // Create a table with constraint
    public KeTable(String name, KeColumn[] columns, String constraint) {
        this(name, columns, constraint, 1, "1.0.091.1", null, null);
    }

    // Create a table with indexes
    public KeTable(String name, KeColumn[] columns, String constraint, String[] indexes) {
        this(name, columns, constraint, 1, "1.0.091.1", null, indexes);
    }

    // Create a table with version
    public KeTable(String name, KeColumn[] columns, String constraint, int internalVersion) {
        this(name, columns, constraint, internalVersion, "1.0.091.1", null, null);
    }

    // Create a table with version, and release
    public KeTable(String name, KeColumn[] columns, String constraint, int internalVersion, String publicVersion) {
        this(name, columns, constraint, internalVersion, publicVersion, null, null);
    }

    // Create a table with version, and handler
    public KeTable(String name, KeColumn[] columns, String constraint, int internalVersion, Handler handler) {
        this(name, columns, constraint, internalVersion, "1.0.091.1", handler, null);
    }

    // Create a table with version, release and handler
    public KeTable(String name, KeColumn[] columns, String constraint, int internalVersion, String publicVersion, Handler handler) {
        this(name, columns, constraint, internalVersion, publicVersion, handler, null);
    }

    // The main constructor
    public KeTable(String name, KeColumn[] columns, String constraint, int internalVersion, String publicVersion, Handler handler, String[] indexes) {
        this.name = name;
        this.columns = columns;
        this.constraint = constraint;
        if (columns != null) {
            this.size = columns.length;
        } else {
            this.size = 0;
        }
        this.internalVersion = internalVersion;
        this.publicVersion = publicVersion;
        this.handler = handler;
        this.indexes = indexes;
    }

    /**
     * Delegates to the static KeColumn helper with this table's own column array, so values come
     * back in column order.
     */
    public Object[] getObjectsFromRecord(ResultSet rs) throws SQLException {
        return KeColumn.getObjectsFromRecord(rs, this.columns);
    }

    public String getCreateExpression() {
        String strSql = "";
        int cnt;
        KeColumn aColumn;

        // All columns but the last get a trailing ", " and the last is appended without one, so
        // three columns a, b, c give "a T1 C1, b T2 C2, c T3 C3".
        for (cnt = 0; cnt < this.size - 1; cnt++) {
            aColumn = this.columns[cnt];
            strSql += aColumn.mName + " " + aColumn.mDatatype + " " + aColumn.mConstraint + ", ";
        }
        aColumn = this.columns[this.columns.length - 1];
        strSql += aColumn.mName + " " + aColumn.mDatatype + " " + aColumn.mConstraint;

        return strSql;
    }

    /**
     * Returns, in ascending order, the column indexes not listed in array; for size 5 and array
     * {2} it gives {0, 1, 3, 4}. Entries must be distinct and within 0..size-1 for the result
     * length to match.
     */
    private int[] getReverseArray(int[] array) {
        int length;
        int[] reverse;
        int cnt;
        int cnt1;
        boolean[] ignore;

        if (array == null) {
            length = 0;
        } else {
            length = array.length;
        }
        // Null array means nothing is excluded, so every column index is returned.
        reverse = new int[this.size - length];
        ignore = new boolean[this.size];
        for (cnt = 0; cnt < this.size; cnt++) {
            ignore[cnt] = false;
        }
        for (cnt = 0; cnt < length; cnt++) {
            ignore[array[cnt]] = true;
        }
        for (cnt = 0, cnt1 = 0; cnt < this.size; cnt++) {
            if (!ignore[cnt]) {
                reverse[cnt1] = cnt;
                cnt1++;
            }
        }
        return reverse;
    }

    // defaultIndex: the indexes of the columns whose data will NOT be assigned by user.
    public String getInsertExpression(int[] defaultIndex) {
        String strSql = "INSERT INTO " + this.name + " VALUES (";
        int sizeDefault;
        int cnt;
        boolean[] ignore;
        int cntDefault;

        if (defaultIndex == null) {
            sizeDefault = 0;
        } else {
            sizeDefault = defaultIndex.length;
        }
        ignore = new boolean[this.size];
        for (cnt = 0; cnt < this.size; cnt++) {
            ignore[cnt] = false;
        }
        for (cntDefault = 0; cntDefault < sizeDefault; cntDefault++) {
            ignore[defaultIndex[cntDefault]] = true;
        }
        // Each column yields "DEFAULT" or "?" in column order; for size 4 and defaultIndex {1, 3}
        // the list becomes "(?, DEFAULT, ?, DEFAULT)".
        for (cnt = 0; cnt < this.size; cnt++) {
            if (ignore[cnt]) {
                strSql = strSql + "DEFAULT";
            } else {
                strSql = strSql + "?";
            }
            if (cnt < this.size - 1) {
                strSql = strSql + ", ";
            } else {
                strSql = strSql + ")";
            }
        }
        /* Example: INSERT INTO name VALUES (?, ?, DEFAULT, ?, ...); */
        return strSql;
    }

    // defaultIndex: the index of which a value will be assigned default.
    // the ignored item must be filled with 'null'
    public void insertRecordFromObjects(PreparedStatement psInsert, Object[] objects, int[] defaultIndex) throws SQLException {
        // The columns left after removing defaultIndex, in ascending order, are numbered 1..k,
        // which matches the order of the "?" marks from getInsertExpression with the same
        // defaultIndex; for size 4 and {2}, column 3 goes to parameter 3.
        int[] columnIndex = getReverseArray(defaultIndex);

        try {
            for (int cnt = 0; cnt < columnIndex.length; cnt++) {
                int cntInsert = columnIndex[cnt];
                // Values are read from objects by column index, not by parameter number, so
                // objects needs one slot per column; columns of other JDBC types get no value
                // bound here.
                switch (this.columns[cntInsert].mType) {
                    case Types.CHAR:
                    case Types.VARCHAR:
                        psInsert.setString(cnt + 1, (String) objects[cntInsert]);
                        break;
                    case Types.INTEGER:
                        // Unboxing for setInt and setBoolean throws NullPointerException on a null
                        // entry, which the catch below turns into an SQLException.
                        psInsert.setInt(cnt + 1, (Integer) objects[cntInsert]);
                        break;
                    case Types.DATE:
                        psInsert.setDate(cnt + 1, (Date) objects[cntInsert]);
                        break;
                    case Types.TIMESTAMP:
                        psInsert.setTimestamp(cnt + 1, (Timestamp) objects[cntInsert]);
                        break;
                    case Types.BOOLEAN:
                        psInsert.setBoolean(cnt + 1, (Boolean) objects[cntInsert]);
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a ClassCastException from a mismatched object, becomes an
            // SQLException carrying only the original's text.
            throw new SQLException(e.toString());
        }
    }

    /**
     * Builds only the SET part, with a leading and trailing space, so the caller can add the table
     * name before it and a WHERE after it; columnIndex {1, 3} gives " SET x=?, y=? " using those
     * columns' names. columnIndex must not be empty.
     */
    public String getUpdateExpression(int[] columnIndex) {
        /* Example: UPDATE keTableRecords SET disabled=?, origin=? where id=?; */
        String strSql = " SET ";
        int cnt;
        int length = columnIndex.length;

        for (cnt = 0; cnt < length - 1; cnt++) {
            strSql = strSql + this.columns[columnIndex[cnt]].mName + "=?, ";
        }
        strSql = strSql + this.columns[columnIndex[length - 1]].mName + "=? ";

        return strSql;
    }

    // columnIndex: the column indexes which will be updated.
    public void updateRecordFromObjects(PreparedStatement psUpdate, Object[] objects, int[] columnIndex) throws SQLException {
        try {
            // Parameter cnt+1 follows columnIndex order, matching getUpdateExpression, so any
            // WHERE parameter the caller adds is numbered columnIndex.length+1 onward.
            for (int cnt = 0; cnt < columnIndex.length; cnt++) {
                int cntUpdate = columnIndex[cnt];
                switch (this.columns[cntUpdate].mType) {
                    case Types.CHAR:
                    case Types.VARCHAR:
                        psUpdate.setString(cnt + 1, (String) objects[cntUpdate]);
                        break;
                    case Types.INTEGER:
                        psUpdate.setInt(cnt + 1, (Integer) objects[cntUpdate]);
                        break;
                    case Types.DATE:
                        psUpdate.setDate(cnt + 1, (Date) objects[cntUpdate]);
                        break;
                    case Types.TIMESTAMP:
                        psUpdate.setTimestamp(cnt + 1, (Timestamp) objects[cntUpdate]);
                        break;
                    case Types.BOOLEAN:
                        psUpdate.setBoolean(cnt + 1, (Boolean) objects[cntUpdate]);
                        break;
                }
            }
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }
    }

    /**
     * Callback that receives an object and a version number; this class stores it but never calls
     * it.
     */
    public interface Handler {
        void upgrade(Object object, int version);
    }
}
