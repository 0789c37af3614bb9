package de.ixsavel.security.tls.brainpool.tomcat;

import de.ixsavel.security.tls.brainpool.curves.BrainAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creating an instance registers the TLS brainpool curves with the JDK. Where the JDK lacks the
 * internals that this patches (Java 9 and later), the failure is logged and the JDK's curves stay
 * as they are.
 */
public class BrainSSLImplementation {

    private static final Logger logger = LoggerFactory.getLogger(BrainSSLImplementation.class);

    public BrainSSLImplementation() {
        try {
            BrainAdder.addBrainpool();
            logger.info("The TLS brainpool curves are registered");
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.warn("The TLS brainpool curves could not be registered: {}", e.toString());
        }
    }
}
