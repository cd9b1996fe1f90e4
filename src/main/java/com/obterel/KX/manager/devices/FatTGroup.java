/*
 * Public pair of a target group and its device permission.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.TargetPermByDev;

public class FatTGroup
{
	public TGroup tgroup;
	public TargetPermByDev perm;
	
	FatTGroup()
	{
		
	}
}
