/*
 * Caches every user and user group in memory, mirrors each change to the database, and keeps a map
 * from user id to group ids that is rebuilt from the database. Create, modify and remove calls
 * validate the input, hash passwords with Jetty's MD5 credential, and update the caches, whose
 * nested collections do the database writes and tell the login service; then they post events.
 * init must run after Global supplies its services, because it loads the caches. As a session
 * attribute listener it also completes logins: it binds the user to the session, sets the timeout,
 * and invalidates non-OSD sessions of users who are not admins.
 */
package com.obterel.KX.manager.users;

import com.obterel.KX.manager.db.AbstractDataAccessor;
import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.devices.EntityCollection;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.LoginEvent;
import com.obterel.KX.manager.events.SessionEvent;
import com.obterel.KX.manager.events.UGroupEvent;
import com.obterel.KX.manager.events.UserEvent;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.GlobalPolicy;
import com.obterel.KX.manager.security.AccessController;
import com.obterel.KX.manager.security.LocalLoginService;
import com.obterel.KX.manager.security.PermissionsByUser;
import com.obterel.KX.manager.serviceInterface.Properties;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.session.LoginSession;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.eclipse.jetty.security.authentication.SessionAuthentication;
import org.eclipse.jetty.util.security.Credential;

/**
 * Provides access to the cached User and UGroup collections and keeps them
 * in sync with the database. */ 
public class UserManager implements HttpSessionAttributeListener
{
	protected AbstractDataAccessor _dataAccessor;
	private AccessController _ac;
	private EventManager _em;
	private LocalLoginService _ls;
	private KESessionManager _sm;
	/**
	 * Write-through cache: add, modify and remove on it call the dbAdd, dbUpdate and dbRemove
	 * overrides below.
	 */
	private final UserCollection _cachedUsersInDB = new UserCollection();   // tracks all users in database
	private final UGroupCollection _cachedUGroupsInDB = new UGroupCollection();
	/**
	 * Users for whom the accessor returns null get no entry, so getBelongedUGroupIds returns null
	 * for them rather than an empty array.
	 */
	private final ConcurrentMap<String, String[]> _user2GroupMap = new ConcurrentHashMap<String, String[]>();
	
	/**
	 * These return the fields themselves, so callers see and can change the live caches.
	 */
	public UserCollection getCachedUsersInDB() { return _cachedUsersInDB; }
	public UGroupCollection getCachedUGroupsInDB() { return _cachedUGroupsInDB; }
	public ConcurrentMap<String, String[]> getUser2GroupMap() { return _user2GroupMap; }
	
	public void init()
	{
		// These services must be assigned before load(), because loadUser2GroupMap reads
		// _dataAccessor directly.
		_dataAccessor = Global.getDataAccessor();
		_ac = Global.getAccessController();
		_em = Global.getEventManager();
		_sm = Global.getSessionManager();
		load();
	}
	
	/**
	 * The login service is optional; while it is unset, the two notify methods do nothing.
	 */
	public void setLoginService(LocalLoginService ls) { _ls = ls; }
	public void notifyLoginServiceUserUpdated(User u)
	{
		if (_ls != null)
			_ls.onUserUpdated(u);
	}
	
	public void notifyLoginServiceUserRemoved(User u)
	{
		if (_ls != null)
			_ls.onUserRemoved(u);
	}
	
	/*
	 * Reloads all users, user groups and the user-to-group map */
	private void load()
	{
		try {
			// Users load first because loadUser2GroupMap iterates the cached users. A failure here
			// skips the remaining loads and is only printed, so the later caches stay empty.
			_cachedUsersInDB.load();
			_cachedUGroupsInDB.load();		// Load UGroups and reload user2group
			loadUser2GroupMap();
		}
		catch (DataAccessException e) { e.printStackTrace(); }
	}
	
	private void loadUser2GroupMap()
	{
		// Rebuilds from scratch. A lookup failure for one user drops only that user's entry and
		// the loop goes on.
		_user2GroupMap.clear();
		for (User u : _cachedUsersInDB.values())
		{
			String userid = u.getId();
			String[] ugroupIds;
			try { 
				ugroupIds = _dataAccessor.getBelongedUGroupIds(userid);
				if (ugroupIds != null)
					_user2GroupMap.put(userid, ugroupIds);
			} catch (DataAccessException e) { e.printStackTrace(); }
		}
	}
	
	/*
	 * Returns a default administrator */
	public static User newDefaultUser()
	{
		// Its name matches the one deleteUser refuses to remove.
		return new User("administrator", Credential.MD5.digest("password"), Roles.ADMIN);
	}
	
	/**
	 * Same validation and hashing as the create path, but it posts no event. It also stores the
	 * given preferences under the new id, and skips that step if the cache add returns null.
	 */
	public User addUserWithoutLog(User u, UserPreferences pref) throws UserException
	{
		int validateResult = u.validate();
		if (validateResult != 0) throw new UserException(EC.USER_VALIDATION_FAILED, validateResult);
		
		try {
			// MD5.digest yields a scheme-prefixed string, which Credential.getCredential in
			// _checkUser parses back.
			if (u.getPassword() != null)
				u.setPassword(Credential.MD5.digest(u.getPassword()));
			u = _cachedUsersInDB.add(u);    // User field will change
			if (u != null) {
				String uid = u.getId();
				_dataAccessor.setUserPreferences(uid, pref);
			}
			return u;
		} catch (DataAccessException e) { throw new UserException(e.getErrorCode(), "Create user failed:" + e.getMessage()); }
	}
	
	/**
	 * Shared by add and modify. Validation failure throws before anything is hashed or stored;
	 * toCreate chooses between the add and modify cache paths and their events.
	 */
	private User _saveUser(String sessionId, User u, boolean toCreate) throws UserException
	{
		int validateResult = u.validate();
		if (validateResult != 0) throw new UserException(EC.USER_VALIDATION_FAILED, validateResult);
		
		try {
			if (u.getPassword() != null)
				u.setPassword(Credential.MD5.digest(u.getPassword()));
			if (toCreate) {
				u = _cachedUsersInDB.add(u);    // User field will change
				_em.post(new UserEvent(KEEvent.ET_USER_ADDED, u), sessionId);
			}
			else {
				User oldUser = _cachedUsersInDB.get(u.getId());

				if (oldUser == null) throw new UserException(EC.USER_NOT_EXIST);
				// A modify without a password keeps the stored digest. It is copied after the
				// hashing step, so the old digest is not hashed a second time.
				if (u.getPassword() == null)
					u.setPassword(oldUser.getPassword());

				u = _cachedUsersInDB.modify(u);
				_em.post(new UserEvent(KEEvent.ET_USER_MODIFIED, u), sessionId);
			}
			return u;
		} catch (DataAccessException e) { throw new UserException(e.getErrorCode(), "Save data failed:" + e.getMessage()); }
	}
	
	public User add(String sessionId, User u) throws UserException { return _saveUser(sessionId, u, true); }
	
	/**
	 * Creates a remote user and assigns its groups by name
	 */
	public User createRemoteUser(String username, int authType, String[] groups) throws UserException
	{
		// The password is an empty string, not null, so _saveUser still hashes it. A null session
		// id is passed through to the posted event.
		User u = new User(null, username, "", "", Roles.USER, authType, false); 
		User result = _saveUser(null, u, true);
		setUserGroupsByName(result.getId(), groups);
		
		return result;
	}
	
	public void setUserGroupsByName(String userId, String [] groupNames){
		// Null or empty input clears the user's membership by storing an empty array.
		if(groupNames == null || groupNames.length == 0){
			_setUserGroups(userId, new String[0]);
			return;
		}
		String[] groupIds = new String[groupNames.length]; 
		int i =0;
		// Unknown names are skipped. For example, ["a","missing","b"] fills two of three slots, so
		// i=2 and copyOf keeps the ids of "a" and "b".
		for(int j = 0; j < groupNames.length; j++){
			String s = groupNames[j];
			UGroup g = this.getUGroupByName(s);
			if(g != null)
				groupIds[i++]=g.getId();
		}
		String[] compressed =Arrays.copyOf(groupIds, i); 
		// If no name resolves, the existing membership is left untouched, unlike empty input,
		// which clears it.
		if(compressed.length > 0) this._setUserGroups(userId, compressed);
	}
	
	public User modify(String sessionId, User u) throws UserException { return _saveUser(sessionId, u, false); }
	
	public User[] getAllUsers(String sessionId) { return _cachedUsersInDB.getAll(); }
	
	public UGroup[] getUGroups(String sessionId) {
		return _cachedUGroupsInDB.getAll();
	}
	
	public UGroup getUGroup(String sessionId, String id) { return _cachedUGroupsInDB.get(id); }
	
	/**
	 * Linear scan over the cached groups; returns the first exact name match, or null.
	 */
	public UGroup getUGroupByName(String name) { 
		for(UGroup g : _cachedUGroupsInDB.values()){
			if(g.getName().equals(name)){
					return g; 
			}
		}
		return null;
	}
	
	public FatUGroup getFatUGroup(String sessionId, String ugroupId) throws UserException
	{
		FatUGroup fg = new FatUGroup();
		fg.ugroup = _cachedUGroupsInDB.get(ugroupId);
		if (fg.ugroup == null) throw new UserException(EC.GROUP_NOT_EXIST);
		// Only the permission lookup goes through the access controller; the group itself comes
		// from the cache.
		fg.perm = _ac.getUGroupPermInBatch(ugroupId);       // like getUserPermInBatch
		return fg;
	}
	
	public User _getUser(String id) { return _cachedUsersInDB.get(id); }
	
	public User getUser(String sessionId, String id) { return _getUser(id); }
	
	public String[] getBelongedUGroupIds(String userId) {return _user2GroupMap.get(userId);}
	
	/**
	 * The option flags decide which parts get filled. A user with no map entry gets an empty group
	 * array instead of null.
	 */
	public FatUser _getFatUser(String userId, int option) throws UserException, DataAccessException
	{
		FatUser fu = new FatUser(option);
		fu.user = _getUser(userId);
		if (fu.user == null) throw new UserException(EC.USER_NOT_EXIST);
		if (fu.hasUGroup()) {
			fu.ugroupIds = getBelongedUGroupIds(userId);
			if (fu.ugroupIds == null) fu.ugroupIds = new String[0];
		}
		if (fu.hasPerm())
			fu.perm = _ac.getUserPermInBatch(userId);
		if (fu.hasActivePerm())
			fu.activePerm = _ac.getUserActivePermsInBatch(userId);
		return fu;
	}
	
	public FatUser getFatUser(String sessionId, String userId, int option) throws UserException, DataAccessException
	{ 
		FatUser fu = _getFatUser(userId, option);
		return fu;
	}
	
	public User getUserByName(String username)
	{
		for(User u : _cachedUsersInDB.values())
		{
			if(u.getName().equals(username))
				return u;
		}
		return null;
	}
	
	/**
	 * A null user returns null without any password check. If the cached user holds no password,
	 * the stored one is fetched from the database.
	 */
	private User _checkUser(User u, String password) throws UserException 
	{
		try {
			if (u != null)
			{
				String pass = u.getPassword();
				if (pass == null)
					pass = _dataAccessor.getUserPassword(u.getId());
				Credential credential = Credential.getCredential(pass);
				if (!credential.check(password))
					throw new UserException(EC.PASSWORD_NOT_MATCH);
			}
			return u;
		} catch (DataAccessException e) { throw new UserException(e.getErrorCode(), "Get user failed" + e.getMessage()); }
	}
	
	/**
	 * An unknown username yields null rather than an exception, so callers must check the result.
	 */
	public User checkUser(String username, String password) throws UserException { return _checkUser(getUserByName(username), password); }
	
	public User checkUserById(String userid, String password) throws UserException {
		User u = _cachedUsersInDB.get(userid);
		if(u == null) return null;
		return _checkUser(u, password);
	}
	
	public EC setPassword(String sessionId, String userid, String newPassword) throws UserException
	{
		// No old-password check. The plain password is set on the cached user and hashed when
		// modify runs _saveUser.
		if (User.validatePassword(newPassword) == User.PASSWORD_ERROR) throw new UserException(EC.USER_VALIDATION_FAILED, User.PASSWORD_ERROR);
		User u = _getUser(userid);
		if (u == null) throw new UserException(EC.USER_NOT_EXIST);
		u.setPassword(newPassword);
		modify(sessionId, u);
		return EC.SUCCESS;
	}
	
	private void _changePassword(String sessionId, String userid, String oldPassword, String newPassword) throws UserException
	{
		if (User.validatePassword(newPassword) == User.PASSWORD_ERROR) throw new UserException(EC.USER_VALIDATION_FAILED, User.PASSWORD_ERROR);
		// Reusing the old password is rejected with the same code as a wrong old password.
		if (oldPassword.equals(newPassword)) throw new UserException(EC.PASSWORD_NOT_MATCH);    // newPassword cannot be same as oldPassword
		// A wrong old password throws PASSWORD_NOT_MATCH from _checkUser; an unknown id returns
		// null here.
		User u = checkUserById(userid, oldPassword);       //authenticate oldPassword
		if (u == null) throw new UserException(EC.USER_NOT_EXIST);
		u.setPassword(newPassword);
		modify(sessionId, u);
	}
	
	public void changeUserPassword(String sessionId, String userid, String oldPassword, String newPassword) throws UserException, DataAccessException
	{
		// "self" is resolved to the caller's id through its login session.
		if (userid.equals("self")) {
			userid = getSelfUserId(sessionId);
		}
		_changePassword(sessionId, userid, oldPassword, newPassword);
	}
	
	public User deleteUser(String sessionId, String userid) throws UserException
	{
		try {
			User u = _cachedUsersInDB.get(userid);    //get original user
			if(u == null) throw new UserException(EC.USER_NOT_EXIST);   // user does not exist
			// The reserved check comes before any removal, so the reserved user stays in both the
			// cache and the database.
			if(u.getName().equals("administrator"))
				throw new UserException(EC.ADMINISTRATOR_RESERVED, "User 'administrator' cannot be removed.");
			u = _cachedUsersInDB.remove(userid);		// User u now represents deleted user
			_em.post(new UserEvent(KEEvent.ET_USER_REMOVED, u), sessionId);
			return u;
		} catch (DataAccessException e) { throw new UserException(e.getErrorCode(), "Delete user failed. " + e.getMessage()); }
	}
	
	/**
	 * Same scan as getUserByName, but it returns only the id.
	 */
	public String lookupUserId(String username)
	{
		for(User u : _cachedUsersInDB.values())
		{
			if(u.getName().equals(username))
				return u.getId();
		}
		
		return null;
	}
	
	public EC setUserPermissions(String sessionId, String id, PermissionsByUser perm)
	{
		_ac.setUserPermInBatch(id, perm);
		return EC.SUCCESS;
	}
	
	public EC setUGroupPermissions(String sessionId, String id, PermissionsByUser perm)
	{
		_ac.setUGroupPermInBatch(id, perm);
		return EC.SUCCESS;
	}
	
	public User getSelfUser(String sessionId) throws DataAccessException
	{
		User u  = _sm.getLoginUser(sessionId);
		if (u == null) throw new DataAccessException(EC.SESSION_INVALID);
		return u;
	}
	
	public String getSelfUserId(String sessionId) throws DataAccessException
	{
		// Unlike getSelfUser, this reads the session object, and throws when the session or its
		// login user is missing.
		LoginSession session = (LoginSession)_sm.getSession(sessionId);
		User u;
		if (session != null && (u = session.getLoginUser()) != null) return u.getId();
	    throw new DataAccessException(EC.SESSION_INVALID);
	}
	
	public UserPreferences getUserPreferences(String sessionId, String userid) throws DataAccessException
	{
		if (userid.equals("self")) {
			userid = getSelfUserId(sessionId);
		}
		return _getUserPreferences(userid);
	}
	
	private UserPreferences _getUserPreferences(String userid) throws DataAccessException
	{
		UserPreferences up = _dataAccessor.getUserPreferences(userid);
		// Users with nothing stored get the policy defaults, so this never returns null from the
		// accessor path.
		if (up == null)
			up = GlobalPolicy.getDefaultUserPreferences(userid);
		return up;
	}
	
	/**
	 * Users may change only their own preferences. "self" and their own id are accepted; any other
	 * id throws. Null preferences reset to the defaults.
	 */
	public UserPreferences setUserPreferences(String sessionId, String userid, Properties preferences) throws DataAccessException
	{
		User u = getSelfUser(sessionId);
		if (u == null) throw new DataAccessException(EC.SESSION_INVALID);
		
		if (userid.equals("self")) {
			userid = u.getId();
		} else if (!userid.equals(u.getId())) {
			throw new DataAccessException(EC.CANNOT_CHANGE_OTHER_PREFERENCES);
		}
		
		UserPreferences userPref = _getUserPreferences(userid);
		// Read before the merge, because concatNewValues changes userPref in place.
		int oldSessionTimeout = userPref.getLogoutTimeout();
		if (preferences != null)
			userPref.concatNewValues(preferences);
		else 
			userPref = GlobalPolicy.getDefaultUserPreferences(userid);
		_dataAccessor.setUserPreferences(userid, userPref);
		// The new timeout is applied only to the calling session. For example, changing 30 to 60
		// sets an inactive interval of 3600 seconds.
		if (oldSessionTimeout != userPref.getLogoutTimeout())
			updateSessionTimeout(sessionId, userPref.getLogoutTimeout());
		_em.log(new UserEvent(KEEvent.ET_USER_PREFERENCES_CHANGED, u), sessionId);
		return userPref;
	}
	
	public UserPreferences setDefaultUserPreferences(String sessionId, String userid) throws DataAccessException
	{
		return setUserPreferences(sessionId, userid, null);
	}
	
	public EC setUserProperties(String sessionId, String userid, Properties properties) { return null; }
	
	public EC setUserGroups(String sessionId, String id, String[] ugroupIds) {
		return _setUserGroups(id, ugroupIds);
	}
	
	/**
	 * The database is written first. On failure the error code is returned and the map and member
	 * lists are left as they were. On success every group's member list is reloaded.
	 */
	private EC _setUserGroups(String id, String[] ugroupIds)
	{
		try {
			_dataAccessor.setBelongedUGroupIds(id, ugroupIds);
			_user2GroupMap.put(id, ugroupIds);
			_cachedUGroupsInDB.refreshUGroupMembers();	// member lists of all groups are refreshed
			return EC.SUCCESS;
		} catch (DataAccessException e) { e.printStackTrace(); return e.getErrorCode(); }
	}
	
	private UGroup _saveUGroup(String sessionId, UGroup g, boolean toCreate) throws UserException
	{
		int validateResult = g.validate();
		if (validateResult != 0)
			throw new UserException(EC.USER_VALIDATION_FAILED, validateResult);
		
		try {
			if (toCreate) {
				g = _cachedUGroupsInDB.add(g);	// UGroup Collection
				_em.post(new UGroupEvent(KEEvent.ET_UGROUP_ADDED, g), sessionId);
			} else {
				g = _cachedUGroupsInDB.modify(g);
				_em.post(new UGroupEvent(KEEvent.ET_UGROUP_MODIFIED, g), sessionId);
			}
			// Any group change can alter memberships, so the whole user-to-group map is reloaded
			// from the database.
			loadUser2GroupMap();   // rebuild user2GroupMap after the group change
			return g;
		} catch (DataAccessException e) { throw new UserException(e.getErrorCode(), "Save data failed:" + e.getMessage()); }
	}
	
	public UGroup addUGroup(String sessionId, UGroup ugroup) throws UserException { return _saveUGroup(sessionId, ugroup, true); }
	
	public UGroup modifyUGroup(String sessionId, UGroup ugroup) throws UserException { return _saveUGroup(sessionId, ugroup, false); }
	
	public String[] getUGroupMembers(String sessionId, String ugroupId) { return _getUGroupMembers(ugroupId); }
	
	/**
	 * Returns null on a data-access failure instead of throwing.
	 */
	private String[] _getUGroupMembers(String ugroupId)
	{
		try {
			return _dataAccessor.getUGroupMembers(ugroupId);
		} catch (DataAccessException e) { e.printStackTrace(); return null; }
	}
	
	public UGroup removeUGroup(String sessionId, String ugroupId) throws UserException
	{
		try {
			// Any data-access failure during removal is reported as GROUP_NOT_EXIST.
			UGroup g = _cachedUGroupsInDB.remove(ugroupId);	// ugroup Collection
			loadUser2GroupMap();  //remove group-> update user2GroupMap
			_em.post(new UGroupEvent(KEEvent.ET_UGROUP_REMOVED, g), sessionId);
			return g;
		} catch (DataAccessException e) { throw new UserException(EC.GROUP_NOT_EXIST); }
	}
	
	///////////////////////////////////////////
	public class UserCollection extends EntityCollection<User>
	{
		/**
		 * Passes the policy's user limit to the base collection.
		 */
		public UserCollection() { super(User.class, GlobalPolicy.getLimit().userLimit); }
		
		@Override
		public User[] dbGetAll() throws DataAccessException
		{
			User[] users = _dataAccessor.getUsers();
			return users;
		}
		
		@Override
		public User dbAdd(User u) throws DataAccessException
		{
			u = _dataAccessor.add(u);
			notifyLoginServiceUserUpdated(u);
			return u;
		}
		
		@Override
		public User dbUpdate(User u) throws DataAccessException
		{
			u = _dataAccessor.modify(u);
			notifyLoginServiceUserUpdated(u);
			return u;
		}
		
		@Override
		public int dbRemove(String id) throws DataAccessException
		{
			// The login service is told only when the count is non-negative and the user is still
			// present in this cache.
			int deletedNum = _dataAccessor.removeUser(id);
			if (deletedNum >= 0) {
				User u = _cachedUsersInDB.get(id);
				if (u != null)
					notifyLoginServiceUserRemoved(u);
			}
			return deletedNum;
		}
	}
	
	public class UGroupCollection extends EntityCollection<UGroup>
	{
		public UGroupCollection() { super(UGroup.class, GlobalPolicy.getLimit().ugroupLimit); }
		
		@Override
		public UGroup[] dbGetAll() throws DataAccessException
		{
			UGroup[] ugroups = _dataAccessor.getUGroups();
			return ugroups;
		}
		
		@Override
		public UGroup dbAdd(UGroup g) throws DataAccessException
		{
			g = _dataAccessor.add(g);
			return g;
		}
		
		@Override
		public UGroup dbUpdate(UGroup g) throws DataAccessException
		{
			g = _dataAccessor.modify(g);
			return g;
		}
		
		@Override
		public int dbRemove(String id) throws DataAccessException { return _dataAccessor.removeUGroup(id); }
		
		/**
		 * A failure for one group is printed and the loop moves on to the next group.
		 */
		public void refreshUGroupMembers()
		{
			for(UGroup g:values())
				try {
					g.setMembers(_dataAccessor.getUGroupMembers(g.getId()));
				} catch (DataAccessException e) { e.printStackTrace(); }
		}
	}
	
	/*
	 * 
	 * All kinds of utilities are appended here */
	public void updateSessionTimeout(String sessionId, int timeout)
	{
		LoginSession session = (LoginSession)_sm.getSession(sessionId);
		if(session != null && session.isValid())
		{
			// OSD sessions keep their own interval, set at login.
			if(session.getConnectionMethod().equals("OSD")){
				return;
			}
			User u = session.getLoginUser();
			// The preference is in minutes and the servlet interval in seconds, so 30 becomes
			// 1800.
			session.setMaxInactiveInterval(timeout * 60);
			_em.log(new UserEvent(KEEvent.ET_USER_SESSIONTIMEOUT_CHANGED, u), sessionId, u.getName(), timeout);
		}
	}

	/**
	 * Runs only when Jetty stores its authenticated attribute. It finds the cached user by
	 * principal name and configures the session. Any exception is swallowed, so login itself is
	 * never failed here.
	 */
	private void attributeAddedOrReplaced(HttpSessionBindingEvent event)
	{
		if (event.getName().equals(SessionAuthentication.__J_AUTHENTICATED))
		{
				LoginSession session = (LoginSession)event.getSession();
				if (session == null || !session.isValid()) return;   // finished authentication
				SessionAuthentication auth = session.getAuth();
				if(auth == null)return ;
			try {
				String username = auth.getUserIdentity().getUserPrincipal().getName();  // Loading the whole user needs an extra query
				if (username == null) return;
				User u = getUserByName(username);
				if (u != null)
				{
					// Resets the login user only when the session's id differs from the cached
					// user's id.
					if (!session.getUserId().equals(u.getId())) // must check, otherwise it may result in uncessary setLoginUser!
						session.setLoginUser(u);    // extra query
					if (session.getConnectionMethod().equals("OSD")){
						// OSD sessions get an interval of 0 and skip both the admin check and the
						// preference timeout.
						session.setMaxInactiveInterval(0);
					}
					else {  // not in OSD session
						if (!u.isAdmin()){
							// A non-admin on a non-OSD connection has the session invalidated on a
							// new Timer after 500 ms, is logged as unauthorized, and gets no
							// session-created event.
							new Timer().schedule( 
								new TimerTask() {
									@Override
									public void run() {
										synchronized(this){
										if(session != null)
											session.invalidate();
										}
									}
								}, 
								500 //sub-user not allow full access
							);
							_em.log(new LoginEvent(KEEvent.ET_OPER_LOGIN_UNAUTHORIZED, u.getName()));
							return;
						}
						UserPreferences up = _getUserPreferences(u.getId());
						if (up == null) return;
						int timeout = up.getLogoutTimeout();
						// Only admins reach this point; their stored logout timeout, in minutes,
						// becomes the session's interval in seconds.
						session.setMaxInactiveInterval(timeout * 60);
					}
					_em.post(new SessionEvent(KEEvent.ET_OPER_SESSION_CREATED, session));
				}
			}
			catch (Exception e) 
			{
				//Anyway, eat it. Return successfully
			}
		}
	}
	
	/**
	 * Added and replaced attributes go through the same login handling.
	 */
	@Override
	public void attributeAdded(HttpSessionBindingEvent event)
	{
		attributeAddedOrReplaced(event);
	}

	@Override
	public void attributeRemoved(HttpSessionBindingEvent event)
	{
	}

	@Override
	public void attributeReplaced(HttpSessionBindingEvent event)
	{
		attributeAddedOrReplaced(event);
	}
}
