/*
 * User account that adds a password, role, disabled state and authentication type to Account. The
 * convenience constructors chain to the full one, defaulting to local authentication and an
 * enabled account. validate extends the inherited bit mask with password and role checks. The
 * Jackson annotations let a password be read from JSON but never written out, and keep the
 * authentication type out of JSON in both directions.
 */
package com.obterel.KX.manager.users;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class User extends Account
{
    public static final int AUTH_LOCAL    = 0;
    public static final int AUTH_LDAP     = 1;
    public static final int AUTH_RADIUS   = 2;
    public static final int AUTH_TACACS   = 3;
    public static final int AUTH_NOTSPECIFIED  = 255;
    public static final String[] allowedProperties = {"Name", "Description", "UserType"};
    public static final String SYSTEM = "0" ;
    
    public User() {
    	super();
    }

    public User(String id, String name, String desc, String pass, int role, int authType, boolean disabled) {
        super(id, name, desc);        
        _password = pass;
        _role     = role;
        _disabled = disabled;
        _authType = authType;
    }
    
    /**
     * An isLocal of false maps to AUTH_NOTSPECIFIED, not to LDAP, RADIUS or TACACS.
     */
    public User(String id, String name, String desc, String pass, int role, boolean isLocal) {
    	this(id, name, desc, pass, role, isLocal ? AUTH_LOCAL : AUTH_NOTSPECIFIED, false);
    }
    
    public User(String id, String name, String desc, String pass, int role) {
    	this(id, name, desc, pass, role, AUTH_LOCAL, false);
    }
    
    /**
     * Leaves the id null and the description empty, with local authentication and the account
     * enabled.
     */
    public User(String name, String pass, int role) {
    	this(null, name, "", pass, role);
    }    

    /**
     * A null password is skipped rather than checked. For example, a valid name with role 2 yields
     * ROLE_ERROR (16).
     */
    @Override
    public int validate() {
    	return super.validate()
    			| ( (_password == null) ? PASSED : validatePassword(_password) )
    			| Roles.validateRole(_role);
    }
    
    public static int validatePassword(String password) {
        return ((password.length() > MAX_PASSWORD_LENGTH) ? PASSWORD_ERROR : PASSED);
    }
    
    private String _password;
    private int    _role;
    private boolean _disabled = false;
    private int _authType;
    
    public int getRole() {
        return _role;
    }
    
    public void setRole(int role) {
        this._role = role;
    }
    
    public boolean isLocal() {
    	return _authType == AUTH_LOCAL;
    }
    
    /**
     * Clearing the local flag resets the type to AUTH_NOTSPECIFIED, dropping any LDAP, RADIUS or
     * TACACS value set earlier.
     */
    public void setLocal(boolean isLocal) {
    	if (isLocal) {
    		setAuthType(AUTH_LOCAL);
    	} else {
    		setAuthType(AUTH_NOTSPECIFIED);
    	}
    }
    
	@JsonProperty
    public void setPassword(String _password) {
        this._password = _password;
    }
    
    @JsonIgnore
    public String getPassword() {
        return _password;
    }

    public boolean isDisabled() {
        return _disabled;
    }
    
    public void setDisabled(boolean disabled) {
        this._disabled = disabled;
    }
    
    @JsonIgnore
	public int getAuthType() {
		return _authType;
	}

    @JsonIgnore
	public void setAuthType(int authType) {
		this._authType = authType;
	}
    
    @JsonIgnore
    public boolean isAdmin() {
        return getRole() == Roles.ADMIN;
    }
}
