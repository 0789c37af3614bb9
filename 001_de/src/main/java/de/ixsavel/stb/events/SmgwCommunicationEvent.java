package de.ixsavel.stb.events;

/**
 * Posted by the connector clients when a connection to the SMGW comes up (CONNECTED) or goes away
 * (DISCONNECT).
 */
public class SmgwCommunicationEvent {
    private final EventType type;

    public SmgwCommunicationEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SmgwCommunicationEvent{" + "type=" + type + '}';
    }
}
