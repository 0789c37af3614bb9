/*
 * Folder-backed store for LogicalDevice objects, each filed under its device name; save returns
 * true only when it creates a new file.
 */
package de.ixsavel.stb.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixsavel.stb.models.LogicalDevice;

public class LogicalDeviceDao extends ProfileDao<LogicalDevice> {

    public LogicalDeviceDao(final String path, final ObjectMapper objectMapper) {
        super(path, objectMapper, LogicalDevice.class);
    }

    public boolean save(final LogicalDevice profile) {
        return save(profile.getDeviceName(), profile);
    }

}
