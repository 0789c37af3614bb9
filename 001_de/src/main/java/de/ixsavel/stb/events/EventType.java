/*
 * Enumerates seven event kinds: saved, deleted, connection and TLS states, completion and error.
 */
package de.ixsavel.stb.events;

public enum EventType {
    SAVED, DELETED, CONNECTED, TLS_OK, DISCONNECT, COMPLETE, ERROR
}
