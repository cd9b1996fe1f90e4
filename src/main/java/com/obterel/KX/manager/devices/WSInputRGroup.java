/*
 * Pairs an RGroup with an array of member strings.
 */
package com.obterel.KX.manager.devices;

public class WSInputRGroup {
	public RGroup rgroup;
	public String[] members;

	WSInputRGroup() {
	}
}
