/*
 * Values for relays.shutdown; ApplicationConfig defaults to KEEP.
 */
package de.ixsavel.stb.configuration;

public enum RelaysShutdownValue {
    ON,
    OFF,
    KEEP
}
