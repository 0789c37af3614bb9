/*
 * Control modes chosen by control.mode; ApplicationConfig defaults to STANDARD.
 */
package de.ixsavel.stb.configuration;

public enum ControlProfileMode {
    STANDARD,
    OBELISK
}
