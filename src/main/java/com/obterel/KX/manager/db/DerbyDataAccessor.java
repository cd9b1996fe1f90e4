/*
 * Stores and loads users, user groups, permissions, transmitters, receivers, targets, presets,
 * receiver and target groups, settings and log entries. Domain objects are turned into column
 * arrays for the KeAccount, KeDevice, KePermission and KeSystem helpers, and rows read back are
 * turned into objects again. Most methods borrow a KeDbAccess connection with inquireAccess, run
 * one or more reads or writes on it, and hand it back with recycleAccess before returning or
 * throwing; the private access* helpers take a connection the caller already holds, so several
 * steps can share it. Log writes and clears use a second pool from KeLogDbAccess, which init and
 * close start and stop alongside the main one. Text that ends up inside SQL goes through escapeSql
 * for quoted values or intLiteral for numeric ids, and isReady stays false until init has created
 * both schemas and the default account.
 */
package com.obterel.KX.manager.db;

import com.obterel.KX.manager.DBM.KeAccount;
import com.obterel.KX.manager.DBM.KeColumn;
import com.obterel.KX.manager.DBM.KeDbAccess;
import com.obterel.KX.manager.DBM.KeDevice;
import com.obterel.KX.manager.DBM.KeLogDbAccess;
import com.obterel.KX.manager.DBM.KePermission;
import com.obterel.KX.manager.DBM.KeSystem;
import com.obterel.KX.manager.DBM.KeTable;
import com.obterel.KX.manager.devices.POJO_ReceiverShort;
import com.obterel.KX.manager.devices.POJO_Target;
import com.obterel.KX.manager.devices.Preset;
import com.obterel.KX.manager.devices.PresetItem;
import com.obterel.KX.manager.devices.RGroup;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.TGroup;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.LogFilter;
import com.obterel.KX.manager.events.LogInfo;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.security.PermissionsByUser;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.security.TargetPermByDev;
import com.obterel.KX.manager.security.TargetPermByUser;
import com.obterel.KX.manager.users.UGroup;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserManager;
import com.obterel.KX.manager.users.UserPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DerbyDataAccessor extends AbstractDataAccessor {
	
	/**
	 * Table helpers obtained once through their getInstance calls. Every call made on them in this
	 * class is passed the connection that the calling method borrowed, so the helper runs on that
	 * connection.
	 */
	private KeAccount dbAccount = KeAccount.getInstance();
	private KeDevice dbDevice = KeDevice.getInstance();
	private KePermission dbPermission = KePermission.getInstance();
	private KeSystem dbSystem = KeSystem.getInstance();
	
	/**
	 * Raised at the end of init, after both schemas and the default user exist, and cleared by
	 * close; isReady simply reports it.
	 */
	private boolean _isReady = false;

	@Override
	public boolean isReady() {
		return _isReady; 
	}

    // Doubles single quotes so a value can be embedded in a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: the value a'b becomes a''b, so a condition like WHERE itemName = 'a''b'
        // compares against the whole text instead of ending the literal after the a. A null value
        // is returned unchanged as null.
        return value == null ? null : value.replace("'", "''");
    }

    // Renders a numeric id as a SQL literal; a value that is not an integer matches no row
    private static String intLiteral(String value) {
        // Parsing and printing the number again yields a normalized integer: "0042" becomes 42 and
        // "-7" stays -7. Input that Integer.parseInt rejects goes to the catch. This includes "
        // 42" with a space, "12a", null, or a number outside the int range such as "3000000000".
        try {
            return String.valueOf(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            // A comparison with a NULL integer is never true in SQL, so a WHERE or UPDATE
            // condition built from a malformed id selects no rows instead of producing a syntax
            // error. The CAST gives the NULL a type for the comparison.
            return "CAST(NULL AS INTEGER)";
        }
    }
	
	/**
	 * Brings up both stores in a fixed order: first both embedded engines, then the main schema,
	 * then the default account, then the log schema, and only then the ready flag and the
	 * superclass init. The superclass init therefore runs with isReady already true.
	 */
	@Override
    public void init(){
    	boolean isReset = false;
    	
    	// Both engines are started before any connection is borrowed from either pool below.
    	KeDbAccess.dbEmbeddedInitialize();
    	KeLogDbAccess.dbEmbeddedInitialize();
    	
        // Initialize default data
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        // Table creation runs on a borrowed connection that is handed back before add(User)
        // borrows its own one for the default account.
        dbAccess.Initialize();  // Create tables
        KeDbAccess.recycleAccess(dbAccess);

        try {
            // This insert is attempted on every start. Once the name is on record, add throws
            // USER_DUPLICATES and the catch discards it, so a restart keeps the stored password
            // and profile. A FAIL from add is discarded by the same catch.
            add(UserManager.newDefaultUser());
        }
        catch(DataAccessException e){
            // Default user may already exist; ignore
        }
        
        // The log schema is created with the same Initialize call on a connection from the log
        // pool. That connection is held in a KeDbAccess variable, so it has the same type as a
        // main-pool connection.
        dbAccess = KeLogDbAccess.inquireAccess();
        dbAccess.Initialize();
        KeLogDbAccess.recycleAccess(dbAccess);
        
        // The flag is set before super.init, so any isReady() check made during the superclass
        // init sees true.
        _isReady = true;
        
        super.init();
    }

    @Override
    public void close() {
    	// Both engines are shut down and the flag is cleared. Using the accessor again requires
    	// init to start the engines and reach ready once more.
    	KeDbAccess.dbEmbeddedClose();
    	
    	KeLogDbAccess.dbEmbeddedClose();
    	
    	_isReady = false;
    }

	/**
	 * Looks up the id for an exact user name through KeAccount on a short-lived connection. The
	 * existence checks further down read a null result from the same call as "no such user".
	 */
	@Override
	public String getUserId(String username) {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
		String userId = dbAccount.getUserIdByName(dbAccess, username);
		KeDbAccess.recycleAccess(dbAccess);
		
		return userId;
	}
    
    /**
     * Writes the disabled flag and the authentication type into an existing user's profile row, on
     * the caller's connection. Only the positions listed in columnIndex are written, so the
     * array's other slots can stay null. The tableUpdate result is returned unchanged, and callers
     * treat -1 as failure. The user must already carry its numeric id; otherwise intLiteral
     * produces a condition that matches no row.
     */
    private int accessUpdateUserProfile(KeDbAccess dbAccess, User user){
		// Update UserProfile
		Object[] columns = new Object[KeAccount.TableUserProfile.columns.length];

		columns[KeAccount.TableUserProfile.INDEX_userDisable] = user.isDisabled(); // -- isDisabled
		columns[KeAccount.TableUserProfile.INDEX_authType] = user.getAuthType(); // -- authType;

		// The columns to write are chosen by these literal positions, not by the INDEX_ constants
		// used above. A change to the profile table's layout has to be mirrored here by hand.
		int[] columnIndex = new int[]{1, 6};
		String condition = "userId = " + intLiteral(user.getId());
		
		return dbAccess.tableUpdate(KeAccount.TableUserProfile.table, columns, columnIndex, condition);	
    }

    /**
     * Add one User into database
     * @param u: the User instance
     * @return: the User instance added
     * @throws DataAccessException on failed
     */
    @Override
    public User add(User u) throws DataAccessException {
        // check if user name already exist
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        // The duplicate check and the insert share one connection. A name already on record stops
        // the call with USER_DUPLICATES before anything is written.
        if(checkUserExistByName(dbAccess, u.getName())){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.USER_DUPLICATES);
        }

        // Add UserBasic profile
        Object[] columns = new Object[KeAccount.TableUserBasic.columns.length];

        columns[KeAccount.TableUserBasic.INDEX_userName] = u.getName();
        columns[KeAccount.TableUserBasic.INDEX_password] = u.getPassword();
        // The role is boxed as an Integer, the same type that getUsers and getUser later cast back
        // from the userType column.
        columns[KeAccount.TableUserBasic.INDEX_userType] = new Integer(u.getRole());
        columns[KeAccount.TableUserBasic.INDEX_description] = u.getDescription();
        
        // addUser reports the new id as a string, and a leading minus sign signals failure. For
        // example, "-1" aborts with FAIL, while "17" becomes u's id.
        String userId = dbAccount.addUser(dbAccess, columns);

        if(userId.startsWith("-")){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }
        // The id must be set on u before the profile step, because accessUpdateUserProfile builds
        // its condition from u.getId().
        u.setId(userId);

        // If the profile write returns -1, the call throws, but the basic row inserted above is
        // not removed here. A later add with the same name then stops at the duplicate check.
        if(accessUpdateUserProfile(dbAccess, u) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        // everything is OK
        KeDbAccess.recycleAccess(dbAccess);
        return u;
    }

    /**
     * Overwrites the name, password, role and description of an existing user, then its profile
     * flags. The existence check goes through userExist, which borrows a second connection while
     * this one is still held.
     */
    @Override
    public User modify(User u) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String userId = u.getId();

        if(!userExist(userId)) {
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.USER_NOT_EXIST);
        }

        Object[] columns = new Object[KeAccount.TableUserBasic.columns.length];

        columns[KeAccount.TableUserBasic.INDEX_userName] = u.getName();
        columns[KeAccount.TableUserBasic.INDEX_password] = u.getPassword();
        columns[KeAccount.TableUserBasic.INDEX_userType] = new Integer(u.getRole());
        columns[KeAccount.TableUserBasic.INDEX_description] = u.getDescription();

        // These are literal column positions, as in accessUpdateUserProfile, and they are
        // independent of the INDEX_ constants used to fill the array.
        int[] columnIndex = new int[]{1, 2, 3, 4};  // columns to update
        String condition = "userId = " + intLiteral(userId);
        // Only the basic update's result is compared against -1. The profile update that follows
        // is called without checking its result, and u is returned afterwards.
        int result = dbAccount.setUserColumnsWithCondition(dbAccess, columns, columnIndex, condition);
        if(result == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        // Update UserProfile
        accessUpdateUserProfile(dbAccess, u);

        KeDbAccess.recycleAccess(dbAccess);
        return u;
    }

    /**
     * Delete one user by id
     * @param id: the UserId to be deleted
     * @return: the result of the delete operation
     */
    @Override
    public int removeUser(String id) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        int result = dbAccount.deleteUserById(dbAccess, id);
        KeDbAccess.recycleAccess(dbAccess);

        return result;
    }

    @Override
    public User[] getUsers() throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();

        ArrayList<Object[]> listObjectsBasic = dbAccount.getUserList(dbAccess);

        int size = listObjectsBasic.size();
        if (size <= 0) {
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.USER_NOT_EXIST);
        }

        User[] users = new User[size];

        int cnt = 0;
        for (Iterator<Object[]> iter = listObjectsBasic.iterator(); iter.hasNext();) {
            Object[] columnsBasic = iter.next();
            // The id comes back from the database as an Integer, so it is concatenated directly
            // without intLiteral. For example, id 5 gives WHERE userId = 5.
            String condition = "WHERE userId = " + (Integer) columnsBasic[KeAccount.TableUserBasic.INDEX_userId];
            Object[] columnsProperty = dbAccess.tableFirstRecordWithCondition(KeAccount.TableUserProfile.table, condition);

            // A user without a profile row gets no User object, but cnt still advances below, so
            // that position in the returned array stays null.
            if (columnsProperty != null) {
                users[cnt] = new User(String.valueOf((Integer) columnsBasic[KeAccount.TableUserBasic.INDEX_userId]),
                    (String) columnsBasic[KeAccount.TableUserBasic.INDEX_userName], // name
                    (String) columnsBasic[KeAccount.TableUserBasic.INDEX_description], // description
                    (String) columnsBasic[KeAccount.TableUserBasic.INDEX_password], // password
                    ((Integer) columnsBasic[KeAccount.TableUserBasic.INDEX_userType]).intValue(), // role
                    ((Integer) columnsProperty[KeAccount.TableUserProfile.INDEX_authType]).intValue(), // authType
                    ((Boolean) columnsProperty[KeAccount.TableUserProfile.INDEX_userDisable]).booleanValue()); // disabled status
            }

            ++cnt;

        }

        KeDbAccess.recycleAccess(dbAccess);
        return users;
    }

    @Override
    public User getUser(String id) throws DataAccessException {
    	String condition = "WHERE userId = " + intLiteral(id);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	Object[] columnsBasic = dbAccess.tableFirstRecordWithCondition(KeAccount.TableUserBasic.table, condition);
    	if(columnsBasic == null){
            KeDbAccess.recycleAccess(dbAccess);
    		return null; // user not found
    	}
		// The condition string is reused because both tables key the user by the userId column.
		Object[] columnsProperty = dbAccess.tableFirstRecordWithCondition(KeAccount.TableUserProfile.table, condition);

        if (columnsProperty == null) {
            KeDbAccess.recycleAccess(dbAccess);
            return null; // user not found
        }
    	User user = new User(String.valueOf((Integer) columnsBasic[KeAccount.TableUserBasic.INDEX_userId]),
			(String) columnsBasic[KeAccount.TableUserBasic.INDEX_userName], // name
			(String) columnsBasic[KeAccount.TableUserBasic.INDEX_description], // description
			(String) columnsBasic[KeAccount.TableUserBasic.INDEX_password], // password
			((Integer) columnsBasic[KeAccount.TableUserBasic.INDEX_userType]).intValue(), // role
            ((Integer) columnsProperty[KeAccount.TableUserProfile.INDEX_authType]).intValue(), // authType
			((Boolean) columnsProperty[KeAccount.TableUserProfile.INDEX_userDisable]).booleanValue()); // disabled status

        KeDbAccess.recycleAccess(dbAccess);
		return user;
    }

    @Override
    public boolean userExist(String id) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	String name = dbAccount.getUserNameById(dbAccess, id);
        KeDbAccess.recycleAccess(dbAccess);

    	if(name != null)
    		return true;
    	return false;
    }

    @Override
    public boolean userExistByName(String name) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String userid = dbAccount.getUserIdByName(dbAccess, name);
        KeDbAccess.recycleAccess(dbAccess);

    	if(userid != null) {
    		return true;
    	}

    	return false;
    }

    /**
     * Performs the same test as userExistByName, but on a connection the caller already holds.
     * This lets add(User) run the check and the insert without borrowing twice. The caller keeps
     * ownership of dbAccess and recycles it.
     */
    public boolean checkUserExistByName(KeDbAccess dbAccess, String name) throws DataAccessException {
        String userid = dbAccount.getUserIdByName(dbAccess, name);
        if(userid != null)
            return true;
        return false;
    }

    @Override
    public User getUserByName(String username) throws DataAccessException {
    	// The name is escaped and quoted, so a name containing an apostrophe still matches
    	// exactly.
    	String condition = "WHERE userName = '" + escapeSql(username) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	Object[] columnsBasic = dbAccess.tableFirstRecordWithCondition(KeAccount.TableUserBasic.table, condition);
    	if(columnsBasic == null){
            KeDbAccess.recycleAccess(dbAccess);
    		return null; // user not found		
    	}
    	// The profile row is then found by the numeric id read from the basic row, because the
    	// profile table is keyed by userId, not by name.
    	condition = "WHERE userId = " + (Integer) columnsBasic[KeAccount.TableUserBasic.INDEX_userId];
    	Object[] columnsProperty = dbAccess.tableFirstRecordWithCondition(KeAccount.TableUserProfile.table, condition);
    	User user = new User(String.valueOf((Integer) columnsBasic[KeAccount.TableUserBasic.INDEX_userId]),
			(String) columnsBasic[KeAccount.TableUserBasic.INDEX_userName], // name
			(String) columnsBasic[KeAccount.TableUserBasic.INDEX_description], // description
			(String) columnsBasic[KeAccount.TableUserBasic.INDEX_password], // password
			((Integer) columnsBasic[KeAccount.TableUserBasic.INDEX_userType]).intValue(), // role
			((Integer) columnsProperty[KeAccount.TableUserProfile.INDEX_authType]).intValue(), // authType
			((Boolean) columnsProperty[KeAccount.TableUserProfile.INDEX_userDisable]).booleanValue()); // disabled status
        KeDbAccess.recycleAccess(dbAccess);
		return user;
    }

    @Override
    public UserPreferences getUserPreferences(String userid) throws DataAccessException {

    	String condition = "WHERE userId = " + intLiteral(userid);
    	KeTable table = KeAccount.TableUserProfile.table;
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        Object[] columns = dbAccess.tableFirstRecordWithCondition(table, condition);
        KeDbAccess.recycleAccess(dbAccess);
    	if(columns == null)
    		return null;
    	
    	UserPreferences preference = new UserPreferences((String) columns[KeAccount.TableUserProfile.INDEX_prefLanguage],
														(Integer) columns[KeAccount.TableUserProfile.INDEX_prefWelcome],
														(Integer) columns[KeAccount.TableUserProfile.INDEX_prefLogoutTime],
														(Integer) columns[KeAccount.TableUserProfile.INDEX_prefHotkey],
														(Integer) columns[KeAccount.TableUserProfile.INDEX_prefScreenBlanker]);
    	return preference;
    }

    /**
     * Writes the five preference columns of one profile row through KeAccount.updateUserProfile.
     * Its return value is not inspected, and no exception is raised from here.
     */
    @Override
    public void setUserPreferences(String userid, UserPreferences pref) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
	
	    // Update UserProfile preferences
	    Object[] columns = new Object[KeAccount.TableUserProfile.columns.length];
	
	    columns[KeAccount.TableUserProfile.INDEX_prefLanguage] = pref.getLanguage(); // -- language
        columns[KeAccount.TableUserProfile.INDEX_prefWelcome] = pref.getWelcome(); // -- welcome
        columns[KeAccount.TableUserProfile.INDEX_prefLogoutTime] = pref.getLogoutTimeout(); // -- logouttimeout
	    columns[KeAccount.TableUserProfile.INDEX_prefScreenBlanker] = pref.getScreenBlanker(); // -- screen blanker
	    columns[KeAccount.TableUserProfile.INDEX_prefHotkey] = pref.getHotkey(); // -- hotkey
	
	    // These are literal positions for the five preference columns. As in the other updates,
	    // they are fixed numbers rather than the INDEX_ constants.
	    int[] columnIndex = { 7, 8, 9, 10, 11 };
	    String condition = "userId = " + intLiteral(userid);
	
	    dbAccount.updateUserProfile(dbAccess, columns, columnIndex, condition);
	
	    KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public PermissionsByUser getUserPermissions(String userId) {
        PermissionsByUser perm = null;
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        try {
            perm = new PermissionsByUser(accessGetUserTargetPermInBatch(dbAccess, userId), null, null);
        } catch (DataAccessException e) {
        }
        KeDbAccess.recycleAccess(dbAccess);
        return perm;
    }

    @Override
    public boolean ugroupExist(String id) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String name= dbAccount.getGroupNameById(dbAccess, id);
        KeDbAccess.recycleAccess(dbAccess);

    	if(name != null)
    		return true;
    	return false;
    }

    @Override
    public boolean ugroupExistByName(String name) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String groupId = dbAccount.getGroupIdByName(dbAccess, name);
        KeDbAccess.recycleAccess(dbAccess);

    	if(groupId != null)
    		return true;
    	return false;    	
    }

    @Override
    public String getUGroupId(String ugroupName) {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String groupId = dbAccount.getGroupIdByName(dbAccess, ugroupName);
        KeDbAccess.recycleAccess(dbAccess);

        return groupId;
    }

    @Override
    public UGroup[] getUGroups() throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	ArrayList<Object[]> listObjectsBasic = dbAccount.getGroupList(dbAccess);
    	
    	int size = listObjectsBasic.size();
    	
    	UGroup[] groups = new UGroup[size];
    	
    	int cnt = 0;
    	int cnt2;
    	// cnt advances in the for header, so each group row fills exactly one array slot, even a
    	// group with no members.
    	for (Iterator<Object[]> iter = listObjectsBasic.iterator(); iter.hasNext(); cnt++) {
            Object[] objectsBasic = iter.next();
            String groupId = String.valueOf((Integer) objectsBasic[KeAccount.TableGroupBasic.INDEX_groupId]);
            groups[cnt] = new UGroup(
                String.valueOf((Integer) objectsBasic[KeAccount.TableGroupBasic.INDEX_groupId]),
                (String) objectsBasic[KeAccount.TableGroupBasic.INDEX_groupName],
                (String) objectsBasic[KeAccount.TableGroupBasic.INDEX_description]);
            
        	// groupId was built from a stored Integer, so it goes into the SQL without intLiteral.
        	String condition = "WHERE groupId = " + groupId;
        	ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(
			        KeAccount.TableUserGroup.table, condition);

        	int sizeMember = listMember.size();
        	String[] memberIds = new String[sizeMember];
            cnt2 = 0;
            for (Iterator<Object[]> iter2 = listMember.iterator(); iter2.hasNext(); cnt2++) {
                Object[] objectsMember = iter2.next();
                memberIds[cnt2] = String.valueOf((Integer) objectsMember[KeAccount.TableUserGroup.INDEX_userId]);
            }
            // Members are attached after construction. A group without membership rows gets a
            // zero-length array, not null.
            groups[cnt].setMembers(memberIds);
    	}
        KeDbAccess.recycleAccess(dbAccess);
    	return groups;
    }

    @Override
    public UGroup getUGroup(String id) throws DataAccessException {
        String condition = "WHERE groupId = " + intLiteral(id);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        Object[] columnsBasic = dbAccess.tableFirstRecordWithCondition(
			        KeAccount.TableGroupBasic.table, condition);
    	if(columnsBasic == null){
            KeDbAccess.recycleAccess(dbAccess);
            return null; // group not found
    	}
    	UGroup group = new UGroup(
            String.valueOf((Integer) columnsBasic[KeAccount.TableGroupBasic.INDEX_groupId]),
            (String) columnsBasic[KeAccount.TableGroupBasic.INDEX_groupName],
            (String) columnsBasic[KeAccount.TableGroupBasic.INDEX_description]);
    	
        ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(KeAccount.TableUserGroup.table, condition);

        int sizeMember = listMember.size();
        String[] memberIds = new String[sizeMember];
        int cnt = 0;
        for (Iterator<Object[]> iter = listMember.iterator(); iter.hasNext(); cnt++) {
            Object[] objectsMember = iter.next();
            memberIds[cnt] = String.valueOf((Integer) objectsMember[KeAccount.TableUserGroup.INDEX_userId]);
        }
        KeDbAccess.recycleAccess(dbAccess);
        // Members are set after the connection has been handed back, because only the already
        // fetched ids are needed at this point.
        group.setMembers(memberIds);
        return group;
    }

    @Override
    public UGroup add(UGroup g) throws DataAccessException {
        if (ugroupExistByName(g.getName())) {
            throw new DataAccessException(EC.USER_DUPLICATES);
        }
        
        Object[] columns = new Object[KeAccount.TableGroupBasic.columns.length];
        
        columns[KeAccount.TableGroupBasic.INDEX_groupName] = g.getName();
        columns[KeAccount.TableGroupBasic.INDEX_description] = g.getDescription();
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String groupId = dbAccount.addGroup(dbAccess, columns);
        KeDbAccess.recycleAccess(dbAccess);
        
        // As with addUser, addGroup signals failure with a string id that starts with a minus
        // sign.
        if (groupId.startsWith("-")) {
            throw new DataAccessException(EC.FAIL);
        }
        g.setId(groupId);

        // setUGroupMembers accepts a null member list, so a group created without members still
        // succeeds and has no membership rows.
        setUGroupMembers(groupId, g.getMembers());

        return g;
    }

    @Override
    public UGroup modify(UGroup g) throws DataAccessException {
        String groupId = g.getId();

        if (!ugroupExist(groupId)) {
            throw new DataAccessException(EC.GROUP_NOT_EXIST);
        }

        Object[] columns = new Object[KeAccount.TableGroupBasic.columns.length];
        
        columns[KeAccount.TableGroupBasic.INDEX_groupName] = g.getName();
        columns[KeAccount.TableGroupBasic.INDEX_description] = g.getDescription();
        
        int[] columnIndex = new int[]{1,2}; // columns to update
        String condition = "groupId = " + intLiteral(groupId);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        int result = dbAccess.tableUpdate(KeAccount.TableGroupBasic.table, columns, columnIndex, condition);
        KeDbAccess.recycleAccess(dbAccess);

        if (result == -1){
            throw new DataAccessException(EC.FAIL);
        }

        setUGroupMembers(g.getId(), g.getMembers());

        return g;
    }

    @Override
    public int removeUGroup(String id) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        int result = dbAccount.deleteGroupById(dbAccess, id);
        KeDbAccess.recycleAccess(dbAccess);

        return result;
    }

    @Override
    public String[] getBelongedUGroupIds(String userId) throws DataAccessException {
        String condition = "WHERE userId = " + intLiteral(userId);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(
			        KeAccount.TableUserGroup.table, condition);
        KeDbAccess.recycleAccess(dbAccess);

        int sizeMember = listMember.size();
        String[] memberIds = new String[sizeMember];
        int cnt2 = 0;
        for (Iterator<Object[]> iter = listMember.iterator(); iter.hasNext(); cnt2++) {
            Object[] objectsMember = iter.next();
            memberIds[cnt2] = String.valueOf((Integer) objectsMember[KeAccount.TableUserGroup.INDEX_groupId]);
        }
        return memberIds;
    }

    @Override
    public void setBelongedUGroupIds(String userId, String[] ugroupIds) throws DataAccessException {
        // Check if user exist
        if(!userExist(userId)){
            throw new DataAccessException(EC.USER_NOT_EXIST);
        }

        // Clean all old groups belonged with this user
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        dbAccount.deleteUserFromGroupByUserId(dbAccess, userId);

        // Group ids are passed on exactly as given. Nothing here checks that each group exists
        // before addUserToGroupById is called.
        for (int i = 0; i < ugroupIds.length; i++) {
            dbAccount.addUserToGroupById(dbAccess, userId, ugroupIds[i]);
        }
        KeDbAccess.recycleAccess(dbAccess);

    }

    @Override
    public String[] getUGroupMembers(String ugroupId) throws DataAccessException {
        String condition = "WHERE groupId = " + intLiteral(ugroupId);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(KeAccount.TableUserGroup.table, condition);
        KeDbAccess.recycleAccess(dbAccess);

        int sizeMember = listMember.size();
        String[] memberIds = new String[sizeMember];
        int cnt2 = 0;
        for (Iterator<Object[]> iter = listMember.iterator(); iter.hasNext(); cnt2++) {
            Object[] objectsMember = iter.next();
            memberIds[cnt2] = String.valueOf((Integer) objectsMember[KeAccount.TableUserGroup.INDEX_userId]);
        }
        return memberIds;
    }

    @Override
    public void setUGroupMembers(String ugroupId, String[] members) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        dbAccount.deleteUserFromGroupByGroupId(dbAccess, ugroupId);

        if (members != null) {
            for (int i = 0; i < members.length; i++) {
                dbAccount.addUserToGroupById(dbAccess, members[i], ugroupId);
            }
        }
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public Map<String, PermissionsByUser> getAllUserPermissions() throws DataAccessException {
        Map<String, PermissionsByUser> map = new HashMap<String, PermissionsByUser>();
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        ArrayList<Object[]> list = dbAccount.getUserList(dbAccess);
        int size = list.size();
        for (int cnt = 0; cnt < size; cnt++) {
            // The key is the string form of the stored id, so a user with id 3 is filed under "3",
            // the same form getUsers puts into User ids.
            String userId = String.valueOf(list.get(cnt)[KeAccount.TableUserBasic.INDEX_userId]);
            PermissionsByUser perm = new PermissionsByUser(
				            accessGetUserTargetPermInBatch(dbAccess, userId), null, null);
            map.put(userId, perm);
        }
        KeDbAccess.recycleAccess(dbAccess);

        return map;
    }


    @Override
    public Map<String, PermissionsByUser> getAllUGroupPermissions() throws DataAccessException {
        Map<String, PermissionsByUser> map = new HashMap<String, PermissionsByUser>();
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        ArrayList<Object[]> list = dbAccount.getGroupList(dbAccess);
        int size = list.size();
        for (int cnt = 0; cnt < size; cnt++) {
            String groupId = String.valueOf(list.get(cnt)[KeAccount.TableGroupBasic.INDEX_groupId]);
            PermissionsByUser perm = new PermissionsByUser(
				            accessGetUGroupTargetPermInBatch(dbAccess, groupId), null, null);
            map.put(groupId, perm);
        }
        KeDbAccess.recycleAccess(dbAccess);

        return map;
    }

    @Override
    public void setTargetPermInBatch(String targetid, TargetPermByDev perms) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	dbPermission.deleteUserTargetPermissionByTarget(dbAccess, targetid);
        Iterator<Map.Entry<String, TargetPerm>> iter;
        Map.Entry<String, TargetPerm> entry;
    	for (iter = perms.getUserPermPairs().entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            dbPermission.addUserTargetPermission(dbAccess, entry.getKey(), targetid, entry.getValue().getPerm());
    	}
    	dbPermission.deleteGroupTargetPermissionByTarget(dbAccess, targetid);
    	for (iter = perms.getUgroupPermPairs().entrySet().iterator(); iter.hasNext();) {
			entry = iter.next();
            dbPermission.addGroupTargetPermission(dbAccess, entry.getKey(), targetid, entry.getValue().getPerm());
    	}
        KeDbAccess.recycleAccess(dbAccess);
    }
    
    @Override
    public TargetPermByDev getTargetPermInBatch(String targetid) throws DataAccessException {
        // Collects the right that each user and each user group holds on one target, read from the
        // user table and the group table that key rights by target.
        TargetPermByDev tpbd = new TargetPermByDev();
        // The same condition is used on both tables. The target id is quoted because it is stored
        // as text; accessGetUserTargetPermInBatch casts that column to String.
        String condition = "WHERE targetId = '" + escapeSql(targetid) + "' ORDER BY targetId";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();

        KeTable table = KePermission.TablePermUserTarget.table;
		ArrayList<Object[]> listObjectsPerm = dbAccess.tableSelectWithCondition(table, condition);

		int size = listObjectsPerm.size();
		
    	if(size > 0) {
            Map<String, TargetPerm> map = tpbd.getUserPermPairs();
    		Object[] objects;
    		TargetPerm perm;
    		for (Iterator<Object[]> iter = listObjectsPerm.iterator(); iter.hasNext();) {
                objects = iter.next();
                // Column 2 holds the right as an int, and column 0 holds the user id. Masking with
                // 0xff and casting keeps the low eight bits, so a stored 200 reaches TargetPerm as
                // the byte -56.
                perm = new TargetPerm((byte) (((Integer) objects[2]).intValue() & 0xff));
                String userId = String.valueOf((Integer) objects[0]);
                // A repeated user id overwrites the earlier map entry, so each id keeps only the
                // last row returned for it.
                map.put(userId, perm);
            }
    	}
    	
		// The second pass reuses the same condition on the group table and fills the group map in
		// the same way, with column 0 as the group id.
		table = KePermission.TablePermGroupTarget.table;
		listObjectsPerm = dbAccess.tableSelectWithCondition(table, condition);

		size = listObjectsPerm.size();
		
    	if(size > 0) {
            Map<String, TargetPerm> map = tpbd.getUgroupPermPairs();
    		Object[] objects;
    		TargetPerm perm;
    		for (Iterator<Object[]> iter = listObjectsPerm.iterator(); iter.hasNext();) {
                objects = iter.next();
                perm = new TargetPerm((byte) (((Integer) objects[2]).intValue() & 0xff));
                String groupId = String.valueOf((Integer) objects[0]);
                map.put(groupId, perm);
            }
    	}
        KeDbAccess.recycleAccess(dbAccess);

    	return tpbd;
    }
    
    @Override
    public void setTGroupPermInBatch(String tgroupid, TargetPermByDev perms) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        dbPermission.deleteUserTgroupPermissionByTgroup(dbAccess, tgroupid);

        Iterator<Map.Entry<String, TargetPerm>> iter;
        Map.Entry<String, TargetPerm> entry;
        for (iter = perms.getUserPermPairs().entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            dbPermission.addUserTgroupPermission(dbAccess, entry.getKey(), tgroupid, entry.getValue().getPerm());
        }
        dbPermission.deleteGroupTgroupPermissionByTgroup(dbAccess, tgroupid);
        for (iter = perms.getUgroupPermPairs().entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            dbPermission.addGroupTgroupPermission(dbAccess, entry.getKey(), tgroupid, entry.getValue().getPerm());
        }
        KeDbAccess.recycleAccess(dbAccess);
    }


    @Override
    public TargetPermByDev getTGroupPermInBatch(String tgroupid) throws DataAccessException {
        TargetPermByDev tpbd = new TargetPermByDev();
        String condition = "WHERE tgpId = " + intLiteral(tgroupid) + " ORDER BY tgpId";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();

        KeTable table = KePermission.TablePermUserTgroup.table;
        ArrayList<Object[]> listObjectsPerm = dbAccess.tableSelectWithCondition(table, condition);

        int size = listObjectsPerm.size();

        if(size > 0) {
            Map<String, TargetPerm> map = tpbd.getUserPermPairs();
            Object[] objects;
            TargetPerm perm;
            for (Iterator<Object[]> iter = listObjectsPerm.iterator(); iter.hasNext();) {
                objects = iter.next();
                // The same decoding as for single targets: the low eight bits of column 2 become
                // the right, and column 0 is the user id.
                perm = new TargetPerm((byte) (((Integer) objects[2]).intValue() & 0xff));
                String userId = String.valueOf((Integer) objects[0]);
                map.put(userId, perm);
            }
        }

        table = KePermission.TablePermGroupTgroup.table;
        listObjectsPerm = dbAccess.tableSelectWithCondition(table, condition);

        size = listObjectsPerm.size();

        if(size > 0) {
            Map<String, TargetPerm> map = tpbd.getUgroupPermPairs();
            Object[] objects;
            TargetPerm perm;
            for (Iterator<Object[]> iter = listObjectsPerm.iterator(); iter.hasNext();) {
                objects = iter.next();
                perm = new TargetPerm((byte) (((Integer) objects[2]).intValue() & 0xff));
                String groupId = String.valueOf((Integer) objects[0]);
                map.put(groupId, perm);
            }
        }
        KeDbAccess.recycleAccess(dbAccess);

        return tpbd;
    }

    @Override
    public void setUGroupPermInBatch(String ugroupid, TargetPermByUser perms) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        dbPermission.deleteGroupTargetPermissionByGroup(dbAccess, ugroupid);
        Iterator<Map.Entry<String, TargetPerm>> iter;
        Map.Entry<String, TargetPerm> entry;
        for (iter = perms.getDevPermPairs().entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            dbPermission.addGroupTargetPermission(dbAccess, ugroupid, entry.getKey(), entry.getValue().getPerm());
        }
        dbPermission.deleteGroupTgroupPermissionByGroup(dbAccess, ugroupid);
        for (iter = perms.getDgroupPermPairs().entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            dbPermission.addGroupTgroupPermission(dbAccess, ugroupid, entry.getKey(), entry.getValue().getPerm());
        }
        KeDbAccess.recycleAccess(dbAccess);
    }
    
    /**
     * Reads the rights of one user group on the caller's connection. Target rows go into the
     * device map, and target-group rows into the target-group map. Both tables are queried with
     * the same WHERE groupId condition, and the caller owns and recycles the connection.
     */
    private TargetPermByUser accessGetUGroupTargetPermInBatch(KeDbAccess dbAccess, String ugroupid)
        throws DataAccessException {
    	
    	TargetPermByUser tpbu = new TargetPermByUser();
        String condition = "WHERE groupId = " + intLiteral(ugroupid) + " ORDER BY groupId";
        KeTable table = KePermission.TablePermGroupTarget.table;
        ArrayList<Object[]> listObjectsPerm = dbAccess.tableSelectWithCondition(table, condition);

    	int size = listObjectsPerm.size();
    	
    	if(size > 0) {
            Map<String, TargetPerm> map = tpbu.getDevPermPairs();
    		Object[] objects;
    		TargetPerm perm;
    		for (Iterator<Object[]> iter = listObjectsPerm.iterator(); iter.hasNext();) {
                objects = iter.next();
                perm = new TargetPerm((byte) (((Integer) objects[2]).intValue() & 0xff));
                // Target ids are stored as text, so column 1 is cast directly. The tgpId further
                // down is an Integer and is converted with String.valueOf instead.
                String targetId = (String) objects[1];
                map.put(targetId, perm);
            }
    	}
    	
		table = KePermission.TablePermGroupTgroup.table;
		listObjectsPerm = dbAccess.tableSelectWithCondition(table, condition);

		size = listObjectsPerm.size();
		
    	if(size > 0) {
            Map<String, TargetPerm> map = tpbu.getDgroupPermPairs();
    		Object[] objects;
    		TargetPerm perm;
    		for (Iterator<Object[]> iter = listObjectsPerm.iterator(); iter.hasNext();) {
                objects = iter.next();
                perm = new TargetPerm((byte) (((Integer) objects[2]).intValue() & 0xff));
                // For target-group rows, column 1 is the numeric group id. For example, 12 becomes
                // the key "12" in the target-group map.
                String tgpId = String.valueOf((Integer) objects[1]);
                map.put(tgpId, perm);
            }
    	}

    	return tpbu;
    }

    @Override
    public void setUserPermInBatch(String userid, TargetPermByUser perms) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	dbPermission.deleteUserTargetPermissionByUser(dbAccess, userid);
        Iterator<Map.Entry<String, TargetPerm>> iter;
        Map.Entry<String, TargetPerm> entry;
    	for (iter = perms.getDevPermPairs().entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            dbPermission.addUserTargetPermission(dbAccess, userid, entry.getKey(), entry.getValue().getPerm());
    	}

        dbPermission.deleteUserTgroupPermissionByUser(dbAccess, userid);
        for (iter = perms.getDgroupPermPairs().entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            dbPermission.addUserTgroupPermission(dbAccess, userid, entry.getKey(), entry.getValue().getPerm());
        }
        KeDbAccess.recycleAccess(dbAccess);
    }
    
    /**
     * User counterpart of accessGetUGroupTargetPermInBatch. It reads one user's rights on targets
     * and on target groups from the two user permission tables, on the caller's connection.
     */
    private TargetPermByUser accessGetUserTargetPermInBatch(KeDbAccess dbAccess, String userId)
        throws DataAccessException {
    	
    	TargetPermByUser tpbu = new TargetPermByUser();

    	// ORDER BY userId sorts rows that all share one userId, so it does not change which rows
    	// are returned. The results go into maps keyed by target or target-group id.
    	String condition = "WHERE userId = " + intLiteral(userId) + " ORDER BY userId";
    	KeTable table = KePermission.TablePermUserTarget.table;
		ArrayList<Object[]> listObjectsPerm = dbAccess.tableSelectWithCondition(table, condition);

    	int size = listObjectsPerm.size();
    	
    	if(size > 0) {
            Map<String, TargetPerm> map = tpbu.getDevPermPairs();
    		Object[] objects;
    		TargetPerm perm;
    		for (Iterator<Object[]> iter = listObjectsPerm.iterator(); iter.hasNext();) {
                objects = iter.next();
                perm = new TargetPerm((byte) (((Integer) objects[2]).intValue() & 0xff));
                String targetId = (String) objects[1];
                map.put(targetId, perm);
            }
    	}
    	
		table = KePermission.TablePermUserTgroup.table;
		listObjectsPerm = dbAccess.tableSelectWithCondition(table, condition);

		size = listObjectsPerm.size();
		
    	if(size > 0) {
            Map<String, TargetPerm> map = tpbu.getDgroupPermPairs();
    		Object[] objects;
    		TargetPerm perm;
    		for (Iterator<Object[]> iter = listObjectsPerm.iterator(); iter.hasNext();) {
                objects = iter.next();
                perm = new TargetPerm((byte) (((Integer) objects[2]).intValue() & 0xff));
                String tgpId = String.valueOf((Integer) objects[1]);
                map.put(tgpId, perm);
            }
    	}

    	return tpbu;
    }

    @Override
    public void removeTargetPerm(String targetid) throws DataAccessException {
    	String whereClause = "WHERE targetId = '" + escapeSql(targetid) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
		String strSql = dbAccess.sqlDeleteRecords(
			        KePermission.TablePermUserTarget.table.name, whereClause);
		dbAccess.executeStatement(strSql);
		strSql = dbAccess.sqlDeleteRecords(
			        KePermission.TablePermGroupTarget.table.name, whereClause);
		dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public void removeTGroupPerm(String tgroupid) throws DataAccessException {
        String whereClause = "WHERE tgpId = " + intLiteral(tgroupid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String strSql = dbAccess.sqlDeleteRecords(
                KePermission.TablePermUserTgroup.table.name, whereClause);
        dbAccess.executeStatement(strSql);
        strSql = dbAccess.sqlDeleteRecords(
                KePermission.TablePermGroupTgroup.table.name, whereClause);
        dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public void removeUGroupPerm(String ugroupid) throws DataAccessException {
    	String whereClause = "WHERE groupId = " + intLiteral(ugroupid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
		String strSql = dbAccess.sqlDeleteRecords(KePermission.TablePermGroupTarget.table.name, whereClause);
		dbAccess.executeStatement(strSql);
		strSql = dbAccess.sqlDeleteRecords(KePermission.TablePermGroupTgroup.table.name, whereClause);
		dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public void removeUserPerm(String userid) throws DataAccessException {
    	String whereClause = "WHERE userId = " + intLiteral(userid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
		String strSql = dbAccess.sqlDeleteRecords(KePermission.TablePermUserTarget.table.name, whereClause);
		dbAccess.executeStatement(strSql);
		strSql = dbAccess.sqlDeleteRecords(
			        KePermission.TablePermUserTgroup.table.name, whereClause);
		dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public void setUGroup2TGroupPerm(String ugroupid, String tgroupid, TargetPerm perm) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        dbPermission.deleteGroupTgroupPermission(dbAccess, ugroupid, tgroupid);
        dbPermission.addGroupTgroupPermission(dbAccess, ugroupid, tgroupid, perm.getPerm());
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public void setUser2TGroupPerm(String userid, String tgroupid, TargetPerm perm) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        dbPermission.deleteUserTgroupPermission(dbAccess, userid, tgroupid);
        dbPermission.addUserTgroupPermission(dbAccess, userid, tgroupid, perm.getPerm());
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public void setUGroup2TargetPerm(String ugroupid, String targetid, TargetPerm perm) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        dbPermission.deleteGroupTargetPermission(dbAccess, ugroupid, targetid);
        dbPermission.addGroupTargetPermission(dbAccess, ugroupid, targetid, perm.getPerm());
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public void setUser2TargetPerm(String userid, String targetid, TargetPerm perm) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        dbPermission.deleteUserTargetPermission(dbAccess, userid, targetid);
        dbPermission.addUserTargetPermission(dbAccess, userid, targetid, perm.getPerm());
        KeDbAccess.recycleAccess(dbAccess);
    }
    
    /**
     * Renames a transmitter in the basic table. Only the name slot is filled, and it is addressed
     * by its literal position in columnIndex.
     */
    private int accessUpdateTxBasic(KeDbAccess dbAccess, Transmitter tx) {
		// Update TxBasic
		Object[] columns = new Object[KeDevice.TableTxBasic.columns.length];
		columns[KeDevice.TableTxBasic.INDEX_deviceName] = tx.getName(); 	// -- name
		int[] columnIndex = new int[]{1}; // columns to update
		String condition = "deviceId = '" + escapeSql(tx.getId()) + "'";
		
		return dbAccess.tableUpdate(KeDevice.TableTxBasic.table, columns, columnIndex, condition);
    }
    
    /**
     * Copies a transmitter's network, stream, logging and mode settings into the property row with
     * the same deviceId. The array is filled through INDEX_ constants, but the columns actually
     * written are the literal positions in columnIndex. A new field therefore needs both an array
     * slot and an entry in that list.
     */
    private int accessUpdateTxProperty(KeDbAccess dbAccess, Transmitter tx) {
		// Update TxProperty
		Object[] columns = new Object[KeDevice.TableTxProperty.columns.length];

        columns[KeDevice.TableTxProperty.INDEX_firmware] = tx.getFwVersion();
        columns[KeDevice.TableTxProperty.INDEX_fpga] = tx.getFPGAVersion();
        columns[KeDevice.TableTxProperty.INDEX_description] = tx.getDescription();
        columns[KeDevice.TableTxProperty.INDEX_ipInstaller] = tx.isIpInstallerFlag();
        columns[KeDevice.TableTxProperty.INDEX_ipDhcp] = tx.isDhcpFlag();
        columns[KeDevice.TableTxProperty.INDEX_ipAddress] = tx.getIpAddr();
        columns[KeDevice.TableTxProperty.INDEX_ipNetmask] = tx.getNetmask();
        columns[KeDevice.TableTxProperty.INDEX_ipGateway] = tx.getGw();
        columns[KeDevice.TableTxProperty.INDEX_ipDnsFlag] = tx.isDnsFlag();
        columns[KeDevice.TableTxProperty.INDEX_ipDns1] = tx.getDns1();
        columns[KeDevice.TableTxProperty.INDEX_ipDns2] = tx.getDns2();
        columns[KeDevice.TableTxProperty.INDEX_managerIP] = tx.getManagerIP();
        columns[KeDevice.TableTxProperty.INDEX_managerPort] = tx.getManagerPort();
        columns[KeDevice.TableTxProperty.INDEX_modeFlag] = tx.getModeFlag();
        columns[KeDevice.TableTxProperty.INDEX_passwdEnFlag] = tx.isPasswdEnFlag();
        columns[KeDevice.TableTxProperty.INDEX_password] = tx.getPassword();
        columns[KeDevice.TableTxProperty.INDEX_videoEnFlag] = tx.isVideoEnFlag();
        columns[KeDevice.TableTxProperty.INDEX_audioEnFlag] = tx.isAudioEnFlag();
        columns[KeDevice.TableTxProperty.INDEX_usbEnFlag] = tx.isUSBEnFlag();
        columns[KeDevice.TableTxProperty.INDEX_rsEnFlag] = tx.isRSEnFlag();
        columns[KeDevice.TableTxProperty.INDEX_logToAtenEn] = tx.isLogToAtenSrvEn();
        columns[KeDevice.TableTxProperty.INDEX_logToAtenMac] = tx.getAtenLogSrvMac();
        columns[KeDevice.TableTxProperty.INDEX_logToAtenPort] = tx.getAtenLogSrvPort();
        columns[KeDevice.TableTxProperty.INDEX_logToSyslogEn] = tx.isLogToLogSrvEn();
        columns[KeDevice.TableTxProperty.INDEX_logToSyslogIP] = tx.getLogSrvIP();
        columns[KeDevice.TableTxProperty.INDEX_logToSyslogPort] = tx.getLogSrvPort();
        columns[KeDevice.TableTxProperty.INDEX_txEdidMode] = tx.getEdid();
        columns[KeDevice.TableTxProperty.INDEX_txVideoMCastEn] = tx.isVideoMCastEn();
        columns[KeDevice.TableTxProperty.INDEX_txVideoMCastIp] = tx.getVideoMCastIP();
        columns[KeDevice.TableTxProperty.INDEX_txAudioMCastEn] = tx.isAudioMCastEn();
        columns[KeDevice.TableTxProperty.INDEX_txAudioMCastIp] = tx.getAudioMCastIP();
        columns[KeDevice.TableTxProperty.INDEX_txBgRefresh] = tx.getBGRefresh();
        columns[KeDevice.TableTxProperty.INDEX_txBandwidth] = tx.getBandwidthLimit();
        columns[KeDevice.TableTxProperty.INDEX_txColorDepth] = tx.getColorDepth();
        columns[KeDevice.TableTxProperty.INDEX_txSampleRate] = tx.getSampleRate();
        columns[KeDevice.TableTxProperty.INDEX_txVideoQty] = tx.getVideoQty();

        // Operation modes packed as bit flags
        int operationMode = 0;
        if (tx.isExeclusiveEn()) {
            operationMode |= KeDevice.TableTxProperty.OPERATION_EXECLUSIVE;
        }
        if (tx.isOccupyEn()) {
            operationMode |= KeDevice.TableTxProperty.OPERATION_OCCUPY;
        }
        if (tx.isShareEn()) {
            operationMode |= KeDevice.TableTxProperty.OPERATION_SHARE;
        }
        if (tx.isViewOnlyEn()) {
            operationMode |= KeDevice.TableTxProperty.OPERATION_VIEWONLY;
        }

        columns[KeDevice.TableTxProperty.INDEX_txOperationMode] = operationMode;

        columns[KeDevice.TableTxProperty.INDEX_location] = tx.getLocation();

		// Positions missing from this list are not written by this update, whatever the array
		// holds at their index.
		int[] columnIndex = new int[]{
	        2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,
	        23,24,25,26,27,28,
        	31,32,33,34,35,36,37,38,39,40,41,
        	43
        	}; // columns to update
		String condition = "deviceId = '" + escapeSql(tx.getId()) + "'";
		
		// The result of updateTxProperty is returned unchanged, and add and modify treat -1 as
		// failure.
		return dbDevice.updateTxProperty(dbAccess, columns, columnIndex, condition);
    }
    
    @Override
    public Transmitter add(Transmitter tx) throws DataAccessException {
        // Add TxBasic profile
        Object[] columns = new Object[KeDevice.TableTxBasic.columns.length];
        
        columns[KeDevice.TableTxBasic.INDEX_deviceId] = tx.getId();
        columns[KeDevice.TableTxBasic.INDEX_deviceName] = tx.getName();
        // Fixed values for mode, status and type. Receivers use the same mode and status, but 2
        // for type where transmitters use 1.
        columns[KeDevice.TableTxBasic.INDEX_deviceMode] = 0;
        columns[KeDevice.TableTxBasic.INDEX_deviceStatus] = 1;
        columns[KeDevice.TableTxBasic.INDEX_deviceType] = 1;
        columns[KeDevice.TableTxBasic.INDEX_deviceMac] = tx.getMacAddressStr();
        // The stored address is the textual form of the device's active IP address, taken at the
        // time of the insert.
        columns[KeDevice.TableTxBasic.INDEX_deviceAddress] = tx.getActiveIPAddr().getHostAddress();

        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String deviceId = dbDevice.addTransmitter(dbAccess, columns);
        
        // Unlike the account helpers, the device helper signals failure with a null id instead of
        // a leading minus sign.
        if(deviceId == null) {
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        // This step is an UPDATE keyed by deviceId, so it only takes effect if a property row with
        // that id exists by now. When it returns -1, the call throws, but the basic row inserted
        // above stays.
        if(accessUpdateTxProperty(dbAccess, tx) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }
        
        KeDbAccess.recycleAccess(dbAccess);
        return tx;
    }
    
    /**
     * Renames a receiver in the basic table, writing only the name slot.
     */
    private int accessUpdateRxBasic(KeDbAccess dbAccess, Receiver rx) {
		// Update RxBasic
		Object[] columns = new Object[KeDevice.TableRxBasic.columns.length];
		columns[KeDevice.TableRxBasic.INDEX_deviceName] = rx.getName(); 	// -- name
		int[] columnIndex = new int[]{1}; // columns to update
		String condition = "deviceId = '" + escapeSql(rx.getId()) + "'";
		
		return dbAccess.tableUpdate(KeDevice.TableRxBasic.table, columns, columnIndex, condition);
    }
    
    /**
     * Receiver counterpart of accessUpdateTxProperty. The reset-default flag goes into the
     * rsEnFlag slot and login-required into the logToDevEn slot, and generateReceiver reads both
     * back from those same slots.
     */
    private int accessUpdateRxProperty(KeDbAccess dbAccess, Receiver rx) {
		// Update RxProperty
		Object[] columns = new Object[KeDevice.TableRxProperty.columns.length];

        columns[KeDevice.TableRxProperty.INDEX_firmware] = rx.getFwVersion();
        columns[KeDevice.TableRxProperty.INDEX_fpga] = rx.getFPGAVersion();
        columns[KeDevice.TableRxProperty.INDEX_description] = rx.getDescription();
        columns[KeDevice.TableRxProperty.INDEX_ipInstaller] = rx.isIpInstallerFlag();
        columns[KeDevice.TableRxProperty.INDEX_ipDhcp] = rx.isDhcpFlag();
        columns[KeDevice.TableRxProperty.INDEX_ipAddress] = rx.getIpAddr();
        columns[KeDevice.TableRxProperty.INDEX_ipNetmask] = rx.getNetmask();
        columns[KeDevice.TableRxProperty.INDEX_ipGateway] = rx.getGw();
        columns[KeDevice.TableRxProperty.INDEX_ipDnsFlag] = rx.isDnsFlag();
        columns[KeDevice.TableRxProperty.INDEX_ipDns1] = rx.getDns1();
        columns[KeDevice.TableRxProperty.INDEX_ipDns2] = rx.getDns2();
        columns[KeDevice.TableRxProperty.INDEX_managerIP] = rx.getManagerIP();
        columns[KeDevice.TableRxProperty.INDEX_managerPort] = rx.getManagerPort();
        columns[KeDevice.TableRxProperty.INDEX_modeFlag] = rx.getModeFlag();
        columns[KeDevice.TableRxProperty.INDEX_passwdEnFlag] = rx.isPasswdEnFlag();
        columns[KeDevice.TableRxProperty.INDEX_password] = rx.getPassword();
        columns[KeDevice.TableRxProperty.INDEX_videoEnFlag] = rx.isVideoEnFlag();
        columns[KeDevice.TableRxProperty.INDEX_audioEnFlag] = rx.isAudioEnFlag();
        columns[KeDevice.TableRxProperty.INDEX_usbEnFlag] = rx.isUSBEnFlag();
        columns[KeDevice.TableRxProperty.INDEX_rsEnFlag] = rx.isResetDefaultFlag();
        columns[KeDevice.TableRxProperty.INDEX_logToDevEn] = rx.isLoginRequired();
        columns[KeDevice.TableRxProperty.INDEX_logToAtenEn] = rx.isLogToAtenSrvEn();
        columns[KeDevice.TableRxProperty.INDEX_logToAtenMac] = rx.getAtenLogSrvMac();
        columns[KeDevice.TableRxProperty.INDEX_logToAtenPort] = rx.getAtenLogSrvPort();
        columns[KeDevice.TableRxProperty.INDEX_logToSyslogEn] = rx.isLogToLogSrvEn();
        columns[KeDevice.TableRxProperty.INDEX_logToSyslogIP] = rx.getLogSrvIP();
        columns[KeDevice.TableRxProperty.INDEX_logToSyslogPort] = rx.getLogSrvPort();
        columns[KeDevice.TableRxProperty.INDEX_location] = rx.getLocation();

		// As for transmitters, only these literal positions are written, whatever else the array
		// holds.
		int[] columnIndex = new int[]{
	        2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,
        	22,23,24,25,26,27,28,
        	41
        	}; // columns to update
		String condition = "deviceId = '" + escapeSql(rx.getId()) + "'";
		
		return dbDevice.updateRxProperty(dbAccess, columns, columnIndex, condition);
    }
   
    @Override
    public Receiver add(Receiver rx) throws DataAccessException {
        // Add RxBasic profile
        Object[] columns = new Object[KeDevice.TableRxBasic.columns.length];
        
        columns[KeDevice.TableRxBasic.INDEX_deviceId] = rx.getId();
        columns[KeDevice.TableRxBasic.INDEX_deviceName] = rx.getName();
        columns[KeDevice.TableRxBasic.INDEX_deviceMode] = 0;
        columns[KeDevice.TableRxBasic.INDEX_deviceStatus] = 1;
        // Same fixed mode and status as a transmitter, but type 2 instead of 1.
        columns[KeDevice.TableRxBasic.INDEX_deviceType] = 2;
        columns[KeDevice.TableRxBasic.INDEX_deviceMac] = rx.getMacAddressStr();
        columns[KeDevice.TableRxBasic.INDEX_deviceAddress] = rx.getActiveIPAddr().getHostAddress();

        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        // A null id means the insert failed, as with addTransmitter, and the property step is
        // skipped.
        String deviceId = dbDevice.addReceiver(dbAccess, columns);
        
        if(deviceId == null) {
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        if(accessUpdateRxProperty(dbAccess, rx) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }
        
        KeDbAccess.recycleAccess(dbAccess);
        return rx;
    }
    
    /**
     * Writes a target's permission byte, stream count, bound flag, location, and video, audio, USB
     * and serial mapping ids into its property row. The KM and second video slots are filled with
     * empty strings rather than with values from target.
     */
    private int accessUpdateTargetProperty(KeDbAccess dbAccess, POJO_Target target) {
		// Update TargetProperty
		Object[] columns = new Object[KeDevice.TableTargetProperty.columns.length];
		// A byte survives the round trip: a perm of -56 is stored as -56, and generateTarget's
		// 0xFF mask and byte cast turn it back into -56.
		columns[KeDevice.TableTargetProperty.INDEX_permission] = (int)target.getPerm(); 	// perm
		columns[KeDevice.TableTargetProperty.INDEX_streams] = (int)target.getStreams();	// streams
		columns[KeDevice.TableTargetProperty.INDEX_boundFlag] = target.isBound();	// isBound
		columns[KeDevice.TableTargetProperty.INDEX_mapKM] = "";
		columns[KeDevice.TableTargetProperty.INDEX_mapVIDEO] = target.getVideoId();	// videoId
		columns[KeDevice.TableTargetProperty.INDEX_mapAUDIO] = target.getAudioId();	// audioId
		columns[KeDevice.TableTargetProperty.INDEX_mapUSB] = target.getUsbId();	// usbId
		columns[KeDevice.TableTargetProperty.INDEX_mapSERIAL] = target.getSerialId();	// serialId
		columns[KeDevice.TableTargetProperty.INDEX_mapVIDEO2] = "";
		columns[KeDevice.TableTargetProperty.INDEX_location] = target.getLocation();	// location
		int[] columnIndex = new int[]{1,2,3,4,5,6,7,8,9,10}; // columns to update
		String condition = "targetId = '" + escapeSql(target.getId()) + "'";
		return dbAccess.tableUpdate(KeDevice.TableTargetProperty.table, columns, columnIndex, condition);
    }
    
    /**
     * Add On Target into database
     * @param target the Target Object to be added
     * @return: the new added Target Object
     * @throws DataAccessException on failure
     */
    @Override
    public POJO_Target add(POJO_Target target) throws DataAccessException {
        // Add TargetBasic profile
        Object[] columns = new Object[KeDevice.TableTargetBasic.columns.length];
        
        columns[KeDevice.TableTargetBasic.INDEX_targetId] = target.getId();
        columns[KeDevice.TableTargetBasic.INDEX_targetName] = target.getName();
        columns[KeDevice.TableTargetBasic.INDEX_description] = target.getDescription();

        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        // addTarget returns null on failure. The returned id is not used further, because target
        // already carries its own id.
        String id = dbDevice.addTarget(dbAccess, columns);
        
        if(id == null) {
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }
        
        if(accessUpdateTargetProperty(dbAccess, target) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }
        
        KeDbAccess.recycleAccess(dbAccess);
        return target;
    }

    /**
     * Joins the elements with the separator between them. For example, {"a","b","c"} with ","
     * gives "a,b,c". The last element is appended after the loop, so no separator trails the
     * result. A null array yields null.
     */
    private String joinString(String[] array, String with) {
    	if(array == null)
    		return null;
		StringBuffer buf = new StringBuffer();
		int cnt = 0;
		int length = array.length;
		for(cnt = 0; cnt < (length - 1); ++cnt) {
			buf.append(array[cnt]);
			buf.append(with);
		}
		buf.append(array[cnt]);

		return buf.toString();
    }

    /**
     * Add One Preset into database
     * @param preset the preset to add
     */
    @Override
    public Preset add(Preset preset) throws DataAccessException {
    	// Add Preset
    	Object[] columns = new Object[KeDevice.TablePresetBasic.columns.length];

    	columns[KeDevice.TablePresetBasic.INDEX_presetName] = preset.getName();	// name
		columns[KeDevice.TablePresetBasic.INDEX_description] = preset.getDescription();	// description
    	columns[KeDevice.TablePresetBasic.INDEX_presetType] = preset.getType(); // type
    	columns[KeDevice.TablePresetBasic.INDEX_connMode] = (int) preset.getDefaultConnMode();	// connMode

        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        // addPreset returns the new numeric id, or a negative number on failure. The preset object
        // then carries the id as a string from Preset.idToHexString, while the item rows keep the
        // integer.
        int npresetId = dbDevice.addPreset(dbAccess, columns);

        if(npresetId < 0) {
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        // Save presetID to preset
        preset.setId(Preset.idToHexString(npresetId));
        // Add PresetItems
    	for(PresetItem item : preset.getItems()){
    		// Add PresetItems for each Item
        	columns = new Object[KeDevice.TablePresetItem.columns.length];
        	
    		columns[KeDevice.TablePresetItem.INDEX_presetId] = npresetId;	// presetId
    		// Receiver ids and target ids are each stored as one comma-joined string per item.
    		// getPresets and getPreset pass these strings back to PresetItem without splitting
    		// them.
    		columns[KeDevice.TablePresetItem.INDEX_rxIDs] = joinString(item.getRxids(), ",");	// outputs
    		columns[KeDevice.TablePresetItem.INDEX_targetIDs] = joinString(item.getTargetIds(), ","); // targets

            // One row is inserted per item, and the result of addPresetItem is not checked.
            dbDevice.addPresetItem(dbAccess, columns);
    	}

        KeDbAccess.recycleAccess(dbAccess);
    
        return preset;
    }

    /**
     * Modify one existing Tx
     * @param tx : transmitter to update
     * @return: the updated transmitter
     */
    @Override
    public Transmitter modify(Transmitter tx) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        // The device must already exist in the basic table. Otherwise DEVICE_NOT_FOUND is thrown
        // before any write.
        if(!dbDevice.checkDeviceIdExist(dbAccess, KeDevice.TableTxBasic.table,
                tx.getId())) {
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.DEVICE_NOT_FOUND);
        }

        // The rename and the property update run one after the other on one connection. If the
        // second step returns -1, the rename has already been applied when FAIL is thrown.
        if(accessUpdateTxBasic(dbAccess, tx) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        if(accessUpdateTxProperty(dbAccess, tx) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }
        
        KeDbAccess.recycleAccess(dbAccess);

        return tx;
    }


    /**
     * Modify one existing Rx
     * @param rx : receiver to update
     * @return: the updated receiver
     */
    @Override
    public Receiver modify(Receiver rx) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        // Same sequence as modify(Transmitter): existence check, rename, then property update, for
        // the receiver tables.
        if(!dbDevice.checkDeviceIdExist(dbAccess, KeDevice.TableRxBasic.table,
                rx.getId())) {
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.DEVICE_NOT_FOUND);
        }

        if(accessUpdateRxBasic(dbAccess, rx) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        if(accessUpdateRxProperty(dbAccess, rx) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }
        
        KeDbAccess.recycleAccess(dbAccess);

        return rx;
    }

    /**
     * Modify One Target into database
     * @param target the Target Object to be modify
     * @throws DataAccessException on failure
     */
    @Override
    public POJO_Target modify(POJO_Target target) throws DataAccessException {
    	// A target missing from the basic table is reported as FAIL here, while the device
    	// modifies report DEVICE_NOT_FOUND.
    	String whereClause = "WHERE targetId = '" + escapeSql(target.getId()) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        if(!dbAccess.checkRecordExist(KeDevice.TableTargetBasic.table, whereClause)) {
            KeDbAccess.recycleAccess(dbAccess);
        	throw new DataAccessException(EC.FAIL);
        }
        
        // Update TargetBasic
        Object[] columns = new Object[KeDevice.TableTargetBasic.columns.length];
        columns[KeDevice.TableTargetBasic.INDEX_targetName] = target.getName(); 			// -- name
        columns[KeDevice.TableTargetBasic.INDEX_description] = target.getDescription(); 	// -- description

        // Literal positions for the name and description columns, as in the other basic-table
        // updates.
        int[] columnIndex = new int[]{1, 2};  // columns to update
        String condition = "targetId = '" + escapeSql(target.getId()) + "'";
        
        if(dbAccess.tableUpdate(KeDevice.TableTargetBasic.table, columns, columnIndex, condition) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        // Update TargetProperty
        if(accessUpdateTargetProperty(dbAccess, target) == -1) {
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }
        
        KeDbAccess.recycleAccess(dbAccess);

        return target;
    }

    /**
     * Modify one Preset into database
     * @param preset the preset to update
     */
    @Override
    public Preset modify(Preset preset) throws DataAccessException {
    	// getIntId supplies the numeric key that the table uses. It is already an int, so it is
    	// concatenated without intLiteral.
    	int nPresetId = preset.getIntId();
    	
    	String whereClause = "WHERE presetId = " + nPresetId;
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        if(!dbAccess.checkRecordExist(KeDevice.TablePresetBasic.table, whereClause)){
        	KeDbAccess.recycleAccess(dbAccess);
        	throw new DataAccessException(EC.FAIL);
        }
        
        // Update Preset
        Object[] columns = new Object[KeDevice.TablePresetBasic.columns.length];

        columns[KeDevice.TablePresetBasic.INDEX_presetName] = preset.getName();			// name
        columns[KeDevice.TablePresetBasic.INDEX_description] = preset.getDescription(); 	// description
        columns[KeDevice.TablePresetBasic.INDEX_presetType] = preset.getType();			// type
        columns[KeDevice.TablePresetBasic.INDEX_connMode] = (int)preset.getDefaultConnMode();	// connMode
        
        int[] columnIndex = new int[]{1, 2, 3, 4};  // columns to update
        String condition = "presetId = " + nPresetId;
        
        if(dbAccess.tableUpdate(KeDevice.TablePresetBasic.table, columns, columnIndex, condition) == -1){
        	KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        // Delete all old presetItems
		String strSql = dbAccess.sqlDeleteRecords(KeDevice.TablePresetItem.table.name, whereClause);
		dbAccess.executeStatement(strSql);

		// Add new PresetItems
    	for(PresetItem item : preset.getItems()){
    		// Add PresetItems for each Item
        	columns = new Object[KeDevice.TablePresetItem.columns.length];

    		columns[KeDevice.TablePresetItem.INDEX_presetId] = nPresetId;	// presetId
    		columns[KeDevice.TablePresetItem.INDEX_rxIDs] = joinString(item.getRxids(), ",");	// outputs
    		columns[KeDevice.TablePresetItem.INDEX_targetIDs] = joinString(item.getTargetIds(), ","); // targets
            dbDevice.addPresetItem(dbAccess, columns);
    	}
        
    	KeDbAccess.recycleAccess(dbAccess);
        
        return preset;
    }
    
    /**
     * Delete One Tx in database
     * 
     * @param id: transmitter'id to be deleted.
     * @return: 1 on success, -1 on failed
     */
    @Override
    public int removeTransmitter(String id) throws DataAccessException {
    	// Only the basic transmitter table is named in this DELETE. The boolean from
    	// executeStatement becomes 1 or -1.
    	String whereClause = "WHERE deviceId = '" + escapeSql(id) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	String strSql = dbAccess.sqlDeleteRecords(KeDevice.TableTxBasic.table.name, whereClause);

    	boolean result = dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);

    	return (result == true)?1:-1;
    }

    /**
     * Delete One Rx in database
     * 
     * @param id: receiver'id to be deleted.
     * @return: 1 on success, -1 on failed
     */
    @Override
    public int removeReceiver(String id) throws DataAccessException {
    	// Only the basic receiver table is named in this DELETE, and the result is mapped to 1 or
    	// -1 as for transmitters.
    	String whereClause = "WHERE deviceId = '" + escapeSql(id) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	String strSql = dbAccess.sqlDeleteRecords(KeDevice.TableRxBasic.table.name, whereClause);

        boolean result = dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);

    	return (result == true)?1:-1;
    }

    /**
     * Delete One Target via TargetId
     * 
     * @param id : targetid to be deleted.
     * @return: 1 on success, -1 on failed
     */
    @Override
    public int removeTarget(String id) throws DataAccessException {
    	// Only the basic target table is named in this DELETE. Target permissions have their own
    	// removeTargetPerm.
    	String whereClause = "WHERE targetId = '" + escapeSql(id) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	String strSql = dbAccess.sqlDeleteRecords(KeDevice.TableTargetBasic.table.name, whereClause);

    	boolean result = dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);

    	return (result == true)?1:-1;
    }

    /**
     * Delete One Preset via presetId
     * @param id preset id
     * @return 1 on success, -1 on failed
     */
    @Override
    public int removePreset(String id) throws DataAccessException {
    	// Preset.idToInt turns the string id back into the integer key of the table. Only the
    	// basic preset table is named in this DELETE.
    	String whereClause = "WHERE presetId = " + Preset.idToInt(id);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	String strSql = dbAccess.sqlDeleteRecords(KeDevice.TablePresetBasic.table.name, whereClause);

    	boolean result = dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);

    	return (result == true)?1:-1;
    }
    
    /**
     * Rebuilds a Transmitter from one basic row and one property row, which the callers pair for
     * the same deviceId. The activeIPType argument is a fixed 1, and the remaining settings are
     * applied through setters after construction.
     */
    private Transmitter generateTransmitter(Object[] columnsBasic, Object[] columnsProperty) {
    	Transmitter tx = new Transmitter(
            (String) columnsBasic[KeDevice.TableTxBasic.INDEX_deviceId], // deviceId
            (String) columnsBasic[KeDevice.TableTxBasic.INDEX_deviceName], // deviceName
            (String) columnsProperty[KeDevice.TableTxProperty.INDEX_description], // description
            (String) columnsProperty[KeDevice.TableTxProperty.INDEX_location], // location,
            ((Integer) columnsBasic[KeDevice.TableTxBasic.INDEX_deviceMode]).intValue(), // version
            (String) columnsBasic[KeDevice.TableTxBasic.INDEX_deviceAddress], // activeIP
            1, 			// activeIPType
            (String) columnsBasic[KeDevice.TableTxBasic.INDEX_deviceMac], // macAddress
            (String) columnsProperty[KeDevice.TableTxProperty.INDEX_txVideoMCastIp], // video multicast IP
            (String) columnsProperty[KeDevice.TableTxProperty.INDEX_txAudioMCastIp], // audio multicast IP
            ((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_txBgRefresh]).intValue(), // refresh interval
            ((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_txColorDepth]).intValue(), // color depth
            ((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_txBandwidth]).intValue(), // bandwidth limit
            ((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_txSampleRate]).intValue(), // sampling rate
            ((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_txEdidMode]).intValue());
        
        tx.setIpInstallerFlag((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_ipInstaller]);
        tx.setDhcpFlag((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_ipDhcp]);
        tx.setIpAddr((String) columnsProperty[KeDevice.TableTxProperty.INDEX_ipAddress]);
        tx.setNetmask((String) columnsProperty[KeDevice.TableTxProperty.INDEX_ipNetmask]);
        tx.setGw((String) columnsProperty[KeDevice.TableTxProperty.INDEX_ipGateway]);
        tx.setDnsFlag((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_ipDnsFlag]);
        tx.setDns1((String) columnsProperty[KeDevice.TableTxProperty.INDEX_ipDns1]);
        tx.setDns2((String) columnsProperty[KeDevice.TableTxProperty.INDEX_ipDns2]);
        tx.setManagerIP((String) columnsProperty[KeDevice.TableTxProperty.INDEX_managerIP]);
        tx.setManagerPort(((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_managerPort]));
        tx.setModeFlag(((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_modeFlag]));
        tx.setPasswdEnFlag((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_passwdEnFlag]);
        tx.setPassword((String) columnsProperty[KeDevice.TableTxProperty.INDEX_password]);
        tx.setVideoEnFlag((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_videoEnFlag]);
        tx.setAudioEnFlag((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_audioEnFlag]);
        tx.setUSBEnFlag((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_usbEnFlag]);
        tx.setRSEnFlag((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_rsEnFlag]);
        tx.setLogToAtenSrvEn((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_logToAtenEn]);
        tx.setAtenLogSrvMac((String) columnsProperty[KeDevice.TableTxProperty.INDEX_logToAtenMac]);
        tx.setAtenLogSrvPort((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_logToAtenPort]);
        tx.setLogToLogSrvEn((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_logToSyslogEn]);
        tx.setLogSrvIP((String) columnsProperty[KeDevice.TableTxProperty.INDEX_logToSyslogIP]);
        tx.setLogSrvPort((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_logToSyslogPort]);
        
        tx.setVideoMCastEn((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_txVideoMCastEn]);
        tx.setVideoMCastIP((String) columnsProperty[KeDevice.TableTxProperty.INDEX_txVideoMCastIp]);
        tx.setAudioMCastEn((Boolean) columnsProperty[KeDevice.TableTxProperty.INDEX_txAudioMCastEn]);
        tx.setAudioMCastIP((String) columnsProperty[KeDevice.TableTxProperty.INDEX_txAudioMCastIp]);
        tx.setVideoQty((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_txVideoQty]);

        // Unpacks the modes that accessUpdateTxProperty ORed together. For example, a value with
        // only the OPERATION_OCCUPY bit set gives setOccupyEn true and the other three false.
        int operationMode = ((Integer) columnsProperty[KeDevice.TableTxProperty.INDEX_txOperationMode]).intValue();
        tx.setExeclusiveEn((operationMode & KeDevice.TableTxProperty.OPERATION_EXECLUSIVE) != 0);
        tx.setOccupyEn((operationMode & KeDevice.TableTxProperty.OPERATION_OCCUPY) != 0);
        tx.setShareEn((operationMode & KeDevice.TableTxProperty.OPERATION_SHARE) != 0);
        tx.setViewOnlyEn((operationMode & KeDevice.TableTxProperty.OPERATION_VIEWONLY) != 0);

        return tx;
    }

    @Override
    public Transmitter[] getTransmitters() throws DataAccessException {
    	String condition = "ORDER BY deviceId";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	ArrayList<Object[]> listObjectsBasic = dbAccess.tableSelectWithCondition(
			        KeDevice.TableTxBasic.table, condition);
    	
    	int size = listObjectsBasic.size();
    	
    	Transmitter[] txs = new Transmitter[size];
    	
    	int cnt = 0;
    	Object[] columnsBasic;
    	Object[] columnsProperty;
    	Transmitter tx;
    	
    	ArrayList<Object[]> listObjectsProperty = dbAccess.tableSelectWithCondition(
			        KeDevice.TableTxProperty.table, condition);
    	
    	// The count check runs before the loop, so get(cnt) below stays within the property list.
    	if(listObjectsProperty.size() != size) {
            KeDbAccess.recycleAccess(dbAccess);
    		throw new DataAccessException(EC.FAIL);
    	}
    	
    	for (Iterator<Object[]> iter = listObjectsBasic.iterator(); iter.hasNext(); cnt++) {
            columnsBasic = iter.next();
            columnsProperty = listObjectsProperty.get(cnt);
            tx = generateTransmitter(columnsBasic, columnsProperty);
            txs[cnt] = tx;
    	}
        KeDbAccess.recycleAccess(dbAccess);
    	
    	return txs;
    }

    /**
     * Receiver counterpart of generateTransmitter. The three remote IP columns are passed to the
     * constructor and then set again through setTxVideoIP, setTxAudioIP and setTxUSBIP.
     */
    private Receiver generateReceiver(Object[] columnsBasic, Object[] columnsProperty) {
    	Receiver rx = new Receiver(
            (String) columnsBasic[KeDevice.TableRxBasic.INDEX_deviceId], // deviceId
            (String) columnsBasic[KeDevice.TableRxBasic.INDEX_deviceName], // deviceName
            (String) columnsProperty[KeDevice.TableRxProperty.INDEX_description], // description
            (String) columnsProperty[KeDevice.TableRxProperty.INDEX_location], // location,
            ((Integer) columnsBasic[KeDevice.TableRxBasic.INDEX_deviceMode]).intValue(), // version
            (String) columnsBasic[KeDevice.TableRxBasic.INDEX_deviceAddress], // activeIP
            1, 			// activeIPType
            (String) columnsBasic[KeDevice.TableRxBasic.INDEX_deviceMac], // macAddress
            (String) columnsProperty[KeDevice.TableRxProperty.INDEX_rxRemoteVideoIp], // txVideoIP
            (String) columnsProperty[KeDevice.TableRxProperty.INDEX_rxRemoteAudioIp],
            (String) columnsProperty[KeDevice.TableRxProperty.INDEX_rxRemoteUSBIp]);
        
        rx.setIpInstallerFlag((Integer) columnsProperty[KeDevice.TableRxProperty.INDEX_ipInstaller]);
        rx.setDhcpFlag((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_ipDhcp]);
        rx.setIpAddr((String) columnsProperty[KeDevice.TableRxProperty.INDEX_ipAddress]);
        rx.setNetmask((String) columnsProperty[KeDevice.TableRxProperty.INDEX_ipNetmask]);
        rx.setGw((String) columnsProperty[KeDevice.TableRxProperty.INDEX_ipGateway]);
        rx.setDnsFlag((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_ipDnsFlag]);
        rx.setDns1((String) columnsProperty[KeDevice.TableRxProperty.INDEX_ipDns1]);
        rx.setDns2((String) columnsProperty[KeDevice.TableRxProperty.INDEX_ipDns2]);
        rx.setManagerIP((String) columnsProperty[KeDevice.TableRxProperty.INDEX_managerIP]);
        rx.setManagerPort(((Integer) columnsProperty[KeDevice.TableRxProperty.INDEX_managerPort]));
        rx.setModeFlag(((Integer) columnsProperty[KeDevice.TableRxProperty.INDEX_modeFlag]));
        rx.setPasswdEnFlag((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_passwdEnFlag]);
        rx.setPassword((String) columnsProperty[KeDevice.TableRxProperty.INDEX_password]);
        rx.setVideoEnFlag((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_videoEnFlag]);
        rx.setAudioEnFlag((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_audioEnFlag]);
        rx.setUSBEnFlag((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_usbEnFlag]);
        rx.setResetDefaultFlag((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_rsEnFlag]);
        rx.setLoginRequired((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_logToDevEn]);
        rx.setLogToAtenSrvEn((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_logToAtenEn]);
        rx.setAtenLogSrvMac((String) columnsProperty[KeDevice.TableRxProperty.INDEX_logToAtenMac]);
        rx.setAtenLogSrvPort((Integer) columnsProperty[KeDevice.TableRxProperty.INDEX_logToAtenPort]);
        rx.setLogToLogSrvEn((Boolean) columnsProperty[KeDevice.TableRxProperty.INDEX_logToSyslogEn]);
        rx.setLogSrvIP((String) columnsProperty[KeDevice.TableRxProperty.INDEX_logToSyslogIP]);
        rx.setLogSrvPort((Integer) columnsProperty[KeDevice.TableRxProperty.INDEX_logToSyslogPort]);
        
        rx.setTxAudioIP((String) columnsProperty[KeDevice.TableRxProperty.INDEX_rxRemoteAudioIp]);
        rx.setTxUSBIP((String) columnsProperty[KeDevice.TableRxProperty.INDEX_rxRemoteUSBIp]);
        rx.setTxVideoIP((String) columnsProperty[KeDevice.TableRxProperty.INDEX_rxRemoteVideoIp]);

        return rx;
    }

    @Override
    public Receiver[] getReceivers() throws DataAccessException {
    	String condition = "ORDER BY deviceId";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	ArrayList<Object[]> listObjectsBasic = dbAccess.tableSelectWithCondition(
			        KeDevice.TableRxBasic.table, condition);
    	
    	int size = listObjectsBasic.size();
    	
    	Receiver[] rxs = new Receiver[size];
    	
    	int cnt = 0;
    	Object[] columnsBasic;
    	Object[] columnsProperty;
    	Receiver rx;
    	
    	ArrayList<Object[]> listObjectsProperty = dbAccess.tableSelectWithCondition(
			        KeDevice.TableRxProperty.table, condition);
        KeDbAccess.recycleAccess(dbAccess);

    	if(listObjectsProperty.size() != size) {
    		throw new DataAccessException(EC.FAIL);
    	}
    	
    	for (Iterator<Object[]> iter = listObjectsBasic.iterator(); iter.hasNext(); cnt++) {
            columnsBasic = iter.next();
            columnsProperty = listObjectsProperty.get(cnt);
            rx = generateReceiver(columnsBasic, columnsProperty);
            rxs[cnt] = rx;
    	}
    	return rxs;
    }

    /**
     * Builds a POJO_Target from one basic row and one property row. The permission and stream
     * columns are reduced to their low eight bits and cast to byte.
     */
    private POJO_Target generateTarget(Object[] columnsBasic, Object[] columnsProperty) {
    	POJO_Target target = new POJO_Target(
                (String) columnsBasic[KeDevice.TableTargetBasic.INDEX_targetId], // targetId
                (String) columnsBasic[KeDevice.TableTargetBasic.INDEX_targetName], // targetName
                (String) columnsBasic[KeDevice.TableTargetBasic.INDEX_description], // description
                (String) columnsProperty[KeDevice.TableTargetProperty.INDEX_location], // location,
                (byte)((((Integer)columnsProperty[KeDevice.TableTargetProperty.INDEX_permission]).intValue()) & 0xFF), // perm
                (byte)((((Integer)columnsProperty[KeDevice.TableTargetProperty.INDEX_streams]).intValue()) & 0xFF), // streams
                ((Boolean)columnsProperty[KeDevice.TableTargetProperty.INDEX_boundFlag]).booleanValue(), // bound
                (String) columnsProperty[KeDevice.TableTargetProperty.INDEX_mapVIDEO], // videoId
                (String) columnsProperty[KeDevice.TableTargetProperty.INDEX_mapAUDIO], // audioId
                (String) columnsProperty[KeDevice.TableTargetProperty.INDEX_mapUSB], // usbId
                (String) columnsProperty[KeDevice.TableTargetProperty.INDEX_mapSERIAL] // serialId
            );

    	return target;
    }
    
    @Override
    public POJO_Target[] getTargets() throws DataAccessException {
    	String condition = "ORDER BY targetId";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	
    	ArrayList<Object[]> listObjectsBasic = dbAccess.tableSelectWithCondition(
			        KeDevice.TableTargetBasic.table, condition);
    	
    	int size = listObjectsBasic.size();
    	
    	POJO_Target[] targets = new POJO_Target[size];
    	
    	int cnt = 0;
    	Object[] columnsBasic;
    	Object[] columnsProperty;
    	POJO_Target target;
    	
    	ArrayList<Object[]> listObjectsProperty = dbAccess.tableSelectWithCondition(
			        KeDevice.TableTargetProperty.table, condition);
        KeDbAccess.recycleAccess(dbAccess);

    	for (Iterator<Object[]> iter = listObjectsBasic.iterator(); iter.hasNext(); cnt++) {
            columnsBasic = iter.next();
            columnsProperty = listObjectsProperty.get(cnt);
            target = generateTarget(columnsBasic, columnsProperty);
            targets[cnt] = target;
    	}
    	
    	return targets;
    }

    @Override
    public Preset[] getPresets() throws DataAccessException {
    	String condition = "ORDER BY presetId";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	ArrayList<Object[]> listObjectsBasic = dbAccess.tableSelectWithCondition(
			        KeDevice.TablePresetBasic.table, condition);
    	
    	int size = listObjectsBasic.size();
    	
    	Preset[] presets = new Preset[size];
    	
    	int cnt = 0;
    	Object[] columnsBasic;

    	for (Iterator<Object[]> iter = listObjectsBasic.iterator(); iter.hasNext(); cnt++) {
            columnsBasic = iter.next();
            // The integer id is kept for the item query. Only its string form is given to the
            // Preset object.
            int npresetid = ((Integer) columnsBasic[KeDevice.TablePresetBasic.INDEX_presetId]).intValue();
            int connMode = ((Integer) columnsBasic[KeDevice.TablePresetBasic.INDEX_connMode]).intValue();
            presets[cnt] = new Preset(
			            Preset.idToHexString(npresetid),
                (String) columnsBasic[KeDevice.TablePresetBasic.INDEX_presetName],
                (String) columnsBasic[KeDevice.TablePresetBasic.INDEX_description],
                ((Integer) columnsBasic[KeDevice.TablePresetBasic.INDEX_presetType]).intValue(),
                (byte) connMode);

            ArrayList<PresetItem> listItem = new ArrayList<PresetItem>();
            String whereClause = "WHERE presetId = " + npresetid;
        	ArrayList<Object[]> listObjectItems = dbAccess.tableSelectWithCondition(
			        KeDevice.TablePresetItem.table, whereClause);
            PresetItem item;
            for (Iterator<Object[]> iterItem = listObjectItems.iterator(); iterItem.hasNext();) {
                Object[] objectsItem = iterItem.next();
                String rxIds = (String) objectsItem[KeDevice.TablePresetItem.INDEX_rxIDs];
                String targetIds = (String) objectsItem[KeDevice.TablePresetItem.INDEX_targetIDs];
                item = new PresetItem(rxIds, targetIds);
                listItem.add(item);
            }
            presets[cnt].setItems(listItem.toArray(new PresetItem[0]));
    	}
        KeDbAccess.recycleAccess(dbAccess);
    	return presets;
    }

    @Override
    public Receiver getReceiver(String rxid) throws DataAccessException {

    	String condition = "WHERE deviceId = '" + escapeSql(rxid) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
		Object[] columnsBasic = dbAccess.tableFirstRecordWithCondition(KeDevice.TableRxBasic.table, condition);
    	if(columnsBasic == null) {
            KeDbAccess.recycleAccess(dbAccess);
    		return null; // rx not found		
    	}
		Object[] columnsProperty = dbAccess.tableFirstRecordWithCondition(KeDevice.TableRxProperty.table, condition);

        Receiver rx = generateReceiver(columnsBasic, columnsProperty);

        KeDbAccess.recycleAccess(dbAccess);
        return rx;
    }

    /**
     * Get a target via target id
     * @param targetid the target id to be looked for
     * @return: if the target exists, return the target object
     * 			Or return null
     */
    @Override
    public POJO_Target getTarget(String targetid) throws DataAccessException {

    	// Same lookup as getReceiver, for targets: null when the basic row is missing, otherwise
    	// basic and property rows combined through generateTarget.
    	String condition = "WHERE targetId = '" + escapeSql(targetid) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
		Object[] columnsBasic = dbAccess.tableFirstRecordWithCondition(KeDevice.TableTargetBasic.table, condition);
    	if(columnsBasic == null) {
            KeDbAccess.recycleAccess(dbAccess);
    		return null; // target not found		
    	}
		Object[] columnsProperty = dbAccess.tableFirstRecordWithCondition(KeDevice.TableTargetProperty.table, condition);
		POJO_Target target = generateTarget(columnsBasic, columnsProperty);

        KeDbAccess.recycleAccess(dbAccess);
		return target;
    }

    @Override
    public Transmitter getTransmitter(String txid) throws DataAccessException {
    	// Transmitter version of the same two-step lookup, keyed by the quoted deviceId.
    	String condition = "WHERE deviceId = '" + escapeSql(txid) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
		Object[] columnsBasic = dbAccess.tableFirstRecordWithCondition(KeDevice.TableTxBasic.table, condition);
    	if(columnsBasic == null) {
            KeDbAccess.recycleAccess(dbAccess);
    		return null; // tx not found		
    	}
		Object[] columnsProperty = dbAccess.tableFirstRecordWithCondition(KeDevice.TableTxProperty.table, condition);
		Transmitter tx = generateTransmitter(columnsBasic, columnsProperty);

        KeDbAccess.recycleAccess(dbAccess);
		return tx;
    }

    @Override
    public Preset getPreset(String presetid) throws DataAccessException {
    	int nPresetId = Preset.idToInt(presetid);
    	String condition = "WHERE presetId = " + nPresetId;

        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
		Object[] columnsBasic = dbAccess.tableFirstRecordWithCondition(KeDevice.TablePresetBasic.table, condition);
        if (columnsBasic == null) {
            KeDbAccess.recycleAccess(dbAccess);
    		return null; // preset not found		
    	}

    	int connMode = (Integer)columnsBasic[KeDevice.TablePresetBasic.INDEX_connMode];
    	Preset preset = new Preset(Preset.idToHexString(nPresetId),
    									(String)columnsBasic[KeDevice.TablePresetBasic.INDEX_presetName],
    									(String)columnsBasic[KeDevice.TablePresetBasic.INDEX_description],
    									((Integer) columnsBasic[KeDevice.TablePresetBasic.INDEX_presetType]).intValue(),
    									(byte)connMode);
        
        ArrayList<PresetItem> listItem = new ArrayList<PresetItem>();
    	ArrayList<Object[]> listObjectItems = dbAccess.tableSelectWithCondition(
			        KeDevice.TablePresetItem.table, condition);
        // The connection is returned before the items are converted, because only the fetched rows
        // are used from here on.
        KeDbAccess.recycleAccess(dbAccess);

        PresetItem item;
        String rxIds;
        String targetIds;
        for (Iterator<Object[]> iterItem = listObjectItems.iterator(); iterItem.hasNext();) {
            Object[] objectsItem = iterItem.next();
            rxIds = (String) objectsItem[KeDevice.TablePresetItem.INDEX_rxIDs];
            targetIds = (String) objectsItem[KeDevice.TablePresetItem.INDEX_targetIDs];
            item = new PresetItem(rxIds, targetIds);
            listItem.add(item);
        }
        preset.setItems(listItem.toArray(new PresetItem[0]));
    	
    	return preset;
    }

    @Override
    public RGroup[] getRGList() throws DataAccessException {
    	String condition = "ORDER BY rgpName";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	ArrayList<Object[]> listRgroup = dbAccess.tableSelectWithCondition(
			        KeDevice.TableRgroupBasic.table, "");
		
		// Each column is described by four strings: the qualified column name, its SQL type, and
		// two further empty entries. generateColumns turns them into the column list for the join
		// query.
		String[] elements = {"KeTableRxBasic.deviceId", "VARCHAR(32)", "", "",
		                     "KeTableRxBasic.deviceName", "VARCHAR(32)", "", ""};
		KeColumn[] columns = KeColumn.generateColumns(elements);
		String source = "KeTableRxRgroup, KeTableRxBasic";

    	int sizeRgroup = listRgroup.size();
    	RGroup[] arrayRgroup = new RGroup[sizeRgroup];
    	
    	int cntArray = 0;
        for (Iterator<Object[]> iterRgroup = listRgroup.iterator(); iterRgroup.hasNext();) {
            Object[] objectsRgroup = iterRgroup.next();
            String rgpid = String.valueOf((Integer) objectsRgroup[KeDevice.TableRgroupBasic.INDEX_rgpId]);
            String rgroupName = (String) objectsRgroup[KeDevice.TableRgroupBasic.INDEX_rgpName];
            String rgroupDescription = (String) objectsRgroup[KeDevice.TableRgroupBasic.INDEX_description];

	    	// Get members
			condition = "WHERE rgpId = " + rgpid;
			// The equality ties each link row to its receiver so that its name can be read. For
			// group 4 the clause reads WHERE rgpId = 4 AND KeTableRxBasic.deviceId =
			// KeTableRxRgroup.deviceId, and a link with no matching receiver row drops out.
			condition += " AND KeTableRxBasic.deviceId = KeTableRxRgroup.deviceId";
	    	
    		ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(
			        columns, source, condition);

	    	int sizeMember = listMember.size();
	    	String[] memberIds = new String[sizeMember];
	    	String[] memberNames = new String[sizeMember];
	    	int cnt = 0;
            for (Iterator<Object[]> iterMember = listMember.iterator(); iterMember.hasNext(); cnt++) {
                Object[] objectsMember = iterMember.next();
                memberIds[cnt] = (String) objectsMember[0];
                memberNames[cnt] = (String) objectsMember[1];
            }
	    	
	    	arrayRgroup[cntArray] = new RGroup(
                rgpid, rgroupName, rgroupDescription, memberIds, memberNames);
	    	
	    	++cntArray;
	    }
        KeDbAccess.recycleAccess(dbAccess);
    	return arrayRgroup;
    }

    /**
     * Get a receiver group via id
     * @param rgid the receiver group id to be looked for
     * @return: if the group exists, return the group object
     * 			Or return null
     */
    @Override
    public RGroup getRGroup(String rgid) throws DataAccessException {

    	// Returns null when the group row is missing. Otherwise its members are read with the same
    	// joined select that getRGList uses.
    	String condition = "WHERE rgpId = " + intLiteral(rgid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
		Object[] objectsBasic = dbAccess.tableFirstRecordWithCondition(KeDevice.TableRgroupBasic.table, condition);
    	if(objectsBasic == null) {
            KeDbAccess.recycleAccess(dbAccess);
    		return null; // rgroup not found		
    	}
    	String rgroupName = (String) objectsBasic[KeDevice.TableRgroupBasic.INDEX_rgpName];
        String rgroupDescription = (String) objectsBasic[KeDevice.TableRgroupBasic.INDEX_description];

    	// Get members
		String[] elements = {"KeTableRxBasic.deviceId", "VARCHAR(32)",
									"", "", "KeTableRxBasic.deviceName",
									"VARCHAR(32)", "", ""};
		KeColumn[] columns = KeColumn.generateColumns(elements);
		String source = "KeTableRxRgroup, KeTableRxBasic";

		condition = condition + " AND KeTableRxBasic.deviceId = KeTableRxRgroup.deviceId";
    	
        ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(columns, source, condition);
        KeDbAccess.recycleAccess(dbAccess);

        int sizeMember = listMember.size();
        String[] memberIds = new String[sizeMember];
        String[] memberNames = new String[sizeMember];
        int cnt = 0;
        for (Iterator<Object[]> iterMember = listMember.iterator(); iterMember.hasNext(); cnt++) {
            Object[] objectsMember = iterMember.next();
            memberIds[cnt] = (String) objectsMember[0];
            memberNames[cnt] = (String) objectsMember[1];
        }
    	
        // The returned group carries the caller's rgid string, not the stored Integer. For
        // example, "04" comes back as "04", although intLiteral ran the query with 4.
        RGroup rgroup = new RGroup(rgid, rgroupName, rgroupDescription, memberIds, memberNames);
		return rgroup;
    }

    @Override
    public RGroup addRGroup(RGroup rgroup) throws DataAccessException {
        Object[] columns = new Object[KeDevice.TableRgroupBasic.columns.length];
        columns[KeDevice.TableRgroupBasic.INDEX_rgpName] = rgroup.getName();
        columns[KeDevice.TableRgroupBasic.INDEX_description] = rgroup.getDescription();
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String id = dbDevice.addRgroup(dbAccess, columns);
        KeDbAccess.recycleAccess(dbAccess);
        // The device helper reports group-insert failure with a leading minus sign, unlike its
        // null return for devices.
        if(id.startsWith("-")){
            throw new DataAccessException(EC.FAIL);
        }
        
        rgroup.setId(id);
        String[] memberIds = rgroup.getMemberIds();
        int size = memberIds.length;
        for (int cnt = 0; cnt < size; ++cnt) {
            addRGroupMember(id, memberIds[cnt]);
        }
        
        return getRGroup(id);
    }

    @Override
    public int removeRGroup(String rgid) throws DataAccessException {
    	String whereClause = "WHERE rgpId = " + intLiteral(rgid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	String strSql = dbAccess.sqlDeleteRecords(KeDevice.TableRgroupBasic.table.name, whereClause);

        boolean result = dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);

        return (result == true)?1:-1;
    }

    @Override
    public POJO_ReceiverShort[] getRGroupMembers(String rgid) throws DataAccessException {
        String condition = "WHERE rgpId = " + intLiteral(rgid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(KeDevice.TableRxRgroup.table, condition);
        KeDbAccess.recycleAccess(dbAccess);

    	int sizeMember = listMember.size();
    	String[] memberIds = new String[sizeMember];
    	POJO_ReceiverShort[] arrayRx = new POJO_ReceiverShort[sizeMember];
    	int cnt = 0;
    	Object[] objectsMember;
    	Receiver rx;
        for (Iterator<Object[]> iter = listMember.iterator(); iter.hasNext(); cnt++) {
            objectsMember = iter.next();
            memberIds[cnt] = (String) objectsMember[0];
            rx = getReceiver(memberIds[cnt]);
            arrayRx[cnt] = new POJO_ReceiverShort(rx);
        }
    	
    	return arrayRx;
    }

    @Override
    public RGroup modifyRGroup(String id, RGroup rgroup) throws DataAccessException {
    	KeTable table = KeDevice.TableRgroupBasic.table;
    	String whereClause = "WHERE rgpId = " + intLiteral(id);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        if(!dbAccess.checkRecordExist(table, whereClause)) {
            KeDbAccess.recycleAccess(dbAccess);
        	throw new DataAccessException(EC.DEVICE_NOT_FOUND);
        }
        
        // Update RgroupBasic
        Object[] columns = new Object[KeDevice.TableRgroupBasic.columns.length];
        columns[KeDevice.TableRgroupBasic.INDEX_rgpName] = rgroup.getName(); 			// -- name
        columns[KeDevice.TableRgroupBasic.INDEX_description] = rgroup.getDescription(); 	// -- description

        int[] columnIndex = new int[]{1, 2};
        String condition = "rgpId = " + intLiteral(id);
        
        if(dbAccess.tableUpdate(KeDevice.TableRgroupBasic.table, columns, columnIndex, condition) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        // Update memberIds
        dbDevice.deleteRxFromRgroupById(dbAccess, id);

        for (int cnt = 0; cnt < rgroup.getMemberIds().length; cnt++) {
            String rxid = rgroup.getMemberIds()[cnt];
            dbDevice.addRxToRgroupById(dbAccess, rxid, id);
        }
        KeDbAccess.recycleAccess(dbAccess);
        
        return getRGroup(id);
    }

    @Override
    public RGroup addRGroupMember(String rgid, String rxid) throws DataAccessException {
    	KeTable table = KeDevice.TableRgroupBasic.table;
    	String condition = "WHERE rgpId = " + intLiteral(rgid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        if(!dbAccess.checkRecordExist(table, condition)) {
            KeDbAccess.recycleAccess(dbAccess);
        	throw new DataAccessException(EC.DEVICE_NOT_FOUND);
        }
    	
    	table = KeDevice.TableRxBasic.table;
    	condition = "WHERE deviceId = '" + escapeSql(rxid) + "'";
        if(!dbAccess.checkRecordExist(table, condition)) {
            KeDbAccess.recycleAccess(dbAccess);
        	throw new DataAccessException(EC.DEVICE_NOT_FOUND);
        }
    	
        dbDevice.addRxToRgroupById(dbAccess, rxid, rgid);
        KeDbAccess.recycleAccess(dbAccess);

        return getRGroup(rgid);
    }

    @Override
    public int removeRGroupMember(String rgid, String rxid) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        int result = dbDevice.deleteRxFromRgroupById(dbAccess, rxid, rgid);
        KeDbAccess.recycleAccess(dbAccess);

        return result;
    }

    @Override
    public TGroup[] getTGList() throws DataAccessException {
    	String condition = "ORDER BY tgpName";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	ArrayList<Object[]> listTgroup = dbAccess.tableSelectWithCondition(
			        KeDevice.TableTgroupBasic.table, "");
		
		String[] elements = {"KeTableTargetBasic.targetId", "VARCHAR(32)", "", "",
		                     "KeTableTargetBasic.targetName", "VARCHAR(32)", "", ""};
		KeColumn[] columns = KeColumn.generateColumns(elements);
		String source = "KeTableTargetTgroup, KeTableTargetBasic";

    	int sizeTgroup = listTgroup.size();
    	TGroup[] arrayTgroup = new TGroup[sizeTgroup];
    	
    	int cntArray = 0;
    	Object[] objectsTgroup;
        String tgpid;
        String tgroupName;
        String tgroupDescription;
        ArrayList<Object[]> listMember;
        for (Iterator<Object[]> iterTgroup = listTgroup.iterator(); iterTgroup.hasNext(); cntArray++) {
            objectsTgroup = iterTgroup.next();
            tgpid = String.valueOf((Integer) objectsTgroup[KeDevice.TableTgroupBasic.INDEX_tgpId]);
            tgroupName = (String) objectsTgroup[KeDevice.TableTgroupBasic.INDEX_tgpName];
            tgroupDescription = (String) objectsTgroup[KeDevice.TableTgroupBasic.INDEX_description];

	    	// Get members
			condition = "WHERE tgpId = " + tgpid;
			// For group 7 the clause reads WHERE tgpId = 7 AND KeTableTargetBasic.targetId =
			// KeTableTargetTgroup.targetId, so only links whose target still has a basic row
			// appear.
			condition += " AND KeTableTargetBasic.targetId = KeTableTargetTgroup.targetId";
	    	
    		listMember = dbAccess.tableSelectWithCondition(
			        columns, source, condition);

	    	int sizeMember = listMember.size();
	    	String[] memberIds = new String[sizeMember];
	    	String[] memberNames = new String[sizeMember];
	    	int cnt = 0;
            Object[] objectsMember;
            for (Iterator<Object[]> iterMember = listMember.iterator(); iterMember.hasNext(); cnt++) {
                objectsMember = iterMember.next();
                memberIds[cnt] = (String) objectsMember[0];
                memberNames[cnt] = (String) objectsMember[1];
            }
	    	
	    	arrayTgroup[cntArray] = new TGroup(
                tgpid, tgroupName, tgroupDescription, memberIds, memberNames);
	    }
        KeDbAccess.recycleAccess(dbAccess);
        
    	return arrayTgroup;
    }


    /**
     * Reads one target group and its member ids and names on the caller's connection, and returns
     * null if the group row is missing. The caller keeps ownership of dbAccess, which lets
     * addTGroup and accessAddTGroupMember reuse it.
     */
    private TGroup accessGetTGroup(KeDbAccess dbAccess, String tgid) {
		String condition = "WHERE tgpId = " + intLiteral(tgid);
		Object[] objectsBasic = dbAccess.tableFirstRecordWithCondition(KeDevice.TableTgroupBasic.table, condition);
    	if(objectsBasic == null) {
    		return null; // group not found
    	}
    	String tgroupName = (String) objectsBasic[KeDevice.TableTgroupBasic.INDEX_tgpName];
		String tgroupDescription = (String) objectsBasic[KeDevice.TableTgroupBasic.INDEX_description];
		
		// Get members
		String[] elements = {"KeTableTargetBasic.targetId", "VARCHAR(32)",
								"", "", "KeTableTargetBasic.targetName",
								"VARCHAR(32)", "", ""};
		KeColumn[] columns = KeColumn.generateColumns(elements);
		String source = "KeTableTargetTgroup, KeTableTargetBasic";
		
		condition = condition + " AND KeTableTargetBasic.targetId = KeTableTargetTgroup.targetId";
		
		ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(columns, source, condition);
		
		int sizeMember = listMember.size();
		String[] memberIds = new String[sizeMember];
		String[] memberNames = new String[sizeMember];
		int cnt = 0;
		Object[] objectsMember;
		for (Iterator<Object[]> iterMember = listMember.iterator(); iterMember.hasNext(); cnt++) {
			objectsMember = iterMember.next();
			memberIds[cnt] = (String) objectsMember[0];
			memberNames[cnt] = (String) objectsMember[1];
		}
		
		// As in getRGroup, the group carries the caller's tgid string, not the normalized integer
		// used in the query.
		TGroup tgroup = new TGroup(tgid, tgroupName, tgroupDescription, memberIds, memberNames);
		return tgroup;
    }
    /**
     * Get a target group via id
     * @param tgid: targetgroup'id
     * @return: if the group exists, return the group object, Or return null
     */
    @Override
    public TGroup getTGroup(String tgid) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        TGroup tgroup = accessGetTGroup(dbAccess, tgid);
        KeDbAccess.recycleAccess(dbAccess);
        return tgroup;
    }

    @Override
    public TGroup addTGroup(TGroup tgroup) throws DataAccessException {
        Object[] columns = new Object[KeDevice.TableTgroupBasic.columns.length];
        columns[KeDevice.TableTgroupBasic.INDEX_tgpName] = tgroup.getName();
        columns[KeDevice.TableTgroupBasic.INDEX_description] = tgroup.getDescription();
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        String id = dbDevice.addTgroup(dbAccess, columns);

        if(id.startsWith("-")){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }
        
        tgroup.setId(id);
        String[] memberIds = tgroup.getMemberIds();
        int size = memberIds.length;
        for (int cnt = 0; cnt < size; ++cnt) {
            accessAddTGroupMember(dbAccess, id, memberIds[cnt]);
        }

        KeDbAccess.recycleAccess(dbAccess);
        return getTGroup(id);
    }

    @Override
    public int removeTGroup(String tgid) throws DataAccessException {
    	String whereClause = "WHERE tgpId = " + intLiteral(tgid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	String strSql = dbAccess.sqlDeleteRecords(KeDevice.TableTgroupBasic.table.name, whereClause);
		
        boolean result = dbAccess.executeStatement(strSql);
        KeDbAccess.recycleAccess(dbAccess);
        
        return (result == true)?1:-1;
    }

    @Override
    public String[] getTGroupMembers(String tgid) throws DataAccessException {
        String condition = "WHERE tgpId = " + intLiteral(tgid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(KeDevice.TableTargetTgroup.table, condition);
        KeDbAccess.recycleAccess(dbAccess);

    	int sizeMember = listMember.size();
    	String[] memberIds = new String[sizeMember];
    	int cnt = 0;
    	Object[] objectsMember;
        for (Iterator<Object[]> iter = listMember.iterator(); iter.hasNext(); cnt++) {
            objectsMember = iter.next();
            memberIds[cnt] = (String) objectsMember[0];
        }
    	
    	return memberIds;
    }

    @Override
    public void setTGroupMembers(String tgid, String[] memberIds) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        dbDevice.deleteTargetFromTgroupById(dbAccess, tgid);

        if (memberIds != null) {
            for (int cnt = 0; cnt < memberIds.length; cnt++) {
                accessAddTGroupMember(dbAccess, tgid, memberIds[cnt]);
            }
        }
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public TGroup modifyTGroup(TGroup tgroup) throws DataAccessException {
        String tgid = tgroup.getId();
    	KeTable table = KeDevice.TableTgroupBasic.table;
    	String whereClause = "WHERE tgpId = " + intLiteral(tgid);
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        if(!dbAccess.checkRecordExist(table, whereClause)) {
            KeDbAccess.recycleAccess(dbAccess);
        	throw new DataAccessException(EC.DEVICE_NOT_FOUND);
        }
        
        // Update TgroupBasic
        Object[] columns = new Object[KeDevice.TableTgroupBasic.columns.length];
        columns[KeDevice.TableTgroupBasic.INDEX_tgpName] = tgroup.getName(); 			// -- name
        columns[KeDevice.TableTgroupBasic.INDEX_description] = tgroup.getDescription(); 	// -- description

        int[] columnIndex = new int[]{1, 2};
        String condition = "tgpId = " + intLiteral(tgid);
        
        if(dbAccess.tableUpdate(KeDevice.TableTgroupBasic.table, columns, columnIndex, condition) == -1){
            KeDbAccess.recycleAccess(dbAccess);
            throw new DataAccessException(EC.FAIL);
        }

        // Update memberIds
        dbDevice.deleteTargetFromTgroupById(dbAccess, tgid);

        for (int cnt = 0; cnt < tgroup.getMemberIds().length; cnt++) {
            String targetId = tgroup.getMemberIds()[cnt];
            dbDevice.addTargetToTgroupById(dbAccess, targetId, tgid);
        }
        KeDbAccess.recycleAccess(dbAccess);

        return getTGroup(tgid);
    }

    /**
     * Links one target to one group on the caller's connection after checking that both rows
     * exist. It returns null instead of throwing when either is missing, and otherwise returns the
     * refreshed group through accessGetTGroup.
     */
    private TGroup accessAddTGroupMember(KeDbAccess dbAccess, String tgid, String targetid)
        throws DataAccessException {
    	
    	KeTable table = KeDevice.TableTgroupBasic.table;
    	String condition = "WHERE tgpId = " + intLiteral(tgid);
        if(!dbAccess.checkRecordExist(table, condition)) {
        	return null;
        }
    	
    	table = KeDevice.TableTargetBasic.table;
    	condition = "WHERE targetId = '" + escapeSql(targetid) + "'";
        if(!dbAccess.checkRecordExist(table, condition)) {
        	return null;
        }
        dbDevice.addTargetToTgroupById(dbAccess, targetid, tgid);

        return accessGetTGroup(dbAccess, tgid);
    }

    @Override
    public TGroup addTGroupMember(String tgid, String targetid) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
    	KeTable table = KeDevice.TableTgroupBasic.table;
    	String condition = "WHERE tgpId = " + intLiteral(tgid);
        if(!dbAccess.checkRecordExist(table, condition)) {
            KeDbAccess.recycleAccess(dbAccess);
        	throw new DataAccessException(EC.DEVICE_NOT_FOUND);
        }
    	
    	table = KeDevice.TableTargetBasic.table;
    	condition = "WHERE targetId = '" + escapeSql(targetid) + "'";
        if(!dbAccess.checkRecordExist(table, condition)) {
            KeDbAccess.recycleAccess(dbAccess);
        	throw new DataAccessException(EC.DEVICE_NOT_FOUND);
        }
    	
        dbDevice.addTargetToTgroupById(dbAccess, targetid, tgid);
        KeDbAccess.recycleAccess(dbAccess);

        return getTGroup(tgid);
    }

    @Override
    public int removeTGroupMember(String tgid, String targetid) throws DataAccessException {
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        int result = dbDevice.deleteTargetFromTgroupById(dbAccess, targetid, tgid);
        KeDbAccess.recycleAccess(dbAccess);
        
        return result;
    }

    @Override
    public String[] getTargetGroupIds(String targetId) throws DataAccessException {
        String condition = "WHERE targetId = '" + escapeSql(targetId) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        ArrayList<Object[]> listMember = dbAccess.tableSelectWithCondition(KeDevice.TableTargetTgroup.table, condition);
        KeDbAccess.recycleAccess(dbAccess);

        int sizeMember = listMember.size();
        String[] memberIds = new String[sizeMember];
        int cnt = 0;
        Object[] objectsMember;
        for (Iterator<Object[]> iter = listMember.iterator(); iter.hasNext(); cnt++) {
            objectsMember = iter.next();
            memberIds[cnt] = String.valueOf((Integer) objectsMember[1]);
        }

        return memberIds;
    }

    @Override
    public void setTargetGroupIds(String targetId, String[] tgroupIds) throws DataAccessException {
	    String whereClause = "WHERE targetId = '" + escapeSql(targetId) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
	
	    // Clean all old groups this target belongs to
	    String strSql = dbAccess.sqlDeleteRecords(KeDevice.TableTargetTgroup.table.name, whereClause);
	    dbAccess.executeStatement(strSql);

        if(tgroupIds != null) {
	        for (int cnt = 0; cnt < tgroupIds.length; cnt++) {
	            dbDevice.addTargetToTgroupById(dbAccess, targetId, tgroupIds[cnt]);
	        }
	    }
        KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public String getSettings(String key) {
    	String condition = "WHERE itemName = '" + escapeSql(key) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        Object[] columnsBasic = dbAccess.tableFirstRecordWithCondition(KeSystem.TableSettingBasic.table, condition);
        KeDbAccess.recycleAccess(dbAccess);

    	if(columnsBasic == null)
    		return null;
    	return (String)columnsBasic[KeSystem.TableSettingBasic.INDEX_itemJsonValue];
    }

    @Override
    public void setSettings(String key, String value) {
    	String condition = "itemName = '" + escapeSql(key) + "'";
        KeDbAccess dbAccess = KeDbAccess.inquireAccess();
        boolean result = dbAccess.checkRecordExist(KeSystem.TableSettingBasic.table, "WHERE " + condition);

    	if(result == true){
            // update
            Object[] columns = new Object[KeSystem.TableSettingBasic.columns.length];
            columns[KeSystem.TableSettingBasic.INDEX_itemJsonValue] = value;
            // Only the value column is written. The key column stays as found by the existence
            // check.
            int[] columnIndex = new int[]{2};  // columns to update
            
    		if(dbAccess.tableUpdate(KeSystem.TableSettingBasic.table, columns, columnIndex, condition) == -1) {
    			result = false;
            }
    	} else { // should be inserted
    		// add setting key
            dbSystem.addSettingItem(dbAccess, key, value);
    	}
    	KeDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public void setLog(LogInfo logItem) {
    	// Add Log
    	Object[] columns = new Object[KeSystem.TableLogBasic.columns.length];
    	columns[KeSystem.TableLogBasic.INDEX_logStamp] = new Timestamp(logItem.getTime().getTime());
    	columns[KeSystem.TableLogBasic.INDEX_logType] = logItem.getType();
    	columns[KeSystem.TableLogBasic.INDEX_userId] = Integer.valueOf(logItem.getUserId());
    	columns[KeSystem.TableLogBasic.INDEX_userName] = logItem.getUserName();	
    	columns[KeSystem.TableLogBasic.INDEX_deviceId] = logItem.getDeviceId();
    	columns[KeSystem.TableLogBasic.INDEX_deviceName] = logItem.getDeviceName();
    	columns[KeSystem.TableLogBasic.INDEX_severity] = logItem.getSeverity();
    	columns[KeSystem.TableLogBasic.INDEX_content] = logItem.getContent();

        KeDbAccess dbAccess = KeLogDbAccess.inquireAccess();
        dbSystem.addLog(dbAccess, columns);
        KeLogDbAccess.recycleAccess(dbAccess);
    }

    @Override
    public PagenizedEnumeration<LogInfo> getLogs(LogFilter filter, int startCount, int endCount) {
		String whereClause = "";
    	if(filter != null) {
			int whereCount = 0;
	    	if(filter.start != null){
	    		Timestamp stampStart = new Timestamp(filter.start.getTime());

				if(whereCount == 0){
					whereClause += " WHERE ";
				} else {
					whereClause += " AND ";
				}
				// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, which is quoted
				// here as the bound for logStamp. Both bounds are inclusive.
				whereClause += "logStamp >= '" + stampStart.toString() + "'";
				++whereCount;
	    	}
	    	
	    	if(filter.end != null){
	    		Timestamp stampEnd = new Timestamp(filter.end.getTime());

				if(whereCount == 0){
					whereClause += " WHERE ";
				} else {
					whereClause += " AND ";
				}
				whereClause += "logStamp <= '" + stampEnd.toString() + "'";
				++whereCount;
	    	}

	    	// Only a positive severity filters. A value of 0 or below means any severity.
	    	if(filter.severity > 0){
				if(whereCount == 0){
					whereClause += " WHERE ";
				} else {
					whereClause += " AND ";
				}
				whereClause += "severity = " + filter.severity;
				++whereCount;
	    	}

	    	if(filter.userId != null){
				if(whereCount == 0){
					whereClause += " WHERE ";
				} else {
					whereClause += " AND ";
				}
				// filter.userId is made a string and passed through intLiteral, so it reaches the
				// SQL as a plain integer, or as a NULL that matches nothing.
				whereClause += "userId = " + intLiteral(String.valueOf(filter.userId));
				++whereCount;
	    	}

	    	if(filter.deviceId != null){
				if(whereCount == 0){
					whereClause += " WHERE ";
				} else {
					whereClause += " AND ";
				}
				whereClause += "deviceId = '" + escapeSql(filter.deviceId) + "'";
				++whereCount;
	    	}

	    	if(filter.searchPattern != null){
				if(whereCount == 0){
					whereClause += " WHERE ";
				} else {
					whereClause += " AND ";
				}
				// The pattern is wrapped in % on both sides for a substring match. escapeSql
				// doubles quotes, while % and _ typed in the pattern keep their LIKE meaning.
				whereClause += "content LIKE '%" + escapeSql(filter.searchPattern) + "%'";
				++whereCount;
	    	}
    	}
		
		final String condition = whereClause;
		
		// Local subclass of KeDbEnumerator that turns each raw log row from _iter into a LogInfo.
		// Both constructors pass the log table, the final condition and a trailing 1 to the
		// superclass.
		class KeDbLogEnumerator extends KeDbEnumerator<LogInfo>{
			KeDbLogEnumerator(String condition){
				super(KeSystem.TableLogBasic.table, condition, 1);
			}
			KeDbLogEnumerator(String condition, int start, int end){
				super(KeSystem.TableLogBasic.table, condition, start, end, 1);
			}
			
			@Override
			public LogInfo nextElement() {
				// A null row from the underlying iterator marks the end of the data and is passed
				// on as null.
				Object[] columnsBasic = _iter.nextElement();
				if(columnsBasic == null){
					return null;
				}
				// Type, user id, device id, severity, content and time go through the constructor.
				// The user and device names are set afterwards.
				LogInfo log = new LogInfo(
						(Integer) columnsBasic[KeSystem.TableLogBasic.INDEX_logType], // Type
						String.valueOf((Integer) columnsBasic[KeSystem.TableLogBasic.INDEX_userId]), // UserId
						(String) columnsBasic[KeSystem.TableLogBasic.INDEX_deviceId], // DeviceId
						(Integer) columnsBasic[KeSystem.TableLogBasic.INDEX_severity], // severity
						(String) columnsBasic[KeSystem.TableLogBasic.INDEX_content], // content
						new Date(((Timestamp)columnsBasic[KeSystem.TableLogBasic.INDEX_logStamp]).getTime())
				);
				log.setUserName((String) columnsBasic[KeSystem.TableLogBasic.INDEX_userName]);
				log.setDeviceName((String)columnsBasic[KeSystem.TableLogBasic.INDEX_deviceName]);
				return log;
			}
		}
		
		// A negative endCount asks for every matching row. Otherwise startCount and endCount bound
		// the page given to the enumerator.
		if(endCount < 0){
			return new KeDbLogEnumerator(condition); 
		} else {
			return new KeDbLogEnumerator(condition, startCount, endCount);
		}
    }
    
    @Override
    public void clearLogs(LogInfo logItem, Date before) {
    	Object[] columns = null;
    	if(logItem != null){
    		columns = new Object[KeSystem.TableLogBasic.columns.length];
    		columns[KeSystem.TableLogBasic.INDEX_logStamp] = new Timestamp(logItem.getTime().getTime());
    		columns[KeSystem.TableLogBasic.INDEX_logType] = logItem.getType();
    		columns[KeSystem.TableLogBasic.INDEX_userId] = Integer.valueOf(logItem.getUserId());
    		columns[KeSystem.TableLogBasic.INDEX_userName] = logItem.getUserName();	
    		columns[KeSystem.TableLogBasic.INDEX_deviceId] = logItem.getDeviceId();
    		columns[KeSystem.TableLogBasic.INDEX_deviceName] = logItem.getDeviceName();
    		columns[KeSystem.TableLogBasic.INDEX_severity] = logItem.getSeverity();
    		columns[KeSystem.TableLogBasic.INDEX_content] = logItem.getContent();
    	}
    	
    	String whereClause = null;

    	if(before != null) { // Clean logs before a specific time
    		// The cutoff is inclusive: a row stamped exactly at before is deleted.
    		whereClause = "WHERE logStamp <= '" + new Timestamp(before.getTime()).toString() + "'";
    	}

        KeDbAccess dbAccess = KeLogDbAccess.inquireAccess();
        dbSystem.clearLogs(dbAccess, whereClause);
		// The entry is added after the delete, so a logItem stamped before the cutoff is still
		// kept.
		if(columns != null) {
            dbSystem.addLog(dbAccess, columns);
		}
        KeLogDbAccess.recycleAccess(dbAccess);
    }
    
    @Override
    public void backupDatabase(String password, OutputStream encryptedOS) throws DataAccessException {
    	try {
            KeDbAccess dbAccess = KeDbAccess.inquireAccess();
            dbSystem.backupDatabase(dbAccess, encryptedOS, password);
            KeDbAccess.recycleAccess(dbAccess);
    	} catch (SQLException e) {
			throw new DataAccessException(EC.FAIL);
		}
    }

    @Override
    public void restoreDatabase(String password, InputStream encryptedIS) throws DataAccessException {
    	try {
    		String sourcePath = dbSystem.getRestorePath(encryptedIS, password);
            KeDbAccess.restoreDatabase(sourcePath);
    		KeSystem.deleteRecursive(sourcePath);
    	} catch (Throwable e) {
            throw new DataAccessException(EC.FAIL);
    	}
    }

    @Override
    public KEEvent newEvent(KEEvent event) throws DataAccessException {
        return null;
    }

    @Override
    public void onThreadRecycled() {

    }

    @Override
    public void onThreadDispatched() {

    }

}
