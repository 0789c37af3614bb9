/*
 * Immutable event naming the update profile a download finished for and the outcome type.
 */
package de.ixsavel.stb.events.update;

import de.ixsavel.stb.events.EventType;

/**
 * The download clients' answer for an update profile: COMPLETE or ERROR.
 */
public class UpdateResponseEvent {
    private final String name;
    private final EventType type;

    /**
     * The profile name comes first and the type second, the reverse of the order in ProfileEvent's
     * constructor.
     */
    public UpdateResponseEvent(String updateProfileName, EventType type) {
        this.name = updateProfileName;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public EventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "UpdateResponseEvent{" + "name='" + name + '\'' + ", type=" + type + '}';
    }
}
