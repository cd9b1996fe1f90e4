/*
 * Guava EventBus that both broadcasts KEEvents to subscribers and turns them into LogInfo entries.
 * post sends an event to the bus and then logs it; postWithoutLog only sends it. Logging builds a
 * LogInfo from the event's message, user and device. It stores the entry through the DataAccessor
 * when that is ready, posts a LogEvent on the same bus, and writes the entry to the Jetty logger
 * by severity. init must run before any session lookup or user resolution, because those paths
 * dereference the manager fields it fills.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.db.DataAccessor;
import com.obterel.KX.manager.db.PagenizedEnumeration;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserManager;
import com.obterel.KX.manager.util.Utils;
import com.google.common.eventbus.EventBus;

import java.util.Date;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class EventManager extends EventBus {

    private final static Logger LOG = Log.getLogger(EventManager.class);

    private DataAccessor _dataAccessor;
    private KESessionManager _sm;
    private DeviceManager _dm;
    private UserManager _um;

    /**
     * Reads the other managers from Global, so they must already exist when this runs.
     */
    public void init() {
        _dataAccessor = Global.getDataAccessor();
        _sm = Global.getSessionManager();
        _dm = Global.getDeviceManager();
        _um = Global.getUserManager();
    }

    public void post(KEEvent event) {
        // Subscribers get the event before it is logged.
        super.post(event);
        log(event);
    }

    public void postWithoutLog(KEEvent event) {
        super.post(event);
    }

    /**
     * The session id is always set, even when null. User fields are overwritten only when the
     * session maps to a user, so otherwise any user id already set, such as a connection's, is
     * kept.
     */
    private void setSessionToEvent(KEEvent event, String sessionId) {
        event.setSessionId(sessionId);
        if (sessionId != null) {
            String userId = _sm.getUserId(sessionId);
            if (userId != null) {
                event.setUserId(userId);
                event.setUsername(_sm.getUsername(sessionId));
            }
        }
    }

    public void post(KEEvent event, String sessionId) {
        setSessionToEvent(event, sessionId);
        post(event);
    }

    public void log(KEEvent event) {
        logWithMessage(event, null);
    }

    /**
     * A null extraPara selects the plain getMessage; otherwise the values fill the event's
     * template. When the event yields no message, nothing is logged.
     */
    private void logWithMessage(KEEvent event, Object[] extraPara) {
        LogInfo logItem = buildLogInfoItem(event, extraPara);
        if (logItem != null)
            doLog(logItem);
    }

    public void log(KEEvent event, String sessionId) {
        setSessionToEvent(event, sessionId);
        logWithMessage(event, null);
    }

    /**
     * A call with no extra values resolves to the two-argument overload above, so this one only
     * runs with at least one value.
     */
    public void log(KEEvent event, String sessionId, Object... extraPara) {
        setSessionToEvent(event, sessionId);
        logWithMessage(event, extraPara);
    }

    /**
     * clearLogs reaches this with its Date as the single extra value. Even a null date arrives as
     * a one-element array, so getMessage(extraPara) is used.
     */
    private LogInfo buildLogInfoItem(KEEvent event, Object... extraPara) {
        LogInfo logItem = null;
        String logmsg;
        if (extraPara == null)
            logmsg = event.getMessage();
        else
            logmsg = event.getMessage(extraPara);
        // Without a message the result is null: logWithMessage skips it, and clearLogs hands the
        // null to the DataAccessor.
        if (logmsg != null) {
            String deviceId = null;
            Device dev = null;

            if (event instanceof DeviceLog) {
                dev = ((DeviceLog) event).getDev();
                if (dev != null)
                    deviceId = dev.getId();
            }

            String userId = event.getUserId();
            // A blank user id becomes DEFAULT_USER, which the builder below turns into an empty
            // username with no user lookup.
            if (Utils.isBlank(userId))
                userId = KEEvent.DEFAULT_USER;
            logItem = buildLogInfoItem(event.getEventType(), userId, deviceId, event.getEventLevel(), logmsg);

            // The event's own Device object is set after the builder's lookup by id, so it
            // replaces whatever that lookup found.
            if (dev != null) {
                logItem.setDevice(dev);
            }
        }
        return logItem;

    }

    private LogInfo buildLogInfoItem(int type, String userId, String deviceId, int severity, String content) {
        LogInfo logItem = new LogInfo(type, userId, deviceId, severity, content, new Date());

        User u = null;

        // userId
        if (userId != null) {
            // DEFAULT_USER gets an empty username and no lookup. Any other id is resolved through
            // the UserManager, and an unknown id leaves the user unset.
            if (userId.equals(KEEvent.DEFAULT_USER))
                logItem.setUserName("");
            else
                u = _um._getUser(userId);
        }
        if (u != null)
            logItem.setUser(u);

        // The DeviceManager lookup runs only when the entry has no device yet and an id is given;
        // an unknown id leaves the device unset.
        if (logItem.getDevice() == null) {
            Device d = null;
            if (deviceId != null) {
                d = _dm.getDevice(deviceId);
            }
            if (d != null)
                logItem.setDevice(d);
        }

        return logItem;
    }

    // A device's entry sent without a login session has no user: stored as "0", as for events.
    public void log(int type, String userId, String deviceId, int severity, String content) {
        // This path gets no Device object, so the device comes only from the lookup by id.
        LogInfo logItem = buildLogInfoItem(type, Utils.isBlank(userId) ? KEEvent.DEFAULT_USER : userId, deviceId, severity, content);
        doLog(logItem);
    }

    public void doLog(LogInfo logItem) {
        // Error entries logged this way are attributed to EventManager's logger.
        doLog(logItem, EventManager.class);

    }

    public void doLog(LogInfo logItem, Class<?> srcClass) {

        // Before the DataAccessor is set and ready, the entry is not stored, but it is still
        // posted and written below.
        if (_dataAccessor != null && (_dataAccessor.isReady())) {
            _dataAccessor.setLog(logItem);
        }

        // Goes straight to the bus so that subscribers see each entry, stored or not.
        super.post(new LogEvent(logItem));

        // Also write the entry to the application log by severity
        String uname = "";

        if (logItem.getUser() != null)
            uname = "Username[" + logItem.getUser().getName() + "] ";

    	String msg = uname + logItem.getContent();
        int severity = logItem.getSeverity();
        // Only the three known levels are written; any other severity is stored and posted but
        // gets no log line.
        if (severity == KEEvent.EL_WARN) {

            LOG.warn("{}", msg);
        } else if (severity == KEEvent.EL_INFO) {

            LOG.info("{}", msg);
        } else if (severity == KEEvent.EL_ERROR) {
            // Errors go through ErrorLogger.writeLog so they are logged under the source class's
            // logger, not EventManager's.
            ErrorLogger.writeLog(srcClass, "{}", msg);
        }

    }

    public PagenizedEnumeration<LogInfo> getLogs(String sessionId, LogFilter filter, int startCount, int endCount) {
        // The filter and the start and end counts are passed to the DataAccessor unchanged.
        return _dataAccessor.getLogs(filter, startCount, endCount);

    }

    public void clearLogs(String sessionId, Date before) {
        // A clear-log event with an empty string as the base event's second argument; it is built
        // only to produce the entry passed with the clear request.
        KEEvent event = new KEEvent(KEEvent.ET_MANAGER_CLEARLOG, "");
        setSessionToEvent(event, sessionId);
        LogInfo logItem = buildLogInfoItem(event, before);
        _dataAccessor.clearLogs(logItem, before);
    }

    public void postDeviceEvent(int eventType, Device dev) {
        // Without a session, only a user already on the event can be recorded.
        postDeviceEvent(eventType, dev, null);
    }

    public void postDeviceEvent(int eventType, Device dev, String sessionId) {
        // Only transmitters and receivers produce an event; any other Device, or null, posts and
        // logs nothing.
        if (dev instanceof Transmitter) {
            Transmitter tx = (Transmitter) dev;
            post(new TXEvent(eventType, tx), sessionId);
        } else if (dev instanceof Receiver) {
        	post(new RXEvent(eventType, (Receiver)dev), sessionId);
        }
    }

    public void postUploadProgress(String uploadId, long contentPosition, long contentLength, boolean completed) {
        // Progress updates go to the bus only and are never logged.
        super.post(new UploadEvent(uploadId, contentPosition, contentLength, completed));
    }

}
