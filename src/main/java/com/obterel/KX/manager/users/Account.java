/*
 * Base for user and group accounts. Each static length check returns one bit of the error mask.
 * validate ORs the name and description results so callers can test each bit of one combined code.
 */
package com.obterel.KX.manager.users;

import com.obterel.KX.manager.devices.Entity;

public abstract class Account extends Entity
{
    // Bit mask
    public static final int PASSED = 0;
    public static final int NAME_ERROR = 1;
    public static final int PASSWORD_ERROR = 2;
    public static final int DESCRIPTION_ERROR = 4;
    public static final int PERMISSION_ERROR = 8;
    public static final int ROLE_ERROR = 16;
    public static final int GROUP_ERROR = 32;
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_PASSWORD_LENGTH = 32;
    public static final int MAX_DESCRIPTION_LENGTH = 64;
    public static final int INVALID_ID = -1;
    
    public Account() {    	
    }
    
    public Account(String id, String name, String desc) {
    	super(id, name, desc);
    }
    
    public static int validateName(String name) {
        return ((name.length() > MAX_NAME_LENGTH) ? NAME_ERROR : PASSED);
    }
    
    public static int validateDescription(String desc) {        
        return ((desc.length() > MAX_DESCRIPTION_LENGTH) ? DESCRIPTION_ERROR : PASSED); 
    }
    
    /**
     * Returns PASSED (0) only when both checks pass. For example, a 40-character name and a
     * 70-character description give NAME_ERROR | DESCRIPTION_ERROR = 5.
     */
    public int validate() {
    	return validateName(getName())
    			| validateDescription(getDescription());
    }
}
