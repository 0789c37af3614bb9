package de.ixsavel.stb.events.profile;

import de.ixsavel.stb.events.EventType;

/**
 * Posted when a control profile was saved or deleted.
 */
public class ControlProfileEvent extends ProfileEvent {
    public ControlProfileEvent(EventType type, String name) {
        super(type, name);
    }
}
