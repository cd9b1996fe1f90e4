/*
 * Declares a permission store for users and user groups against targets and target groups, all
 * addressed by string ids. Set/get pairs handle single TargetPerm entries. Batch calls move whole
 * permission sets for one id. The active lookups take a user id plus a target, rx or preset id.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.db.DataAccessException;

public interface AccessController {
	public void init();

	/**
	 * The four set/get pairs cover every pairing of user or user group with target or target
	 * group, and each stores one TargetPerm under its two ids.
	 */
	void setUser2TargetPerm(String userId, String targetId, TargetPerm perm);
	TargetPerm getUser2TargetPerm(String userId, String targetId);

	void setUGroup2TargetPerm(String ugroupId, String targetId, TargetPerm perm);
	TargetPerm getUGroup2TargetPerm(String ugroupId, String targetId);

	void setUser2TGroupPerm(String userId, String tgroupId, TargetPerm perm);
	TargetPerm getUser2TGroupPerm(String userId, String tgroupId);

	void setUGroup2TGroupPerm(String ugroupId, String tgroupId, TargetPerm perm);
	TargetPerm getUGroup2TGroupPerm(String ugroupId, String tgroupId);

	/**
	 * Each remove call drops every permission entry keyed by the given id.
	 */
	void removeUserPerm(String userId);
	void removeUGroupPerm(String ugroupId);
	void removeTargetPerm(String targetId);
	void removeTGroupPerm(String tgroupId);

	TargetPerm getTargetActivePerm(String userId, String targetId);

	void setUserPermInBatch(String userId, PermissionsByUser perm);
	PermissionsByUser getUserPermInBatch(String userId);

	void setUGroupPermInBatch(String ugroupId, PermissionsByUser perm);
	PermissionsByUser getUGroupPermInBatch(String ugroupId);

	/**
	 * Batch result types follow the key: user and user-group batches use PermissionsByUser, target
	 * and target-group batches use TargetPermByDev, and user-to-target batches use
	 * TargetPermByUser.
	 */
	PermissionsByUser getUserActivePermsInBatch(String userId);

	TargetPermByUser getUser2TargetActivePermsInBatch(String userId);

	/**
	 * Only the four target and target-group batch calls declare DataAccessException, so their
	 * callers must catch or rethrow it.
	 */
	void setTargetPermInBatch(String targetId, TargetPermByDev permByDev) throws DataAccessException;
	TargetPermByDev getTargetPermInBatch(String targetId) throws DataAccessException;

	TargetPermByUser getUser2TargetPermInBatch(String userId);

	TargetPermByUser getUGroup2TargetPermInBatch(String ugroupId);

	void setTGroupPermInBatch(String tgroupId, TargetPermByDev perm) throws DataAccessException;
	TargetPermByDev getTGroupPermInBatch(String tgroupId) throws DataAccessException;

	RXPermByUser getRXActivePermInBatch(String userId, String rxId);
	ManagerPerm getManagerPerm(String userId);

	TargetPerm getPresetActivePerm(String userId, String presetId);
}
