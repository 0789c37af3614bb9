package de.ixsavel.stb.connector;

import de.ixsavel.stb.services.CertificateManager;
import de.ixsavel.stb.utils.certificates.CertificateVerificationException;
import de.ixsavel.stb.utils.certificates.CertificateVerifier;

import io.netty.handler.ssl.util.SimpleTrustManagerFactory;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trust for the TLS connection to the SMGW. When the SMGW is authenticated, its certificate must
 * be one of the trusted certificates, or chain up to one of the self-signed ones among them;
 * otherwise every SMGW certificate is accepted. Needs no init.
 */
public class SmgwTrustManagerFactory extends SimpleTrustManagerFactory {

    private static final Logger logger = LoggerFactory.getLogger(SmgwTrustManagerFactory.class);

    private final TrustManager[] trustManagers;

    /**
     * @param trusted               the SMGW certificates of the profile (null entries are skipped)
     * @param certificateManager    the certificate manager of the connection's certificates
     * @param certSmgwAuthenticate  whether the SMGW certificate is checked at all
     */
    public SmgwTrustManagerFactory(List<X509Certificate> trusted, CertificateManager certificateManager,
                                   boolean certSmgwAuthenticate) {
        Set<X509Certificate> trustedCerts = trusted.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        this.trustManagers = new TrustManager[] {new SmgwTrustManager(trustedCerts, certSmgwAuthenticate)};
    }

    @Override
    protected void engineInit(KeyStore keyStore) {
        // the trusted certificates are given to the constructor
    }

    @Override
    protected void engineInit(ManagerFactoryParameters managerFactoryParameters) {
        // the trusted certificates are given to the constructor
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        return trustManagers.clone();
    }

    private static final class SmgwTrustManager implements X509TrustManager {
        private final Set<X509Certificate> trusted;
        private final boolean authenticate;

        private SmgwTrustManager(Set<X509Certificate> trusted, boolean authenticate) {
            this.trusted = trusted;
            this.authenticate = authenticate;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("The STB does not accept TLS clients here");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("The SMGW sent no certificate");
            }
            X509Certificate smgwCert = chain[0];
            if (!authenticate) {
                logger.debug("The SMGW certificate {} is not authenticated", smgwCert.getSubjectX500Principal());
                return;
            }
            smgwCert.checkValidity();
            if (trusted.contains(smgwCert)) {
                return;
            }
            // the trusted certificates and the intermediates sent by the SMGW, but no root of its own
            Set<X509Certificate> pathCerts = new HashSet<>(trusted);
            try {
                for (X509Certificate cert : Arrays.asList(chain).subList(1, chain.length)) {
                    if (!CertificateVerifier.isSelfSigned(cert)) {
                        pathCerts.add(cert);
                    }
                }
                CertificateVerifier.verifyCertificate(smgwCert, pathCerts, false);
            } catch (CertificateVerificationException | NoSuchAlgorithmException | NoSuchProviderException e) {
                logger.warn("The SMGW certificate {} is not trusted: {}", smgwCert.getSubjectX500Principal(), e.getMessage());
                throw new CertificateException("The SMGW certificate is not trusted", e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trusted.toArray(new X509Certificate[0]);
        }
    }
}
