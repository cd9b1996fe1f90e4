package com.obterel.KX.manager.security;

import com.obterel.KX.manager.main.EC;

/**
 * The outcome of a login: its result code and, on success, the new session's id and the user's
 * permissions.
 */
public class LoginResult {
	private final EC _rc;
	private final String _sessionId;
	private final PermissionsByUser _perm;

	public LoginResult(EC rc) {
		this(rc, null, null);
	}

	public LoginResult(EC rc, String sessionId, PermissionsByUser perm) {
		_rc = rc;
		_sessionId = sessionId;
		_perm = perm;
	}

	public EC getRc() {
		return _rc;
	}

	public String getSessionId() {
		return _sessionId;
	}
}
