package de.ixsavel.stb.services;

import java.util.Map;

/**
 * Provides maintenance methods for control profiles.
 */
public interface ControlProfileUtil {
    /**
     * Deletes all control profiles.
     */
    void deleteAllProfiles();

    /**
     * Checks all control profiles.
     *
     * @return a map with profile names and their respective status
     */
    Map<String, Boolean> checkAllProfiles();
}
