package de.ixsavel.stb.events.profile;

import de.ixsavel.stb.events.EventType;

/**
 * Posted when an update profile was saved or deleted.
 */
public class UpdateProfileEvent extends ProfileEvent {
    public UpdateProfileEvent(EventType type, String name) {
        super(type, name);
    }
}
