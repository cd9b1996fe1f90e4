package com.obterel.KX.manager.security;

import com.obterel.KX.manager.db.DataAccessException;

/**
 * Reads and writes TargetPerm entries for four pairings: user or UGroup against a target or a
 * TGroup, singly or in batch.
 */
public interface AccessController {
	public void init();

	void setUser2TargetPerm(String userName, String targetName, TargetPerm perm);
	TargetPerm getUser2TargetPerm(String userName, String targetName);

	void setUGroup2TargetPerm(String uGroupName, String targetName, TargetPerm perm);
	TargetPerm getUGroup2TargetPerm(String uGroupName, String targetName);

	void setUser2TGroupPerm(String userName, String tGroupName, TargetPerm perm);
	TargetPerm getUser2TGroupPerm(String userName, String tGroupName);

	void setUGroup2TGroupPerm(String uGroupName, String tGroupName, TargetPerm perm);
	TargetPerm getUGroup2TGroupPerm(String uGroupName, String tGroupName);

	/**
	 * Each remove call drops every permission entry keyed by the given name.
	 */
	void removeUserPerm(String userName);
	void removeUGroupPerm(String uGroupName);
	void removeTargetPerm(String targetName);
	void removeTGroupPerm(String tGroupName);

	/**
	 * Active results are what applies to the user after resolution, as opposed to the entries
	 * stored by the set methods.
	 */
	TargetPerm getTargetActivePerm(String userName, String targetName);

	void setUserPermInBatch(String userName, PermissionsByUser perm);
	PermissionsByUser getUserPermInBatch(String userName);

	void setUGroupPermInBatch(String uGroupName, PermissionsByUser perm);
	PermissionsByUser getUGroupPermInBatch(String uGroupName);

	PermissionsByUser getUserActivePermsInBatch(String userName);

	TargetPermByUser getUser2TargetActivePermsInBatch(String userName);

	/**
	 * Only the target and TGroup batch calls declare DataAccessException; callers of the other
	 * methods handle no checked exception.
	 */
	void setTargetPermInBatch(String targetName, TargetPermByDev permByDev) throws DataAccessException;
	TargetPermByDev getTargetPermInBatch(String targetName) throws DataAccessException;

	TargetPermByUser getUser2TargetPermInBatch(String userName);

	TargetPermByUser getUGroup2TargetPermInBatch(String uGroupName);

	void setTGroupPermInBatch(String tGroupName, TargetPermByDev perm) throws DataAccessException;
	TargetPermByDev getTGroupPermInBatch(String tGroupName) throws DataAccessException;

	RXPermByUser getRXActivePermInBatch(String userName, String devName);
	ManagerPerm getManagerPerm(String userName);

	TargetPerm getPresetActivePerm(String userName, String sName);
}
