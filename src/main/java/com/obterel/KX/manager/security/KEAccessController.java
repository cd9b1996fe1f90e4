/*
 * Keeps each user's and each user group's stored target permissions in memory and computes each
 * user's effective ("active") target permissions, caching the result per user. Every setter writes
 * to the data accessor first and changes memory only if that write succeeds. It then clears the
 * valid flag of one user's cached entry, or of all entries when a group, target or target-group
 * change could affect many users. Active permissions are rebuilt lazily on the next read: the
 * user's own target permissions, extended with those of each user group the user belongs to, then
 * target-group permissions applied to every known target. Guava event-bus handlers drop or
 * invalidate entries when users, groups, targets or target groups change, and init must run before
 * any other call because it supplies the collaborators and fills the maps.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.db.AbstractDataAccessor;
import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.TGroupEvent;
import com.obterel.KX.manager.events.TargetEvent;
import com.obterel.KX.manager.events.UGroupEvent;
import com.obterel.KX.manager.events.UserEvent;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserManager;
import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class KEAccessController implements AccessController
{
	/**
	 * Stored permissions keyed by user id; load() replaces the whole map, and getOrCreateForUser
	 * adds entries on demand.
	 */
	private Map<String, PermissionsByUser> _userPermData = new HashMap<String, PermissionsByUser>();
    private Map<String, PermissionsByUser> _ugroupPermData = new HashMap<String, PermissionsByUser>();
    /**
     * Active-permission cache keyed by user id; each entry's valid flag is cleared by
     * invalidatePermissions and checked by getUserActivePermsInBatch, and entries leave the map
     * only when a user-removed event arrives.
     */
    private Map<String,PermissionsByUser> _userActivePermData = new HashMap<String, PermissionsByUser>(); //cache
    
    /**
     * Returns the live field itself, so changes made by a caller change this controller's state.
     */
    public Map<String, PermissionsByUser> getUserPermData() {
        return _userPermData;
    }

    public Map<String, PermissionsByUser> getUgroupPermData() {
        return _ugroupPermData;
    }
    
    public Map<String, PermissionsByUser> getUserActivePermData() {
        return _userActivePermData;
    }

    private AbstractDataAccessor _dataAccessor;
    private UserManager _um;
    private DeviceManager _dm;
    private EventManager _em;
    
    @Override
    public void init()
    {
        // The collaborators come from Global, so every other method depends on this having run
        // first.
        _dataAccessor = Global.getDataAccessor();
        Global.getEventManager().register(this);
        _um = Global.getUserManager();
        _dm = Global.getDeviceManager();
        _em = Global.getEventManager();
        _em.register(this);
        load();
    }

    /**
     * On DataAccessException both maps keep their previous contents; the active cache is not
     * touched here, so callers invalidate after reloading.
     */
    public void load()
    {
        try {
            _userPermData = _dataAccessor.getAllUserPermissions();
            _ugroupPermData = _dataAccessor.getAllUGroupPermissions();
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the getters, this inserts an empty entry so a single permission can be set for a user
     * with no stored data yet.
     */
    private PermissionsByUser getOrCreateForUser(String userid)
    {
        PermissionsByUser pu = _userPermData.get(userid);
        if(pu == null) {
            pu = new PermissionsByUser();
            _userPermData.put(userid, pu);
        }
        return pu;
    }
    private PermissionsByUser getOrCreateForUGroup(String ugroupid)
    {
        PermissionsByUser pu = _ugroupPermData.get(ugroupid);
        if(pu == null) {
            pu = new PermissionsByUser();
            _ugroupPermData.put(ugroupid, pu);
        }
        return pu;
    }
   
    /**
     * The store is written first; if that fails the method returns with memory and cache
     * unchanged, and because invalidation only flags the entry, the in-memory update that follows
     * is in place before any recompute.
     */
    @Override
    public void setUser2TargetPerm(String userid, String targetid, TargetPerm perm)
    {
        try {
            _dataAccessor.setUser2TargetPerm(userid, targetid, perm);
            invalidatePermissions(userid);
        } catch (DataAccessException e) {
           e.printStackTrace();
           return;
        }
        getOrCreateForUser(userid).setTargetPerm(targetid, perm);
    }

    /**
     * Returns null when the user has no stored entry; no default permission is substituted here,
     * unlike getTargetActivePerm.
     */
    @Override
    public TargetPerm getUser2TargetPerm(String userid, String targetid)
    {
        PermissionsByUser pu = _userPermData.get(userid);
        if(pu == null) {
            return null;
        }
        return pu.getTargetPerm(targetid);
    }

    /**
     * A group permission can affect any member, so every cached user is invalidated rather than
     * looking up members.
     */
    @Override
    public void setUGroup2TargetPerm(String ugroupid, String targetid, TargetPerm perm)
    {
        try {
            _dataAccessor.setUGroup2TargetPerm(ugroupid, targetid, perm);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }
        getOrCreateForUGroup(ugroupid).setTargetPerm(targetid, perm);
        invalidatePermissions(null);
    }

    @Override
    public TargetPerm getUGroup2TargetPerm(String ugroupid, String targetid)
    {
        PermissionsByUser pu = _ugroupPermData.get(ugroupid);
        if(pu == null) {
            return null;
        }
        return pu.getTargetPerm(targetid);
    }

    @Override
    public void setUser2TGroupPerm(String userid, String tgroupid, TargetPerm perm)
    {
        try {
            _dataAccessor.setUser2TGroupPerm(userid, tgroupid, perm);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }
        getOrCreateForUser(userid).setTGroupPerm(tgroupid, perm);
        invalidatePermissions(userid);
    }

    @Override
    public TargetPerm getUser2TGroupPerm(String userid, String tgroupid)
    {
        PermissionsByUser pu = _userPermData.get(userid);
        if(pu == null) {
            return null;
        }
        return pu.getTGroupPerm(tgroupid);
    }

    @Override
    public void setUGroup2TGroupPerm(String ugroupid, String tgroupid, TargetPerm perm)
    {
        try {
            _dataAccessor.setUGroup2TGroupPerm(ugroupid, tgroupid, perm);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }
        getOrCreateForUGroup(ugroupid).setTGroupPerm(tgroupid, perm);
        invalidatePermissions(null);
    }

    @Override
    public TargetPerm getUGroup2TGroupPerm(String ugroupid, String tgroupid)
    {
        PermissionsByUser pu = _ugroupPermData.get(ugroupid);
        if(pu == null) {
            return null;
        }
        return pu.getTGroupPerm(tgroupid);
    }

    /**
     * Falls back to a new TargetPerm built from the configured default permission when there is no
     * active data or no entry for this target.
     */
    @Override
    public TargetPerm getTargetActivePerm(String userId, String targetid)
    {
        TargetPerm result = null;
        TargetPermByUser tperm = getUser2TargetActivePermsInBatch(userId);
        if(tperm != null) {
            result = tperm.getTargetPerm(targetid);
        }
        if(result == null){
            return new TargetPerm(Global.getSysConfiguration().getDefaultPerm());
        }
        return result;
    }

    /**
     * A missing cache entry is created already marked invalid, so the first read always computes
     * it; later reads reuse it until invalidatePermissions clears the flag.
     */
    @Override
    public PermissionsByUser getUserActivePermsInBatch(String userId)
    {
        PermissionsByUser activePerm = _userActivePermData.get(userId);
        if(activePerm == null) {
            activePerm = new PermissionsByUser();
            activePerm.setValid(false);
            _userActivePermData.put(userId, activePerm);
        }
        if(!activePerm.isValid()){
            TargetPermByUser tperm = this.calculateActivePerms(userId);
            activePerm.setTargetPermData(tperm);
            activePerm.setValid(true);
            if(tperm == null){
                return null;
            }
        }
        return activePerm;
    }

    @Override
    public TargetPermByUser getUser2TargetActivePermsInBatch(String userId)
    {
        PermissionsByUser allPerm = getUserActivePermsInBatch(userId);
        if(allPerm == null) {
            return null;
        }else{
            return allPerm.getTargetPermData();
        }
    }

    /**
     * Builds in three steps whose order matters: user-level target permissions, then extension
     * with each group's permissions, then target-group permissions applied per target.
     */
    public TargetPermByUser calculateActivePerms(String userId)
    {
        TargetPermByUser u2t = getUser2TargetPermInBatch(userId);

        TargetPermByUser result = new TargetPermByUser(u2t);

        String[] ugroupIds = _um.getBelongedUGroupIds(userId);
        if(ugroupIds != null && ugroupIds.length != 0){
            // Sized for every group; groups without stored permissions are skipped and the
            // array is cut to the groups found.
            TargetPermByUser[] args = new TargetPermByUser[ugroupIds.length];
            {
                int i = 0;
                for(String gid : ugroupIds){
                    TargetPermByUser tpu = getUGroup2TargetPermInBatch(gid);
                    if(tpu != null){
                        args[i++] = tpu;
                    }
                }
                // Cuts the array to the groups found; for groups g1, g2, g3 where only g1 and g3
                // have stored data, i ends at 2 and args becomes [g1, g3], so extend sees no
                // trailing nulls.
                args = Arrays.copyOf(args, i);
            }
            result.extend(args);
        }

        // Target-group permissions are applied last, once for each target the device manager
        // lists; a null list skips this step.
        Target[] tlist = _dm.getTargets();
        if(tlist != null){
            for(Target t : tlist){
                result.applyTGroupPerms2Target(t);
            }
        }
        return result;
    }

    @Override
    public void removeUserPerm(String userid)
    {
        try {
            _dataAccessor.removeUserPerm(userid);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }
        _userPermData.remove(userid);
        invalidatePermissions(userid);
    }

    @Override
    public void removeUGroupPerm(String ugroupid)
    {
        try {
            _dataAccessor.removeUGroupPerm(ugroupid);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }
        _ugroupPermData.remove(ugroupid);        
        invalidatePermissions(null);
    }

    @Override
    public void removeTargetPerm(String targetid)
    {
        try {
            _dataAccessor.removeTargetPerm(targetid);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }
        load();
        invalidatePermissions(null);
    }

    @Override
    public void removeTGroupPerm(String tgroupid)
    {
        try {
            _dataAccessor.removeTGroupPerm(tgroupid);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }
        load();        
        invalidatePermissions(null);
    }

    @Override
    public void setUserPermInBatch(String userid, PermissionsByUser userPerms)
    {
        TargetPermByUser perms = userPerms.getTargetPermData();
        try {
            _dataAccessor.setUser2TargetPermInBatch(userid, perms);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }

        PermissionsByUser pu = _userPermData.get(userid);
        if(pu == null) {
            pu = new PermissionsByUser(perms);
            _userPermData.put(userid, pu);
        }else{
            pu.setTargetPermData(perms);
        }
        invalidatePermissions(userid);
     }

    @Override
    public void setUGroupPermInBatch(String ugroupid, PermissionsByUser userPerms)
    {
        TargetPermByUser perms = userPerms.getTargetPermData();
        try {
            _dataAccessor.setUGroup2TargetPermInBatch(ugroupid, perms);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return;
        }
        PermissionsByUser pg = _ugroupPermData.get(ugroupid);
        if(pg == null) {
            _ugroupPermData.put(ugroupid, userPerms);
        }else{
            pg.setTargetPermData(perms);
        }
        invalidatePermissions(null);
    }

    @Override
    public PermissionsByUser getUserPermInBatch(String userid)
    {
        return _userPermData.get(userid);
    }

    @Override
    public TargetPermByUser getUser2TargetPermInBatch(String userid)
    {
        PermissionsByUser pu = _userPermData.get(userid);
        if(pu == null) {
            return null;
        }
        return pu.getTargetPermData();
    }

    @Override
    public PermissionsByUser getUGroupPermInBatch(String ugroupid)
    {
        return _ugroupPermData.get(ugroupid);
    }

    @Override
    public TargetPermByUser getUGroup2TargetPermInBatch(String ugroupid)
    {
        PermissionsByUser pu = _ugroupPermData.get(ugroupid);
        if(pu == null) {
            return null;
        }
        return pu.getTargetPermData();        
    }

    @Override
    public void setTargetPermInBatch(String targetid, TargetPermByDev perms)
            throws DataAccessException
    {
        _dataAccessor.setTargetPermInBatch(targetid, perms);
        load();
        invalidatePermissions(null);
    }

    @Override
    public TargetPermByDev getTargetPermInBatch(String targetid)
            throws DataAccessException
    {
        return _dataAccessor.getTargetPermInBatch(targetid);
    }

    @Override
    public void setTGroupPermInBatch(String tgroupid, TargetPermByDev perms)
            throws DataAccessException
    {
        _dataAccessor.setTGroupPermInBatch(tgroupid, perms);
        load();
        invalidatePermissions(null);
    }
    
    @Override
    public TargetPermByDev getTGroupPermInBatch(String tgroupid)
            throws DataAccessException
    {
        return _dataAccessor.getTGroupPermInBatch(tgroupid);
    }

    @Override
    public RXPermByUser getRXActivePermInBatch(String userid, String rxid)
    {
        PermissionsByUser pu = _userPermData.get(userid);
        if (pu == null) {
            return null;
        }
        return pu.getRxPermData();	
    }

    @Override
    public ManagerPerm getManagerPerm(String userid) {
        PermissionsByUser pu = _userPermData.get(userid);
        if (pu == null) {
            return null;
        }
        return pu.getManagerPermData();
    }

    /**
     * A null id invalidates every cached user; otherwise only that user's entry, and a user
     * without an entry needs nothing since the first read computes it anyway.
     */
    private void invalidatePermissions(String userId)
    {
        if(userId != null) {
            PermissionsByUser allPerm = _userActivePermData.get(userId);
            if(allPerm != null){
                allPerm.setValid(false);
            }
        }else{
            for(PermissionsByUser v : _userActivePermData.values()){
                v.setValid(false);
            }
        }
    }
    /**
     * Called by the event bus this controller registered with in init; events without a user are
     * ignored.
     */
    @Subscribe
    public void onUserEvent(UserEvent ue)
    {
    	if(ue.getUser() == null) {
    		return ;
    	}
    	final String userId = ue.getUser().getId();

    	switch(ue.getEventType()){
    	// Removal drops the user's stored and cached permissions from memory only; the data
    	// accessor is not called.
    	case KEEvent.ET_USER_REMOVED:
    		if(ue.getUser() != null){
    			_userPermData.remove(userId);
    			_userActivePermData.remove(userId);
    		}
    		break;
    	// Group membership and permission changes alter only this user's active result, so only
    	// that entry is invalidated.
    	case KEEvent.ET_USER_GROUPS_CHANGED:
    	case KEEvent.ET_USER_PERMISSIONS_CHANGED:
    		invalidatePermissions(userId);
    		break;
        default:
            break;
    	}
    }

    /**
     * Events without a group are ignored; every change handled here can affect any member, so all
     * cached users are invalidated.
     */
    @Subscribe
    public void onUGroupEvent(UGroupEvent uge)
    {
    	if(uge.getUGroup() == null) {
    		return;
    	}
    	String ugroupId = uge.getUGroup().getId();
    	switch(uge.getEventType()){
    	// The group's stored permissions are dropped from memory only; the data accessor is not
    	// called.
    	case KEEvent.ET_UGROUP_REMOVED:
    		_ugroupPermData.remove(ugroupId);
    		invalidatePermissions(null);
    		break;
    	case KEEvent.ET_UGROUP_MEMBERS_CHANGED:
    	case KEEvent.ET_UGROUP_PERMISSIONS_CHANGED:
    		invalidatePermissions(null);
    		break;
        default:
            break;
    	}
    }

    /**
     * Events without a target are ignored; the removal case clears that target from the user and
     * user-group maps so a later recompute no longer sees it.
     */
    @Subscribe
    public void onTargetEvent(TargetEvent te)
    {
    	Target target = te.getTarget();
    	if(target == null) {
    		return ;
    	}
    	String targetId = target.getId();
    	switch(te.getEventType()){
    	case KEEvent.ET_TARGET_REMOVED:
    		for(PermissionsByUser pu : _userPermData.values()) {
    			pu.setTargetPerm(targetId, null);
    		}
    		for(PermissionsByUser pu : _ugroupPermData.values()) {
    			pu.setTargetPerm(targetId, null);
    		}
    		for(PermissionsByUser pu : _userActivePermData.values()) {
    			pu.setTGroupPerm(targetId, null);
    		}
    		invalidatePermissions(null);
    		break;
    	case KEEvent.ET_TARGET_GROUPS_CHANGED:
    	case KEEvent.ET_TARGET_PERMISSIONS_CHANGED:
    		invalidatePermissions(null);
    		break;
        default:
            break;
    	}
    }

    /**
     * Events without a target group are ignored; removal clears that group's entry from user,
     * user-group and cached maps, then invalidates everyone.
     */
    @Subscribe
    public void onTGroupEvent(TGroupEvent tge){
    	if(tge.getTGroup() == null) {
    		return ;
    	}
    	String tgId = tge.getTGroup().getId();

    	switch(tge.getEventType()){
    	case KEEvent.ET_TGROUP_REMOVED:
    		for(PermissionsByUser pu : _userPermData.values()) {
    			pu.setTGroupPerm(tgId, null);
    		}
    		for(PermissionsByUser pu : _ugroupPermData.values()) {
    			pu.setTGroupPerm(tgId, null);
    		}
    		for(PermissionsByUser pu : _userActivePermData.values()) {
    			pu.setTGroupPerm(tgId, null);
    		}
    		invalidatePermissions(null);
    		break;
    	case KEEvent.ET_TGROUP_PERMISSIONS_CHANGED:
    		invalidatePermissions(null);
    		break;
        default:
            break;
    	}    	
    }
    
    @Override
    public TargetPerm getPresetActivePerm(String userid, String presetid) {
    	User u = _um._getUser(userid);
		return ((u != null && u.isAdmin()) ? TargetPerm.PERM_FULLACCESS : null);
    }
}
