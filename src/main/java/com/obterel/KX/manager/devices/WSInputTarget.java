/*
 * Bundles a POJO_Target with its TargetPermByDev permission and group id array; the public
 * constructor leaves boundTXProperties null.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.TargetPermByDev;

public class WSInputTarget {
	public POJO_Target target;
	public TargetPermByDev perm;
	public String[] tgroupIds;
	public String boundTXProperties; 
	
	WSInputTarget(){}

	public WSInputTarget(POJO_Target _target,TargetPermByDev _perm,String[] _group){
		target=_target;
		perm=_perm;
		tgroupIds=_group;
	}
	
}
