/*
 * Declares an empty public class with no fields or methods.
 */
package com.obterel.KX.manager.db;

public class JDBCAccessor {
}
