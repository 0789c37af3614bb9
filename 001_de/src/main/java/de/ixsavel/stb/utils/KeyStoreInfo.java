package de.ixsavel.stb.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Informationen about a KeyStore.
 *
 */
public final class KeyStoreInfo {

    /** the Logger */
    private static final Logger logger = LoggerFactory.getLogger(KeyStoreInfo.class);

    /** the keystore */
    private final KeyStore keyStore;

    /** keystore-file */
    private final File keyStoreFile;

    /** the password */
    private char[] password;

    /** is keystore loaded */
    private boolean loaded;

    /**
     * Constructor.
     *
     * @param keyStore
     *            the KeyStore
     * @param keyStoreFile
     *            the KeyStore filename
     * @param password
     *            the password
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public KeyStoreInfo(KeyStore keyStore,
                        File keyStoreFile,
                        char[] password) throws IOException,
    CertificateException, NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = keyStore;
        this.keyStoreFile = keyStoreFile;
        this.password = password;
        if (!keyStoreFile.exists()) {
            logger.info("Keystore {} does not exist, create a new one", keyStoreFile);
            // Loading from null initialises an empty keystore, which is written at once so the
            // file exists for later loads.
            keyStore.load(null, password); // new empty keystore
            save();
        }
    }

    /**
     * Save the keyStore to the keyStoreFile
     *
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public void save() throws IOException,
    CertificateException, NoSuchAlgorithmException, KeyStoreException {
        // Overwrites the whole file with the current keystore contents, stored with the same
        // password used for loading.
        try (FileOutputStream os = new FileOutputStream(keyStoreFile)) {
            keyStore.store(os, password);
        }
    }

    /**
     * Gets the KeyStore. If the KeyStore was not loaded, load it first from the
     * keyStoreFile
     *
     * @return the KeyStore
     */
    public KeyStore getKeyStore() {
        // Loads lazily on first access; a file just created by the constructor is also read back
        // here.
        if (!loaded) {
            logger.debug("Load Key Store {}", keyStoreFile);
            try (FileInputStream is = new FileInputStream(keyStoreFile)) {
                keyStore.load(is, password);
                // Set only on success, so a failed load is retried on the next call; until then
                // the keystore is returned unloaded.
                loaded = true;
            } catch (NoSuchAlgorithmException | CertificateException
                     | IOException e) {
                logger.error("Error loading the keystore {}",
                             keyStoreFile, e);
            }
            logger.debug("Loading done Key Store");
        }
        return keyStore;
    }
}
