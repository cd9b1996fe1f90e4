/*
 * Authenticates a user name and password against one of two RADIUS servers from the system
 * settings, using PAP requests. initialize lets the parent read the JAAS options, then
 * getConfigurations overwrites the server, secret, timeout and retry values from the settings. A
 * RADIUS settings event reloads them while the login is open. login gathers credentials through
 * the callback handler and, in each round, tries the first server and then the second until one
 * accepts, clearing the password afterwards.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.config.RadiusSettings;
import com.obterel.KX.manager.config.SystemConfiguration;
import com.obterel.KX.manager.events.AuthChangedEvent;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.main.Global;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import net.sourceforge.jradiusclient.RadiusClient;
import net.sourceforge.jradiusclient.RadiusPacket;
import net.sourceforge.jradiusclient.exception.InvalidParameterException;
import net.sourceforge.jradiusclient.exception.RadiusException;
import net.sourceforge.jradiusclient.jaas.RadiusLoginModule;
import net.sourceforge.jradiusclient.packets.PapAccessRequest;

public class KERadiusLoginModule extends RadiusLoginModule
{
    private SystemConfiguration _sc;
    private EventManager _em = Global.getEventManager();
    private String ke1HostName;
    private int ke1AuthPort;
    private String ke2HostName;
    private int ke2AuthPort;
    private int keTimeout;
    /**
     * Number of rounds in login, each round trying both servers.
     */
    private int keTries;

    // anything that needs to be updated when user changes settings in UI
    public KERadiusLoginModule() {
        // Registered on the event bus so that settings changes reload the server settings, until
        // commit or abort ends the login (JAAS makes a new module for each login).
        if(_em != null)
            _em.register(this);
    }

    @Subscribe
    public void onEvent(AuthChangedEvent e)
    {
        // Only event type ET_CONFIG_RADIUS_CHANGED triggers a reload.
        if (e.getEventType() == KEEvent.ET_CONFIG_RADIUS_CHANGED)
        {
            getConfigurations();
        }
    }
    
    /**
     * Copies the current RADIUS settings into the fields login reads; sharedSecret, numRetries and
     * acctPort are inherited fields.
     */
    public void getConfigurations()
    {
        _sc = Global.getSysConfiguration();
        RadiusSettings radius = _sc.getAuthSettings().Radius;
        
        ke1HostName = radius.RadServer1.Host;
        ke1AuthPort = radius.RadServer1.Port;

        ke2HostName = radius.RadServer2.Host;
        ke2AuthPort = radius.RadServer2.Port;
        sharedSecret = radius.Secret;
        // Passed as the retry count to every authenticate call; repeated attempts come from the
        // keTries rounds in login.
        numRetries = 1;
        // The setting is multiplied by 1000 before it reaches RadiusClient, so 5 becomes 5000.
        keTimeout = radius.Timeout*1000;
        // One round plus the configured retries: RetryTimes 2 gives 3 rounds and up to 6 attempts
        // across both servers. A value below 0 leaves no round, and login fails.
        keTries = radius.RetryTimes + 1;
        // Fixed at the standard RADIUS accounting port, whatever the settings hold.
        acctPort = 1813;
    }
    
    /**
     * Returns true or throws a LoginException; there is no false result.
     */
    @Override
    public boolean login() throws LoginException
    {

        boolean result = false;
        String prompt = "User Name: ";
        String skey = "Password: ";
        boolean echoPassword = true;
        char[] userPassword = null;
        // Required because the name and password come only from the callbacks.
        if (callbackHandler == null)
        {
            throw new LoginException("Error: No callback handler installed to gather username and password.");
        }
        NameCallback nameCallback = new NameCallback(prompt);
        PasswordCallback passwordCallback = new PasswordCallback(skey, echoPassword);

        Callback[] callbacks = new Callback[2];
        int index = 0;
        callbacks[index++] = nameCallback;
        callbacks[index++] = passwordCallback;
        try
        {
            callbackHandler.handle(callbacks);
        }
        catch (IOException ioex)
        {
            throw new LoginException(ioex.getMessage());
        }
        catch (UnsupportedCallbackException uscbex)
        {
            StringBuffer sb = new StringBuffer("Error: callback ").append(uscbex.getCallback().toString()).append(
                    " not supported.");
            throw new LoginException(sb.toString());
        }
        // Stored in the inherited userName field.
        userName = nameCallback.getName();

        userPassword = passwordCallback.getPassword();
        // Errors from each attempt are swallowed so a failure on one server falls through to the
        // next; once result is set, no further attempts run.
        for (int cnt = 0; cnt < keTries; cnt++)
        {
            /*
             * try to connect to radius server 1
             */
            if(!result)
            try
            {
                // hostName and authPort are updated before the attempt so the inherited fields
                // name the server being tried.
                hostName = ke1HostName;
                authPort = ke1AuthPort;

                // A new client per attempt, built with the timeout from the settings.
                this.radiusClient = new RadiusClient(ke1HostName, ke1AuthPort, acctPort, sharedSecret, keTimeout);
                RadiusPacket accessRequest;
                // test if login is successful using PAP
                accessRequest = new PapAccessRequest(userName, String.valueOf(userPassword));
                authenticate(accessRequest, numRetries);
                result = true;
            }
            catch (InvalidParameterException ivpex)
            {
            }

            catch (RadiusException rex)
            {

            }
            catch (LoginException lex)
            {

            }
            /*
             * try to connect to radius server 2
             */
            if(!result)
            try
            {
                hostName = ke2HostName;
                authPort = ke2AuthPort;

                this.radiusClient = new RadiusClient(ke2HostName, ke2AuthPort, acctPort, sharedSecret, keTimeout);
                RadiusPacket accessRequest;
                // test if login is successful using PAP
                accessRequest = new PapAccessRequest(userName, String.valueOf(userPassword));
                authenticate(accessRequest, numRetries);
                result = true;
            }
            catch (InvalidParameterException ivpex)
            {
            }

            catch (RadiusException rex)
            {
            }
            catch (LoginException lex)
            {
            }
                // Ends the rounds as soon as either server has accepted.
                if(result)
            break;// success
        }//end of for
        // clean-up
        for (int i = 0; i < userPassword.length; i++)
        {
            userPassword[i] = ' ';
        }
        userPassword = null;

        if (!result)
        {
            throw new LoginException("Radius login failed.");
        }
        // Set only on success; the failure path throws before reaching it.
        authenticationSucceeded = true;
        return true;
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

    /**
     * Calls the parent first so the settings loaded next take precedence on any fields both set.
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, java.util.Map sharedState, java.util.Map options)
    {
        super.initialize(subject, callbackHandler, sharedState, options);
        getConfigurations();
    }

}
