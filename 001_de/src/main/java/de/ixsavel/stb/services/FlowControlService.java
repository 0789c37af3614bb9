package de.ixsavel.stb.services;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;

/**
 * Computes a device's value at a given time and when it must next be recalculated.
 * FlowControlScheduleService uses the zoned next check time to schedule its timer.
 */
public interface FlowControlService {

    /**
     * Calculates the current actual value for a device.
     *
     * @param deviceName the device name.
     * @param dateTime How the value for this date and time should be returned.
     * @return the value for the device.
     */
    int getValueForDeviceForDateTime(String deviceName, ZonedDateTime dateTime);

    /**
     * Calculates the next check time as {@link java.time.LocalDateTime}.
     * @param deviceName the device to check for.
     * @param dateTime Base date and time for calculating a next check time.
     * @return the next check time as LocalDateTime
     */
    LocalDateTime getNextCheckForDateTimeLocal(String deviceName, ZonedDateTime dateTime);

    /**
     * Calculates the next check time as {@link java.time.ZonedDateTime}.
     * @param deviceName the device to check for.
     * @param dateTime Base date and time for calculating a next check time.
     * @return the next check time as ZonedDateTime
     */
    ZonedDateTime getNextCheckForDateTime(String deviceName, ZonedDateTime dateTime);
}
