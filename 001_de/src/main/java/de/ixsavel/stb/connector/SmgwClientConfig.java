/*
 * Declares the connector's settings as an OWNER configuration interface, where each method maps a
 * property key to a typed value with a default. Only the first existing source in the listed order
 * is loaded. The default methods turn the keystore and truststore settings into JSSE key and trust
 * managers.
 */
package de.ixsavel.stb.connector;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

// FIRST -> only the first available source is loaded
@Config.LoadPolicy(Config.LoadType.FIRST)
@Config.Sources({
        "file:${smgwConnector.config.path}/smgw-connector.properties",
        "file:~/.smgw-connector.properties",
        "file:./smgw-connector.properties",
        "classpath:smgw-connector.properties"
})
public interface SmgwClientConfig extends Accessible {

    // Singleton access to properties
    static SmgwClientConfig instance() {
        // ConfigCache keys the instance by class, so every call returns the same object, created
        // with the system properties as imports.
        return ConfigCache.getOrCreate(SmgwClientConfig.class, System.getProperties());
    }


    // Values are split on ";", so "TLSv1.2;TLSv1.3" gives two entries; the cipher list below
    // follows the same rule.
    @Separator(";")
    @DefaultValue("TLSv1.2")
    @Key("tls.protocolls")
    public String[] tlsProtocols();

    @Separator(";")
    @DefaultValue("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256;TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256;TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256;TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")
    @Key("tls.cipherSuites")
    public List<String> cipherSuites();


    @DefaultValue("0.0.0.0")
    @Key("smgw.hostAdress")
    public String smgwHostAddress();

    @DefaultValue("1080")
    @Key("smgw.port")
    public int smgwPort();

    @DefaultValue("1")
    @Key("smgw.maxReconnect")
    public int maxReconnect();

    @DefaultValue("3")
    @Key("smgw.timeoutReconnect")
    public int timeoutReconnect();



    @DefaultValue("localhost")
    @Key("stb.hostAdress")
    public String stbHostAddress();

    @DefaultValue("8090")
    @Key("stb.port")
    public int stbPort();




    @DefaultValue("./src/main/resources/client.jks")
    @Key("tls.keystore.path")
    public String keyStorePath();

    @DefaultValue("storepass")
    @Key("tls.keystore.password")
    public String keyStorePassword();

    @DefaultValue("keypass")
    @Key("tls.keyPassword")
    public String keyPassword();

    @DefaultValue("./src/main/resources/trustedCerts.jks")
    @Key("tls.truststore.path")
    public String trustStorePath();

    @DefaultValue("storepass")
    @Key("tls.truststore.password")
    public String trustStorePassword();


    // Each call reads the keystore file again, because createKeyManagerFactory opens it anew every
    // time.
    default KeyManager[] createKeyManagers() throws Exception {
        return createKeyManagerFactory().getKeyManagers();
    }


    default KeyManagerFactory createKeyManagerFactory() throws Exception {
        // The file at keyStorePath is read as PKCS12 whatever its extension. A missing file or a
        // wrong password surfaces as the exception these methods declare.
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");

        try (InputStream keyStoreIS = new FileInputStream(keyStorePath())) {
            keyStore.load(keyStoreIS, keyStorePassword().toCharArray());
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password unlocks the private keys and is separate from the store password used
        // when loading.
        kmf.init(keyStore, keyPassword().toCharArray());

        return kmf;
    }


    default TrustManager[] createTrustManagers() throws Exception {
        return createTrustManagerFactory().getTrustManagers();
    }


    default TrustManagerFactory createTrustManagerFactory() throws Exception {

        // The truststore is read as JKS, unlike the PKCS12 keystore. It needs only its store
        // password, because init takes no key password.
        final KeyStore trustStore = KeyStore.getInstance("JKS");

        // try-with-resources closes the stream once loading ends, even when loading fails.
        try (InputStream trustStoreIS = new FileInputStream(trustStorePath())) {
            trustStore.load(trustStoreIS, trustStorePassword().toCharArray());
        }

        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(trustStore);

        return trustFactory;
    }


}
