/*
 * Declares two constants, PULSE and PERSISTENT, with no behaviour attached.
 */
package de.ixsavel.stb.api;

public enum PulseType {
    PULSE, PERSISTENT
}
