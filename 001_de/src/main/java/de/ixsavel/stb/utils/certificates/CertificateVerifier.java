package de.ixsavel.stb.utils.certificates;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Verifies certificates by building a PKIX path. Of the given certificates the self-signed ones
 * are the trust anchors and the others are intermediates. Revocation is not checked.
 */
public final class CertificateVerifier {

    private CertificateVerifier() {
    }

    /**
     * A certificate is self-signed when its own public key verifies its signature.
     */
    public static boolean isSelfSigned(X509Certificate cert)
            throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        try {
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        } catch (SignatureException | InvalidKeyException e) {
            return false;
        }
    }

    /**
     * Verifies at the current time.
     */
    public static void verifyCertificate(X509Certificate cert, Set<X509Certificate> additionalCerts,
                                         boolean allowSelfSigned) throws CertificateVerificationException {
        verifyCertificate(cert, additionalCerts, allowSelfSigned, new Date());
    }

    /**
     * Verifies the certificate at checkDate. A self-signed certificate is valid only with
     * allowSelfSigned and within its validity; any other needs a path to one of the self-signed
     * certificates in additionalCerts.
     */
    public static void verifyCertificate(X509Certificate cert, Set<X509Certificate> additionalCerts,
                                         boolean allowSelfSigned, Date checkDate)
            throws CertificateVerificationException {
        try {
            if (isSelfSigned(cert)) {
                if (!allowSelfSigned) {
                    throw new CertificateVerificationException("The certificate is self-signed: " + cert.getSubjectX500Principal());
                }
                cert.checkValidity(checkDate);
                return;
            }
            Set<TrustAnchor> trustAnchors = new HashSet<>();
            List<X509Certificate> intermediates = new ArrayList<>();
            intermediates.add(cert);
            for (X509Certificate additionalCert : additionalCerts) {
                if (isSelfSigned(additionalCert)) {
                    trustAnchors.add(new TrustAnchor(additionalCert, null));
                } else {
                    intermediates.add(additionalCert);
                }
            }
            if (trustAnchors.isEmpty()) {
                throw new CertificateVerificationException("No trusted root for " + cert.getSubjectX500Principal());
            }
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, target);
            params.setRevocationEnabled(false);
            params.setDate(checkDate);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediates)));
            CertPathBuilder.getInstance("PKIX").build(params);
        } catch (GeneralSecurityException e) {
            throw new CertificateVerificationException("Error verifying the certificate " + cert.getSubjectX500Principal()
                    + ": " + e.getMessage(), e);
        }
    }
}
