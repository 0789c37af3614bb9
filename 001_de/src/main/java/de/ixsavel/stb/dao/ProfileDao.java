/*
 * Stores one object per JSON file in a single folder, keyed by name, and serves reads through a
 * bounded Guava cache. Names map to folder/name.json through profileFile, which rejects any name
 * that resolves outside the folder. get checks that the file exists and then loads through the
 * cache, whose loader parses the file; save writes the file and then refreshes the cache entry,
 * while delete and deleteAll invalidate it. list and checkFiles read the folder directly,
 * bypassing the cache.
 */
package de.ixsavel.stb.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileDao<T> {

    private static final Logger logger = LoggerFactory.getLogger(ProfileDao.class);

    private ObjectMapper objectMapper;
    private Path filePath;
    private static final String DATA_TYPE = ".json";
    /**
     * Upper bound on cached profiles; Guava may evict entries before the bound is reached, and
     * evicted ones are simply read from disk again.
     */
    private static final int CACHE_SIZE = 100;
    private LoadingCache<String, T> cache;
    /**
     * Kept because T is erased at runtime and Jackson needs the concrete class to deserialize.
     */
    private final Class<T> typeParameterClass;


    public ProfileDao(final String path, final ObjectMapper objectMapper, final Class<T> typeParameterClass) {
        this.objectMapper = objectMapper;
        this.filePath = Paths.get(path);
        this.typeParameterClass = typeParameterClass;

        cache = CacheBuilder.newBuilder()
                .maximumSize(CACHE_SIZE)
                .build(
                        new CacheLoader<String, T>() {
                            @Override
                            public T load(String name) throws Exception {
                                // A rejected name becomes an IOException, which Guava hands to
                                // get() wrapped in an ExecutionException.
                                File file = profileFile(name);
                                if (file == null) {
                                    throw new IOException("Profile name outside the profile folder: " + name);
                                }
                                // readFromFile returns null on a parse error; Guava rejects a null
                                // load with InvalidCacheLoadException, so nothing is cached and
                                // the next get reads the file again.
                                return readFromFile(file);
                            }
                        });
    }

    /**
     * Example: with folder /data/p, name a gives /data/p/a.json, while ../a normalizes to
     * /data/a.json and yields null. startsWith compares whole path components, so /data/p2 does
     * not count as inside /data/p.
     */
    private File profileFile(final String name) {
        Path base = filePath.toAbsolutePath().normalize();
        Path resolved = base.resolve(name + DATA_TYPE).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            return null;
        }
        return resolved.toFile();
    }

    public boolean exists(final String name) {
        File file = profileFile(name);
        // A rejected name counts as absent.
        return file != null && file.exists();
    }

    public synchronized void delete(final String name) {
        // Invalidated first, so the cached entry is dropped even when the name is rejected or the
        // file cannot be deleted.
        cache.invalidate(name);
        File file = profileFile(name);
        if (file == null) {
            logger.error("Could not delete the profile {}", name);
            return;
        }
        if (!file.delete()) {
            logger.error("Could not delete the profile {}", file);
        } else {
            logger.trace("Deleted the profile {}", file);
        }
    }


    /**
     * Returns true only when the file did not exist before and was written; overwriting an
     * existing file and every failure both return false.
     */
    protected synchronized boolean save(final String name,  final T profile) {
        File file = profileFile(name);
        if (file == null) {
            logger.error("Could not save the profile {}", name);
            return false;
        }
        try {
            boolean created = !file.exists();
            objectMapper.writeValue(file, profile);
            // The cache is updated only after the write succeeds, so a failed write leaves the
            // cache unchanged.
            cache.put(name, profile);
            logger.trace("Written the profile {}", file);
            return created;
        } catch (IOException e) {
            logger.error("Could not save the profile {}", e);
            return false;
        }

    }

    public List<T> list() {

        List<T> profileList = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list; the order is whatever the file system reports.
        File[] allFiles = filePath.toFile().listFiles();
        if (allFiles != null) {
            for (File file : allFiles) {
                // Every regular file is parsed regardless of its extension; unparseable ones are
                // logged and left out.
                if (file.isFile()) {
                    try {
                        profileList.add(objectMapper.readValue(file, typeParameterClass));
                    } catch (IOException e) {
                        logger.error("Could not read the profile {}", file, e);
                    }
                }
            }
        }
        return profileList;
    }

    public synchronized Map<String, Boolean> checkFiles() {

        Map<String, Boolean> result = new HashMap<>();

        File[] allFiles = filePath.toFile().listFiles();
        if (allFiles != null) {
            for (File file : allFiles) {
                boolean isOk = false;
                if (file.isFile()) {
                    try {
                        objectMapper.readValue(file, typeParameterClass);
                        isOk =true;
                    } catch (IOException e) {
                        logger.error("Could not read the profile {}", file, e);
                    }
                }
                // The key is the file name without its last extension, so a.json becomes a.
                // Directories are reported as false, and files sharing a base name overwrite each
                // other's entry.
                String key = Files.getNameWithoutExtension(file.getName());
                result.put(key, isOk);
            }
        }
        return result;
    }

    public synchronized void deleteAll() {
        // The cache is cleared before deleting, so no entry survives for a removed file; a file
        // that cannot be deleted is logged and the loop carries on.
        cache.invalidateAll();
        File[] allFiles = filePath.toFile().listFiles();
        if (allFiles != null) {
            for (File file : allFiles) {
                if (file.isFile()) {
                    try {
                        java.nio.file.Files.delete(file.toPath());
                    } catch (IOException e) {
                        logger.error("Could not read the profile {}", file, e);
                    }
                }
            }
        }
    }

    public T get(final String name) {
        File file = profileFile(name);

        // Existence is checked on disk before the cache, so a profile removed outside this DAO is
        // reported missing even while still cached.
        if (file == null || !file.exists()) {
            return null;
        }

        try {
            // Loads and caches on a miss; a parse failure or a rejected name ends in null.
            return cache.get(name);
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
            logger.error("Could not get the profile"+ name +"  {}", file, e);
        }
        return null;
    }

    /**
     * Returns null on a parse error; through the cache loader this surfaces as
     * InvalidCacheLoadException.
     */
    private T readFromFile(final File file) {
        T profile = null;
        logger.debug("readFromFile {}", file);

        try {
            profile = objectMapper.readValue(file, typeParameterClass);
        } catch (IOException e) {
            logger.error("Could not read the profile {}", file, e);
        }
        logger.debug("Done");
        return profile;
    }
}
