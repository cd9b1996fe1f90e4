/*
 * Event that hands an AuthSettings object to bus subscribers; it always passes the fixed string
 * "1" to the base constructor.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.config.AuthSettings;

public class AuthChangedEvent extends KEEvent {
    private AuthSettings _auth;

    public AuthChangedEvent(int eventType, AuthSettings auth) {
        super(eventType, "1");
        _auth = auth;
    }

    public AuthSettings getAuthSettings() {
        return _auth;
    }

}
