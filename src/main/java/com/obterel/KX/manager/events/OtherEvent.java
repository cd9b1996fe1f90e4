/*
 * A plain event of the given type whose subject is the empty string.
 */
package com.obterel.KX.manager.events;

public class OtherEvent extends KEEvent {

	public OtherEvent(int eventType) {
		super(eventType, "");
	}

}
