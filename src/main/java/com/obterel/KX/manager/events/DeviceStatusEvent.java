/*
 * DeviceEvent subtype with no added state; only its class tells it apart.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.Device;

public class DeviceStatusEvent extends DeviceEvent {

    public DeviceStatusEvent(int eventType, Device dev) {
        super(eventType, dev);
    }

}
