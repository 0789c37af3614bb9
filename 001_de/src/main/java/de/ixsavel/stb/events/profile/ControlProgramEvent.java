package de.ixsavel.stb.events.profile;

import de.ixsavel.stb.events.EventType;

/**
 * Posted when the control program of a device was saved; the name is the device name.
 */
public class ControlProgramEvent extends ProfileEvent {
    public ControlProgramEvent(EventType type, String name) {
        super(type, name);
    }
}
