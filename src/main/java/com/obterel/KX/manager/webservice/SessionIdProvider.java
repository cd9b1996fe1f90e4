/*
 * Supplies the SessionId that resource methods receive through @Context. It uses the first
 * sessionid query parameter if there is one, then the JSESSIONID cookie, and otherwise a SessionId
 * wrapping an empty string, so getValue never returns null.
 */
package com.obterel.KX.manager.webservice;

import com.obterel.KX.manager.wsrelated.AbstractInjectableProvider;
import com.obterel.KX.manager.wsrelated.SessionId;
import com.sun.jersey.api.core.HttpContext;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.ext.Provider;

@Provider
public class SessionIdProvider extends AbstractInjectableProvider<SessionId> {

	public SessionIdProvider() {
		super(SessionId.class);
	}
	@Override
	public SessionId getValue(HttpContext c) {
		// The query parameter wins over the cookie, and when several sessionid values are sent
		// only the first counts.
		List<String> sessionids = c.getRequest().getQueryParameters().get("sessionid");
		if (sessionids!=null && !sessionids.isEmpty()) {
			return new SessionId(sessionids.get(0));
		}
		Map<String, Cookie> cookies = c.getRequest().getCookies();
		
		if (cookies != null) {
			Cookie sessioninCookie = c.getRequest().getCookies().get("JSESSIONID");
			if (sessioninCookie != null) {
				return new SessionId(sessioninCookie.getValue());
			}
		}
		return new SessionId("");
	}
}
