/*
 * Keeps one lazily created BouncyCastleProvider and registers it with the JCA only if no provider
 * named "BC" is installed yet. addBrainpool constructs a BrainSSLImplementation before doing the
 * same registration. The class has no usable instances, and its clone always throws.
 */
package de.ixsavel.stb.utils.crypto;

import de.ixsavel.security.tls.brainpool.tomcat.BrainSSLImplementation;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BouncyCastleUtil
    implements Cloneable
{
    private static final Logger logger = LoggerFactory.getLogger(BouncyCastleUtil.class);
    /**
     * Created on the first call to getInstance. Because getInstance is synchronized, concurrent
     * callers share one object.
     */
    private static BouncyCastleProvider INSTANCE = null;

    private BouncyCastleUtil()
    {
        //hide the constructor
    }

    public static synchronized BouncyCastleProvider getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new BouncyCastleProvider();
        }
        return INSTANCE;
    }

    public static void addProvider()
    {
        // The lookup is by name. If a different "BC" provider object is already installed, that
        // object stays in place and the shared instance is never added.
        Provider provider = Security.getProvider("BC");
        if (provider == null)
        {
            provider = BouncyCastleUtil.getInstance();
            // Security.addProvider returns -1 if the provider was already installed
            int position = Security.addProvider(provider);
            // A non-negative value is the 1-based position at which the provider was appended to
            // the end of the preference list.
            if (position >= 0)
            {
                logger.debug("added BouncyCastleProvider at position {}", position);
            }
            else
            {
                logger.debug("BouncyCastleProvider is already installed: position {}", position);
            }
        } else
        {
            logger.debug("BouncyCastleProvider has been registered already");
        }
        logger.debug("Providers: {}", Security.getProviders());
    }

    public static void addBrainpool()
    {
        // The new object is discarded, so only its constructor has an effect here.
        new BrainSSLImplementation();
        addProvider();
    }


    /**
     * Always throws, so no copy can be made through clone.
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
}
