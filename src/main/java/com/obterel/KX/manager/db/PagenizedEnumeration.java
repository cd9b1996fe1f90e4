/*
 * Adds a total count and start and end bounds to Enumeration.
 */
package com.obterel.KX.manager.db;

import java.util.Enumeration;

public interface PagenizedEnumeration<T> extends Enumeration<T>{
	int getTotal();
	int getStart();
	int getEnd();
}
