/*
 * Reads .properties resources for the OWNER configuration library. accept() picks URIs whose path
 * ends in .properties. load() opens the URI as a URL stream and parses it as UTF-8 into the shared
 * Properties, logging each entry at debug level.
 */
package de.ixsavel.stb.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.aeonbits.owner.loaders.Loader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads configuration entries from a properties resource.
 */
public class ConfigLoader implements Loader {

    private static final Logger logger = LoggerFactory.getLogger(ConfigLoader.class);

    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final long serialVersionUID = 2840923751213280216L;

    @Override
    public boolean accept(URI uri) {
        try {
            URL url = uri.toURL();
            // Locale.US keeps the lower-casing independent of the default locale, so a name such
            // as STB.PROPERTIES still matches.
            return url.getFile().toLowerCase(Locale.US).endsWith(".properties");
        } catch (MalformedURLException ex) {
            // A URI that cannot become a URL is declined instead of raising an error.
            return false;
        }
    }

    @Override
    public void load(Properties result, URI uri) throws IOException {
        logger.debug("Load the configuration from {}", uri);

        URL url = uri.toURL();

        try (InputStream input = url.openStream()) {
            load(result, input);
        }
    }

    private static void load(Properties result, InputStream input) throws IOException {
        // Reading through a UTF-8 reader differs from Properties.load(InputStream), which assumes
        // ISO-8859-1.
        result.load(new InputStreamReader(input, DEFAULT_ENCODING));

        if (logger.isDebugEnabled()) {
            // Loops over the whole result, so entries merged from earlier sources are logged
            // again.
            for (Object o : result.entrySet()) {
                logger.debug("Loaded {}", o);
            }
        }

    }

    @Override
    public String defaultSpecFor(String uriPrefix) {
        return uriPrefix + ".config";
    }
}
