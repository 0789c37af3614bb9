package de.ixsavel.stb.events.profile;

import de.ixsavel.stb.events.EventType;

/**
 * Posted when a logical device was saved or deleted; the name is the device name.
 */
public class LogicalDeviceEvent extends ProfileEvent {
    public LogicalDeviceEvent(EventType type, String name) {
        super(type, name);
    }
}
