package de.ixsavel.stb.events.profile;

import de.ixsavel.stb.events.EventType;

/**
 * Base for the events about a named profile, whose subclasses differ only by type.
 */
public class ProfileEvent {
    private final EventType type;
    private final String name;

    public ProfileEvent(EventType type, String name) {
        this.type = type;
        this.name = name;
    }

    public EventType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + "type=" + type + ", name='" + name + '\'' + '}';
    }
}
