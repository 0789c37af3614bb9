/*
 * Stores system settings as JSON files and reads them back through a small in-memory cache.
 * Network, NTP, timezone, manifest and obelisk data live in one directory, and the notifier
 * settings live in a second one. Each public getter and setter resolves its fixed file name and
 * calls the shared getConfiguration or setConfiguration. Writes go to disk first and then replace
 * the cached object, while reads load a file only when the cache misses. A missing or unreadable
 * file yields null rather than an exception.
 */
package de.ixsavel.stb.dao;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader.InvalidCacheLoadException;

import de.ixsavel.stb.api.NetworkConfiguration;
import de.ixsavel.stb.api.NotifierConfiguration;
import de.ixsavel.stb.api.NtpConfiguration;
import de.ixsavel.stb.api.TimezoneConfiguration;
import de.ixsavel.stb.api.UpdateManifest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConfigurationDao {
    private static final Logger logger = LoggerFactory.getLogger(SystemConfigurationDao.class);
    /**
     * Used for every read and write, so its settings decide the JSON form of all files.
     */
    private ObjectMapper objectMapper;
    private Path filePath;
    private Path filePathExtraConfig;

    /**
     * Keyed by File and holding the last object read or written for that file. With at most four
     * entries and six file names, older entries may be evicted and later re-read from disk. Until
     * an entry is evicted, edits made to its file by other means are not seen.
     */
    private Cache<File, Object> cache = CacheBuilder.newBuilder()
        .maximumSize(CACHE_SIZE)
        .build();

    private static final String NETWORK_CONFIGURATION = "NetworkConfiguration.json";
    private static final String NTP_CONFIGURATION = "NtpConfiguration.json";
    private static final String TIMEZONE_CONFIGURATION = "TimezoneConfiguration.json";
    private static final String MANIFEST_CONFIGURATION = "ManifestConfiguration.json";
    private static final String OBELISK_INFORMATION = "ObeliskInformation.json";
    private static final String NOTIFIER_CONFIGURATION = "stb-notifier-extra.json";

    private static final int CACHE_SIZE = 4;

    public SystemConfigurationDao(String path, String pathExtraConfig, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.filePath = Paths.get(path);
        this.filePathExtraConfig = Paths.get(pathExtraConfig);
    }

    public NetworkConfiguration getNetworkConfiguration() {
        File file = filePath.resolve(NETWORK_CONFIGURATION).toFile();
        return getConfiguration(file, NetworkConfiguration.class);
    }

    public void setNetworkConfiguration(NetworkConfiguration configuration) {
        File file = filePath.resolve(NETWORK_CONFIGURATION).toFile();
        setConfiguration(file, configuration);
    }

    public NtpConfiguration getNtpConfiguration() {
        File file = filePath.resolve(NTP_CONFIGURATION).toFile();
        return getConfiguration(file, NtpConfiguration.class);
    }

    public void setNtpConfiguration(NtpConfiguration configuration) {
        File file = filePath.resolve(NTP_CONFIGURATION).toFile();
        setConfiguration(file, configuration);
    }

    public TimezoneConfiguration getTimezoneConfiguration() {
        File file = filePath.resolve(TIMEZONE_CONFIGURATION).toFile();
        return getConfiguration(file, TimezoneConfiguration.class);
    }

    public void setTimezoneConfiguration(TimezoneConfiguration configuration) {
        File file = filePath.resolve(TIMEZONE_CONFIGURATION).toFile();
        setConfiguration(file, configuration);
    }

    public UpdateManifest getUpdateManifest() {
        File file = filePath.resolve(MANIFEST_CONFIGURATION).toFile();
        return getConfiguration(file, UpdateManifest.class);
    }

    public void setUpdateManifest(UpdateManifest configuration) {
        File file = filePath.resolve(MANIFEST_CONFIGURATION).toFile();
        setConfiguration(file, configuration);
    }

    public Map<String, String> getObeliskInformation() {
        File file = filePath.resolve(OBELISK_INFORMATION).toFile();
        // Jackson reads the file into a plain Map, whose values are whatever JSON types the file
        // holds.
        return getConfiguration(file, Map.class);
    }

    public void setObeliskInformation(Map<String, String> informationData) {
        File file = filePath.resolve(OBELISK_INFORMATION).toFile();
        setConfiguration(file, informationData);
    }

    /**
     * Mirrors the notifier file's shape: a JSON object whose "notify" property holds the
     * NotifierConfiguration.
     */
    static class NotifierConfigurationWrapper {
        @JsonProperty("notify")
        public @NotNull NotifierConfiguration configuration;
    }

    public NotifierConfiguration getNotifierConfiguration() {
        File file = filePathExtraConfig.resolve(NOTIFIER_CONFIGURATION).toFile();
        NotifierConfigurationWrapper wrapper = getConfiguration(file, NotifierConfigurationWrapper.class);
        // Null when the file is missing or unreadable. A file without a notify property gives a
        // wrapper whose configuration is null.
        if (wrapper == null) {
            return null;
        }
        return wrapper.configuration;
    }

    public void setNotifierConfiguration(NotifierConfiguration configuration) {
        NotifierConfigurationWrapper wrapper = new NotifierConfigurationWrapper();
        wrapper.configuration = configuration;

        // The file is rewritten whole, so afterwards it holds only the notify property.
        File file = filePathExtraConfig.resolve(NOTIFIER_CONFIGURATION).toFile();
        setConfiguration(file, wrapper);
    }

    private <T> void setConfiguration(File file, T configuration) {
        try {
            // Writing comes before caching: if writeValue throws, the cache keeps the previous
            // object and the failure is only logged.
            objectMapper.writeValue(file, configuration);
            cache.put(file, configuration);
        }
        catch (IOException e) {
            logger.error("Could not save the configuration {}", file, e);
        }
    }

    private <T> T getConfiguration(File file, Class<T> valueType) {
        // Checked before the cache, so a deleted file reads as null even while an older object is
        // still cached.
        if(!file.exists()){
            return null;
        }

        try {
            // The cache holds plain Objects keyed only by File. The cast holds because this class
            // always reads and writes each file name with one type.
            @SuppressWarnings("unchecked")
            T value = (T) cache.get(file, () -> readConfiguration(file, valueType));
            return value;
        }
        catch (ExecutionException | InvalidCacheLoadException e) {
            // The cache refuses the null of a file that could not be read, as InvalidCacheLoadException.
            logger.error("Could not read the configuration {}", file, e);
            return null;
        }
    }

    /**
     * Cache loader: an error is logged here and again by getConfiguration when the cache rejects
     * the null.
     */
    private <T> Object readConfiguration(File file, Class<T> valueType) {
        try {
            return objectMapper.readValue(file, valueType);
        }
        catch (IOException e) {
            logger.error("Could not read the configuration {}", file, e);
            return null;
        }
    }
}
