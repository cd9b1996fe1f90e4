/*
 * Supplies the LDAP login module with connection options taken from the system configuration.
 * getConfigurations merges any options given into a map kept across calls, overwrites the LDAP
 * keys from the current settings and passes the map to the parent. An LDAP settings event repeats
 * this with no new options, and commit or abort stop listening.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.config.LDAPSettings;
import com.obterel.KX.manager.config.SystemConfiguration;
import com.obterel.KX.manager.events.AuthChangedEvent;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.util.Utils;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

public class KELdapLoginModule extends LdapLoginModule
{
    private SystemConfiguration _sc;
    private EventManager _em = Global.getEventManager();
    /**
     * Kept for the module's life, so a reload with null options still carries the options merged
     * on the first call.
     */
    private Map<String, Object> _changedOptions = new HashMap<String, Object>();

    /**
     * Registered on the event bus so that settings changes reload the options, until commit or
     * abort ends the login (JAAS makes a new module for each login).
     */
    public KELdapLoginModule ()
    {
        if(_em != null)
            _em.register(this);
    }

    @Subscribe
    public void onEvent(AuthChangedEvent e)
    {
        // Only event type ET_CONFIG_LDAP_CHANGED triggers a reload.
        if (e.getEventType() == KEEvent.ET_CONFIG_LDAP_CHANGED)
        {
            getConfigurations(null);
        }

    }
    @Override
    public void getConfigurations(Map<String, ?> initialOptions)
    {
        // Given options go in first, so the settings written below replace any keys they share.
        if(initialOptions != null)
        {
            for (Map.Entry<String, ?> e : initialOptions.entrySet())
            {
                String key = e.getKey();
                _changedOptions.put(key, e.getValue());
            }
        }
        
        _sc = Global.getSysConfiguration();
        LDAPSettings ldap = _sc.getAuthSettings().LDAP;
        
        _changedOptions.put("hostname1", ldap.LDAPServer.Host);
        _changedOptions.put("useLdaps", Boolean.toString(ldap.EncodeEnable));
        _changedOptions.put("port1", Integer.toString(ldap.LDAPServer.Port));
        _changedOptions.put("userBaseDn", ldap.SearchDN);
        // Users and roles are searched under the same DN.
        _changedOptions.put("roleBaseDn", ldap.SearchDN);
        _changedOptions.put("bindPassword", ldap.Password);
        // With Username admin and BaseDN dc=ex,dc=com this gives cn=admin,dc=ex,dc=com.
        _changedOptions.put("bindDn", "cn="+ldap.Username + "," + ldap.BaseDN);
        // A blank username selects the "none" method; otherwise simple binding with the bind
        // password is used.
        _changedOptions.put("authenticationMethod", Utils.isBlank(ldap.Username) ? "none" : "simple");
        _changedOptions.put("timeout", Integer.toString(ldap.Timeout));
        _changedOptions.put("hostname2", ldap.LDAPServer2.Host);
        _changedOptions.put("port2", Integer.toString(ldap.LDAPServer2.Port));

        super.getConfigurations(_changedOptions);
    }

    @Override
    public boolean commit() throws LoginException
    {
        if(_em != null)
            _em.unregister(this);
        return super.commit();
    }

    @Override
    public boolean abort() throws LoginException
    {
        if(_em != null)
            _em.unregister(this);
        return super.abort();
    }

}
