/*
 * Bridges the application's event bus to CometD. A single instance, built from the BayeuxServer,
 * opens a server-side local session, makes sure every mapped channel exists with subscribe-only
 * permission for clients, and registers itself with the event manager. Each event then arrives at
 * onEvent. onEvent finds a channel by walking the event's class hierarchy through the static
 * class-to-channel map and publishes the event's JSON-ready map on that channel. The map is filled
 * once in the static initializer and only read afterwards.
 */
package com.obterel.KX.manager.cometd;

import com.obterel.KX.manager.events.ConnectionEvent;
import com.obterel.KX.manager.events.DeviceEvent;
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.GlobalSettingChangedEvent;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.LogEvent;
import com.obterel.KX.manager.events.PresetEvent;
import com.obterel.KX.manager.events.RXEvent;
import com.obterel.KX.manager.events.SessionEvent;
import com.obterel.KX.manager.events.SystemEvent;
import com.obterel.KX.manager.events.TGroupEvent;
import com.obterel.KX.manager.events.TXEvent;
import com.obterel.KX.manager.events.TargetEvent;
import com.obterel.KX.manager.events.UGroupEvent;
import com.obterel.KX.manager.events.UpgradeProgressEvent;
import com.obterel.KX.manager.events.UploadEvent;
import com.obterel.KX.manager.events.UserEvent;
import com.obterel.KX.manager.events.WarningEvent;
import com.obterel.KX.manager.main.Global;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ConfigurableServerChannel;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.server.authorizer.GrantAuthorizer;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * A Cometd push service consumes the events from Guava EventBus and pushes them
 * to subscribers.
 */
public class UpdateMessenger {
    private static final Logger LOG = Log.getLogger(UpdateMessenger.class);

    private static UpdateMessenger _instance = null;
    private final BayeuxServer bayeuxServer;
    private LocalSession session;

    private EventManager _em;

    /**
     * Maps event classes to channel paths; several classes may share one path, as SystemEvent and
     * GlobalSettingChangedEvent both go to /system.
     */
    private static Map<Class<? extends KEEvent>, String> eventMapping = new HashMap<Class<? extends KEEvent>, String>();

    static {
        eventMapping.put(DeviceEvent.class, "/device");
        eventMapping.put(RXEvent.class, "/rx");
        eventMapping.put(TXEvent.class, "/tx");
        eventMapping.put(TargetEvent.class, "/target");
        eventMapping.put(TGroupEvent.class, "/tgroup");
        eventMapping.put(PresetEvent.class, "/preset");
        eventMapping.put(UserEvent.class, "/user");
        eventMapping.put(UGroupEvent.class, "/ugroup");
        eventMapping.put(ConnectionEvent.class, "/connection");
        eventMapping.put(SessionEvent.class, "/session");
        eventMapping.put(SystemEvent.class, "/system");
        eventMapping.put(GlobalSettingChangedEvent.class, "/system");
        eventMapping.put(WarningEvent.class, "/warning");
        eventMapping.put(LogEvent.class, "/log");
        eventMapping.put(UploadEvent.class, "/upload");
        eventMapping.put(UpgradeProgressEvent.class, "/upgrade");
    }

    /**
     *Create singleton UpdateMessenger
     *
     * @param bayeuxServer Bayeux Server
     * @return UpdateMessenger Instance
     */
    public static UpdateMessenger create(BayeuxServer bayeuxServer) {
        // The first call builds the instance from its argument; later calls return that same
        // instance and ignore the BayeuxServer passed in.
        if (_instance == null) {
            _instance = new UpdateMessenger(bayeuxServer);
        }
        return _instance;
    }

    /**
     *
     * @param bayeuxServer Bayeux Server
     */
    private UpdateMessenger(BayeuxServer bayeuxServer) {
        this.bayeuxServer = bayeuxServer;
        // Create local session for channel publishing.
        session = bayeuxServer.newLocalSession("external");
        // The local session is handshaken before anything is published, since onEvent publishes
        // through it.
        session.handshake();
        // Create channel if absent
        for (String channelName : eventMapping.values()) {
            bayeuxServer.createIfAbsent(channelName, new ConfigurableServerChannel.Initializer() {
                @Override
                public void configureChannel(ConfigurableServerChannel channel) {
                    // Clients may only subscribe; the server publishes the events through its local session.
                    channel.addAuthorizer(GrantAuthorizer.GRANT_SUBSCRIBE);
                }
            });
        }
        // Registration comes last so events are delivered only to a fully built instance.
        _em = Global.getEventManager();
        _em.register(this);
    }

    /**
     * Return channel name
     * @param event KEEvent
     * @return channel name
     */
    private String getChannelName(KEEvent event) {
        // Looks up the event's own class first, then each superclass in turn; the loop ends once
        // it reaches KEEvent, which itself is never looked up. For example, an unmapped subclass
        // of RXEvent resolves to /rx through its parent, and a class with no mapped ancestor
        // yields null.
        Class<?> c = event.getClass();
        String channelName  = null;
        do {
            channelName = eventMapping.get(c);
            if (channelName != null) {
                break;
            }
            c = c.getSuperclass();
        } while (c != KEEvent.class);
        return channelName;
    }

    /**
     * When a KEEvent was posted on event bus, that messenger pick the event up and
     * publish to associated channel.
     * @param event KEEvent
     */
    @Subscribe
    public void onEvent(KEEvent event) {
        String channelName = getChannelName(event);
        // Events of unmapped types are ignored.
        if (channelName == null) {
            return;
        }
        final ServerChannel channel = bayeuxServer.getChannel(channelName);
        // getChannel returns null when no channel has that name, for example after it has been
        // removed; the event is then dropped and the channel is not recreated.
        if (channel != null) {
            // convertForJSON supplies the message payload; the null last argument publishes
            // without a message id.
            Map<String,Object> data = event.convertForJSON();
            channel.publish(session, data, null);
        }
    }

}
