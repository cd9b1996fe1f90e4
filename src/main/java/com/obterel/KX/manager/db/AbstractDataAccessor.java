/*
 * Supplies DataAccessor defaults: isReady reports true, while init and close do nothing. The user
 * and user-group batch permission setters that take PermissionsByUser, or that carry the 2Target
 * names, forward to setUserPermInBatch and setUGroupPermInBatch, which subclasses still implement.
 */
package com.obterel.KX.manager.db;

import com.obterel.KX.manager.security.PermissionsByUser;
import com.obterel.KX.manager.security.TargetPermByUser;
import com.obterel.KX.manager.users.User;

/**
 * DataAccessor的最简实现，作为DataAccessor实现子类的一个模板。
 * 
 *
 */
public abstract class AbstractDataAccessor implements DataAccessor {
	
	public boolean isReady() {
		return true;
	}
			
	public void init()
	{		
	}

	public void close()
	{		
	}	
	
	public void setUGroupPermInBatch(String ugroupid,PermissionsByUser perms) throws DataAccessException {
		setUGroupPermInBatch(ugroupid,perms.getTargetPermData());
	}

	public void setUGroup2TargetPermInBatch(String ugroupid,TargetPermByUser perms) throws DataAccessException {
		setUGroupPermInBatch(ugroupid,perms);
	}
	
	public void setUser2TargetPermInBatch(String userid,TargetPermByUser perms) throws DataAccessException {
		setUserPermInBatch(userid,perms);

	}
	
	public void setUserPermInBatch(String userid,PermissionsByUser perms) throws DataAccessException {
		setUserPermInBatch(userid,perms.getTargetPermData());
	}
	
	/**
	 * Built on getUser. A missing user yields null rather than an exception, and any
	 * DataAccessException from getUser passes through unchanged.
	 */
	public String getUserPassword(String id) throws DataAccessException
	{
		User u = getUser(id);
		if (u == null)
			return null;
		return u.getPassword();
	}
	
}
