/*
 * Holds a fixed control setting: an emergency flag, an output value, an optional pulse time and a
 * start time. All four are set only through the full constructor and read back through getters.
 */
package de.ixsavel.stb.models;

import java.time.LocalDateTime;

public class DirectControlProfile {

    private boolean emergency;

    private int value;

    private Integer pulseTime;

    private LocalDateTime start;

    public DirectControlProfile() {
    }

    public DirectControlProfile(boolean emergency, int value, Integer pulseTime, LocalDateTime start) {
        this.emergency = emergency;
        this.value = value;
        this.pulseTime = pulseTime;
        this.start = start;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public int getValue() {
        return value;
    }

    public Integer getPulseTime() {
        return pulseTime;
    }

    public LocalDateTime getStart() {
        return start;
    }

}
