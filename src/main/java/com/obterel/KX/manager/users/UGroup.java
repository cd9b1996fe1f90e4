/*
 * Group account that adds a member array. setMembers stores the caller's array itself, so later
 * edits to it show through getMembers.
 */
package com.obterel.KX.manager.users;

public class UGroup extends Account
{
    public UGroup(String id, String name, String desc) {
    	super(id, name, desc);
    }
    
    public UGroup(String name, String desc) {
      this(null, name, desc);
    }
    
    public UGroup() {
    }
    
	private String[] _members;

	public String[] getMembers() {
		return _members;
	}

	public void setMembers(String[] members) {
		this._members = members;
	}
}
