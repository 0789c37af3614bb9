package de.ixsavel.stb.events.profile;

import de.ixsavel.stb.events.EventType;

/**
 * Posted when a communication profile was saved or deleted.
 */
public class CommunicationProfileEvent extends ProfileEvent {
    public CommunicationProfileEvent(EventType type, String name) {
        super(type, name);
    }
}
