/*
 * Event about one device: the device's id goes to the base constructor, and DeviceLog exposes the
 * device so log entries can carry it.
 */
package com.obterel.KX.manager.events;

import com.obterel.KX.manager.devices.Device;

public class DeviceEvent extends KEEvent implements DeviceLog {
    private Device _dev;

    public DeviceEvent(int eventType, Device dev) {
        super(eventType, dev.getId());
        _dev = dev;
    }

    @Override
    public Device getDev() {
        return _dev;
    }
}
