/*
 * Something identified by id that receives NETEVENT connection changes.
 */
package com.obterel.KX.manager.messagequeue;

public interface NetConnectable {
	String getId();
	void onNetEvent(NETEVENT evt);
}
