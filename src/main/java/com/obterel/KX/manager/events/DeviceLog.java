/*
 * Lets EventManager get an event's device and attach it to the log entry.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.Device;

public interface DeviceLog {
    public Device getDev();
}
