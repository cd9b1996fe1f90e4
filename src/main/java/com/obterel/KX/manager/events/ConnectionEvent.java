/*
 * Event about one stream connection that carries the connection and its receiver device. Through
 * DeviceLog, EventManager attaches that device to the log entry. The constructor copies the
 * connection's id, user id and username into the base event, so the connection passed in must be
 * non-null.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.Streams;
import com.obterel.KX.manager.session.StreamConnection;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ConnectionEvent extends KEEvent implements DeviceLog {
    private StreamConnection _conn;
    private Device _dev;

    public ConnectionEvent(int eventType, StreamConnection conn) {
        super(eventType, conn.getId());
        _conn = conn;
        // The device is the connection's receiver, captured once here; a later setConnection does
        // not change it.
        _dev = conn.getRx();
        setUserId(conn.getUserId());
        setUsername(conn.getUsername());
    }

    @Override
    public Map<String, Object> convertForJSON() {
        Map<String, Object> result = super.convertForJSON();
        // Only adds the "connection" key when a connection is set, so setConnection(null) drops it
        // from the JSON.
        if (_conn != null)
            result.put("connection", getConnection());
        return result;
    }

    public StreamConnection getConnection() {
        return _conn;
    }

    public void setConnection(StreamConnection connection) {
        _conn = connection;
    }

    @Override
    public Device getDev() {
        return _dev;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Formats the message from two values: the connection's streams joined with "|" and the
        // target's combined name.
        return getMessage(Streams.getStreamsStr(_conn.getStreams(), "|"), _conn.getTargetCombinedName());
    }
}
