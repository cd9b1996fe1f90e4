/*
 * An exception that carries an EC error code and a numeric sub-error. Its message comes from the
 * code unless one is given, and the sub-error defaults to 0.
 */
package com.obterel.KX.manager.main;

public class KEException extends Exception {
	private EC _errorCode = EC.SUCCESS;
	private int _subError;

	public KEException(EC ec, int subError) {
		super(ec.getMessage());
		_errorCode = ec;
		_subError = subError;
	}

	public KEException(EC ec) {
		super(ec.getMessage());
		_errorCode = ec;
		_subError = 0;
	}

	public KEException(EC ec, String msg) {
		super(msg);
		_errorCode = ec;
		_subError = 0;
	}

	public EC getErrorCode() {
		return _errorCode;
	}

	public int getSubError() {
		return _subError;
	}
}
