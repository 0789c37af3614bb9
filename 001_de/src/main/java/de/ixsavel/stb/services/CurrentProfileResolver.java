package de.ixsavel.stb.services;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Resolves profile names for a device and time.
 */
public interface CurrentProfileResolver {
    /**
     * Finds the name of the current control profile for given device at given time.
     *
     * @param deviceName the name of the logical device
     * @param dateTime The date time at which it should be checked which profile is current
     * @return the name of the profile
     */
    Optional<String> getCurrentProfileNameForDevice(String deviceName, LocalDateTime dateTime);
}
