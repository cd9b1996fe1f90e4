/*
 * Models table columns and turns JDBC result rows into Java objects. The constructor maps a
 * column's SQL type text to a java.sql.Types code. generateColumns builds columns from a flat
 * string array. getObjectsFromRecord then uses each column's type code to read that column's value
 * from the current row, by position.
 */
package com.obterel.KX.manager.DBM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class KeColumn {
    public String mName;
    public String mDatatype;
    public String mConstraint;
    public String mSource;
    public int mType;

    public KeColumn(String name, String datatype, String constraint, String source) {
        mName = name;
        mDatatype = datatype;
        mConstraint = constraint;
        mSource = source;

        // Only prefixes are tested, so "INT" and "INTEGER" both map to INTEGER, and "VARCHAR(40)"
        // is not caught by the CHAR test. mDatatype must be non-null or startsWith throws.
        if (mDatatype.startsWith("INT")) {
            mType = java.sql.Types.INTEGER;
        }
        else if (mDatatype.startsWith("CHAR")) {
            mType = java.sql.Types.CHAR;
        }
        else if (mDatatype.startsWith("VARCHAR")) {
            mType = java.sql.Types.VARCHAR;
        }
        else if (mDatatype.startsWith("BOOLEAN")) {
            mType = java.sql.Types.BOOLEAN;
        }
        else if (mDatatype.startsWith("DATE")) {
            mType = java.sql.Types.DATE;
        }
        else if (mDatatype.startsWith("TIMESTAMP")) {
            mType = java.sql.Types.TIMESTAMP;
        }
        else {
            // Unmatched types such as "DOUBLE" get NULL, which no case in getObjectsFromRecord
            // handles, so their slot stays null.
            mType = java.sql.Types.NULL;
        }
    }

    /*
     *  Builds columns from groups of four elements: name, datatype, constraint and source.
     */
    public static KeColumn[] generateColumns(String[] elements) {
        // Integer division drops a partial group: 10 elements give 2 columns and the last two
        // strings are ignored.
        int size = elements.length/4;
        int cnt1, cnt2;
        KeColumn[] columns = new KeColumn[size];

        cnt2 = 0;
        for (cnt1 = 0; cnt1 < size; cnt1++) {
            // cnt2 advances four times per column, so column 1 takes elements 4 to 7, in that
            // order.
            columns[cnt1] = new KeColumn(
                elements[cnt2++],
                elements[cnt2++],
                elements[cnt2++],
                elements[cnt2++]);
        }
        return columns;
    }

    public static Object[] getObjectsFromRecord(ResultSet rs, KeColumn[] columns) throws SQLException {
        int size = columns.length;
        Object[] objects = new Object[size];

        try {
            // Array index cnt maps to JDBC's 1-based column cnt+1, so columns must match the
            // query's select order.
            for (int cnt = 0; cnt < size; cnt++) {
                switch (columns[cnt].mType) {
                case Types.INTEGER:
                    // getInt returns 0 for SQL NULL, so null integers come back as 0, not null.
                    objects[cnt] = new Integer(rs.getInt(cnt+1));
                    break;
                case Types.CHAR:
                    // Fixed-width CHAR values come back padded. The null check comes before trim
                    // to avoid a NullPointerException.
                    objects[cnt] = (rs.getString(cnt+1) == null) ? null : rs.getString(cnt+1).trim();
                    break;
                case Types.VARCHAR:
                    objects[cnt] = rs.getString(cnt+1);
                    break;
                case Types.BOOLEAN:
                    objects[cnt] = rs.getBoolean(cnt+1);
                    break;
                case Types.DATE:
                    objects[cnt] = rs.getDate(cnt+1);
                    break;
                case Types.TIMESTAMP:
                    objects[cnt] = rs.getTimestamp(cnt+1);
                    break;
                }
            }
            return objects;
        } catch (Exception e) {
            throw new SQLException(e.toString());
        }

    }
}
