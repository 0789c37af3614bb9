/*
 * Holds no data, so the event's type alone is the signal.
 */
package de.ixsavel.stb.events;

public class LogicalDeviceChangedEvent {
}
