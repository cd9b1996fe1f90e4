/*
 * Exception for data access failures that hands an EC code, and optionally a message, to
 * KEException.
 */
package com.obterel.KX.manager.db;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;

/**
 *
 * 包装所有SQL操作抛出的异常，如SQLException
 * 
 *
 */
public class DataAccessException extends KEException{

	private static final long serialVersionUID = -7320492279475283271L;

	public DataAccessException(EC ec) {
		super(ec);
	}

	public DataAccessException(EC ec, String msg) {
		super(ec, msg);
	}
}
