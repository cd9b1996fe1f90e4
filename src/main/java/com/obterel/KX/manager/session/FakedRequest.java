package com.obterel.KX.manager.session;

import org.eclipse.jetty.server.Request;

/**
 * An inert request for sessions created without one. It stores no attribute: the session id
 * manager keeps a new session's id as a request attribute and would give it to every later session
 * built on this request.
 */
class FakedRequest extends Request {
	@Override
	public void setAttribute(String name, Object value) {
	}
}
