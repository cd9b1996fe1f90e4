/*
 * Exception for user operations. Each of the three constructors passes its arguments unchanged to
 * the matching KEException constructor.
 */
package com.obterel.KX.manager.users;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;

public class UserException extends KEException
{
	private static final long serialVersionUID = 4873397077411688757L;		

	public UserException(EC ec) {
		super(ec);
	}
	
	public UserException(EC ec, int se) {
		super(ec, se);
	}
	
	public UserException(EC ec, String msg)
    {
        super(ec, msg);
    }
}
