package com.obterel.KX.manager.security;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * All permissions of one user or user group: target and target-group permissions, receiver and
 * manager permissions, and whether a cached copy is still valid.
 */
public class PermissionsByUser {

	private TargetPermByUser targetPermData;
	private RXPermByUser rxPermData;
	private ManagerPerm managerPermData;
	private boolean valid = true;

	public PermissionsByUser() {
		this(new TargetPermByUser());
	}

	/**
	 * Wraps the given object itself, not a copy.
	 */
	public PermissionsByUser(TargetPermByUser targetPermData) {
		this(targetPermData, null, null);
	}

	public PermissionsByUser(TargetPermByUser targetPermData, RXPermByUser rxPermData, ManagerPerm managerPermData) {
		this.targetPermData = targetPermData;
		this.rxPermData = rxPermData;
		this.managerPermData = managerPermData;
	}

	public TargetPermByUser getTargetPermData() {
		return targetPermData;
	}

	public void setTargetPermData(TargetPermByUser targetPermData) {
		this.targetPermData = targetPermData;
	}

	public RXPermByUser getRxPermData() {
		return rxPermData;
	}

	public void setRxPermData(RXPermByUser rxPermData) {
		this.rxPermData = rxPermData;
	}

	public ManagerPerm getManagerPermData() {
		return managerPermData;
	}

	public void setManagerPermData(ManagerPerm managerPermData) {
		this.managerPermData = managerPermData;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public TargetPerm getTargetPerm(String targetid) {
		return targetPermData.getTargetPerm(targetid);
	}

	public TargetPerm getTGroupPerm(String tgroupid) {
		return targetPermData.getTGroupPerm(tgroupid);
	}

	/**
	 * A null perm removes the entry.
	 */
	public void setTargetPerm(String targetid, TargetPerm perm) {
		targetPermData.setTargetPerm(targetid, perm);
	}

	public void setTGroupPerm(String tgroupid, TargetPerm perm) {
		targetPermData.setTGroupPerm(tgroupid, perm);
	}

	/**
	 * The live map, keyed by target id; hidden from JSON, which carries targetPermData.
	 */
	@JsonIgnore
	public TargetPermMap getTargetPerms() {
		return targetPermData.getDevPermPairs();
	}

	@JsonIgnore
	public TargetPermMap getTGroupPerms() {
		return targetPermData.getDgroupPermPairs();
	}
}
