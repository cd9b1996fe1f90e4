package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.TargetPermByDev;

/**
 * A Target with optional extras; the flag bits say which extras are included.
 */
public class FatTarget
{
	public static final int TGROUP = 1;
	public static final int PERM = 1 << 1;
	/**
	 * All low bits set, so both TGROUP and PERM read as included.
	 */
	public static final int ALL = 0xFF;
	
	private int flag;
	public Target target;
	public String[] tgroupIds;
	public TargetPermByDev perm;
	
	public FatTarget(int flag)
	{
		this.flag = flag;
	}
	
	/** Update TGROUP bit in flag.
	 *  @param hasTGroup : True to include target group, otherwise not include target group
	 *  @return flag */
	public static int includeTGroup(int flag, boolean hasTGroup) 
	{
		if(hasTGroup) flag |= TGROUP;
		else flag &= ~TGROUP;
		return flag;
	}
	
	/** Update PERM bit in flag.
	 *  @param hasPerm : True to include target perm, otherwise not include target perm
	 *  @return flag */
	public static int includePerm(int flag, boolean hasPerm) 
	{
		if(hasPerm) flag |= PERM;
		else flag &= ~PERM;
		return flag;
	}
	
	public boolean hasTGroup()
	{
		return (flag & TGROUP) != 0;
	}
	
	public boolean hasPerm()
	{
		return (flag & PERM) != 0;
	}
	
	/**
	 * Only a BoundTarget has a bound Transmitter; any other target, null included, gives null.
	 */
	public Transmitter getBoundTX()
	{
		if(target instanceof BoundTarget)
			return ((BoundTarget)target).getBoundTX();
		else
			return null;
	}
}
