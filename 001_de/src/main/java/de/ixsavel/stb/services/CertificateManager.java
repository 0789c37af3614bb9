/*
 * Keeps three PKCS12 key stores, chosen by CertificateType: SMGW for trusted certificates, STB for
 * private key entries and SIGNROOT for signing roots. All three are opened with the single
 * password from ApplicationConfig. The constructor builds the stores and seeds the sign root from
 * a bundled PEM resource, so every other method can rely on the map being filled. Incoming
 * certificates are parsed, checked for date validity and checked against an issuer set before they
 * are written, and STB entries must also prove their key by a test signature. The class also
 * creates EC key pairs, self-signed STB certificates and PKCS#10 requests, and builds in-memory
 * TLS key and trust manager factories from the two fixed TLS aliases. Checked failures reach
 * callers as InvalidServiceArgumentException.
 */
package de.ixsavel.stb.services;

import com.google.common.collect.ImmutableMap;

import de.ixsavel.stb.api.CertificateProfile;
import de.ixsavel.stb.api.CertificateRequest;
import de.ixsavel.stb.api.CertificateType;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.utils.KeyStoreInfo;
import de.ixsavel.stb.utils.certificates.CertificateVerificationException;
import de.ixsavel.stb.utils.certificates.CertificateVerifier;
import de.ixsavel.stb.utils.crypto.BouncyCastleUtil;

import io.netty.util.internal.EmptyArrays;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;
import javax.ws.rs.core.Response;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateManager {
    private static final Logger logger = LoggerFactory.getLogger(CertificateManager.class);

    // Store alias for SIGN roots
    private static final String SIGN_ROOT_ALIAS_PREFIX = "sign-root";

    /**
     * Used both for the persistent stores and for the temporary in-memory stores built for the TLS
     * factories.
     */
    private static final String KEYSTORE_TYPE = "PKCS12";

    /**
     * Public alias names: this one is looked up in the SMGW store as the TLS trust anchor, the
     * next one in the STB store as the TLS client key entry.
     */
    public static final String TLS_ROOT_ALIAS = "tls-root-3a90cabe57";
    public static final String TLS_CLIENT_ALIAS = "tls-client-3a90cabe57";

    /**
     * Kept after construction because subject, serial number, curve, validity years and the
     * autodetect flag are read from it on every later call.
     */
    private ApplicationConfig config;
    /**
     * An immutable map filled once with exactly three entries (SMGW, STB, SIGNROOT); get for any
     * other type yields null.
     */
    private Map<CertificateType, KeyStoreInfo> keyStores;
    /**
     * One password serves every store and every STB key entry; getKeyCertificate reads keys back
     * with it, so entries written under another password could not be recovered here.
     */
    private char[] password;
    /**
     * Both factories are created once here and reused by every parse in this class and by
     * getPrivateKeyInstance.
     */
    private CertificateFactory certificateFactory;
    private KeyFactory keyFactory;

    static {
        // Activate bouncy castle support for the brainpool elliptical curves
        BouncyCastleUtil.addBrainpool();
    }

    /**
     * Construction fails with InvalidServiceArgumentException if any store or factory cannot be
     * set up, so no half-initialized instance is returned.
     */
    public CertificateManager(ApplicationConfig config) {
        this.config = config;
        initializeStores(config);
    }

    private void initializeStores(ApplicationConfig config) {
        try {
            logger.debug("Start intitializing the certificate stores");

            certificateFactory = CertificateFactory.getInstance("X.509");
            // The name ECDSA has to be resolvable by an installed provider; if it is not, the
            // NoSuchAlgorithmException ends up in the initialization error below.
            keyFactory = KeyFactory.getInstance("ECDSA");

            // Converted once, so the same char array is shared by all three KeyStoreInfo objects
            // and by every later key read and write.
            password = config.certStorePassword().toCharArray();

            // Prepare the keystores for SMGW TLS certificate (trust), STB TLS certificate (private, client), SIGN root certificates (trust)
            keyStores = ImmutableMap.of(
                    CertificateType.SMGW, new KeyStoreInfo(KeyStore.getInstance(KEYSTORE_TYPE), config.keyStoreSMGW(), password),
                    CertificateType.STB, new KeyStoreInfo(KeyStore.getInstance(KEYSTORE_TYPE), config.keyStoreSTB(), password),
                    CertificateType.SIGNROOT, new KeyStoreInfo(KeyStore.getInstance(KEYSTORE_TYPE), config.keyStoreSIGN(), password)
            );

            // Check if initial sign root is set
            initializeSigningRoot();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            // The provider list is logged because a missing algorithm or store type is a typical
            // cause of the failure, and it shows which providers were actually registered.
            logger.error("Error initializing the key stores", e);
            logger.debug("Providers: {}", Arrays.toString(Security.getProviders()));
            // The checked cause is only logged; callers receive an unchecked exception without it.
            throw new InvalidServiceArgumentException("Error initializing the key stores");
        }
    }

    /**
     * Check if the initial SIGN root is set into the signing KeyStore, set it otherwise
     */
    private void initializeSigningRoot() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // Only the SIGNROOT store is seeded; the SMGW and STB stores start with whatever their
        // KeyStoreInfo holds.
        KeyStoreInfo keyStoreInfo = keyStores.get(CertificateType.SIGNROOT);
        // The prefix itself serves as the seeded alias, so at most one bundled root is written;
        // other sign roots can still be added under other aliases through storeCertficate.
        final String alias = SIGN_ROOT_ALIAS_PREFIX;

        // Seeding happens only when this alias is absent, so an entry already stored under it is
        // never replaced by the bundled file.
        if (!keyStoreInfo.getKeyStore().containsAlias(alias)) {
            // Read certificate from resources
            InputStream in = this.getClass().getResourceAsStream("/signroot.cert.pem");
            assert in != null;
            PemReader reader = new PemReader(new InputStreamReader(in, Charset.defaultCharset()));

            PemObject po = reader.readPemObject();
            X509Certificate signRoot = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(po.getContent()));
            logger.debug("Set the sign root certificate {}", alias);
            // Written as a trusted-certificate entry, which getCertificatesFromKeystore later
            // picks up as a possible issuer for SIGNROOT uploads.
            keyStoreInfo.getKeyStore().setCertificateEntry(alias, signRoot);
            keyStoreInfo.save();
        }
    }

    /**
     * Walks the stores in map insertion order (SMGW, STB, SIGNROOT) and every alias in each,
     * returning one profile per alias with the Base64 DER certificate; keyData is never filled, so
     * private keys are not exposed. For key entries, getCertificate returns the first certificate
     * of the stored chain.
     */
    public List<CertificateProfile> listCertficates() {
        List<CertificateProfile> list = new ArrayList<>();
        try {
            for (Map.Entry<CertificateType, KeyStoreInfo> entry : keyStores.entrySet()) {
                Enumeration<String> e = entry.getValue().getKeyStore().aliases();
                while (e.hasMoreElements()) {
                    String alias = e.nextElement();

                    CertificateProfile profile = new CertificateProfile();
                    profile.alias = alias;
                    profile.type = entry.getKey();

                    Certificate certificate = entry.getValue().getKeyStore().getCertificate(alias);
                    profile.certData = Base64.getEncoder().encodeToString(certificate.getEncoded());
                    list.add(profile);
                }
            }
            return list;
        } catch (CertificateEncodingException | KeyStoreException e) {
            logger.error("Internal error getting the certificate profile list", e);
            throw new InvalidServiceArgumentException("Internal error getting the certificate profile list");
        }
    }

    /**
     * Order matters: parse, check the date window, verify the issuer, then for STB prove the key
     * matches, and only then write and save. Any failure before the write leaves the store
     * unchanged.
     */
    public void storeCertficate(CertificateProfile certificateProfile) {
        try {
            KeyStoreInfo keyStoreInfo = keyStores.get(certificateProfile.type);

            // Check if the certificate is valid and signed
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificateProfile.certData)));
            // Certificates that fail parsing raise CertificateException and are reported as a bad
            // request below.
            logger.debug("Will store certificate {}", cert);

            logger.debug("Check for certificate expiration");
            // Throws CertificateExpiredException or CertificateNotYetValidException, both
            // CertificateException subclasses, so an out-of-date upload ends as BAD_REQUEST.
            cert.checkValidity();

            // A self-signed certificate is verified against a set holding only itself, with the
            // flag true; any other certificate needs an issuer among the trusted entries of its
            // own target store plus the SMGW store.
            if (CertificateVerifier.isSelfSigned(cert)) {
                CertificateVerifier.verifyCertificate(cert, Collections.singleton(cert), true);
            } else {
                // A set is used so the same certificate present in both stores is offered only
                // once; when the type is SMGW both calls add the same entries.
                Set<X509Certificate> certificates = new HashSet<>();
                certificates.addAll(getCertificatesFromKeystore(certificateProfile.type));
                certificates.addAll(getCertificatesFromKeystore(CertificateType.SMGW));
                CertificateVerifier.verifyCertificate(cert, certificates, false);
            }

            // STB uploads must carry keyData as Base64 PKCS#8; the key is checked against the
            // certificate before anything is stored.
            if (certificateProfile.type == CertificateType.STB) {
                PrivateKey privateKey = getPrivateKeyInstance(Base64.getDecoder().decode(certificateProfile.keyData));
                logger.debug("{}", privateKey);

                // Test the private key with the certificate
                Signature signer = Signature.getInstance(cert.getSigAlgName());
                // Signs the fixed bytes TEST with the private key, using the certificate's own
                // signature algorithm name, then checks that signature with the certificate's
                // public key; a false result means the key does not belong to the certificate.
                signer.initSign(privateKey);
                byte[] data = "TEST".getBytes();
                signer.update(data);
                byte[] signature = signer.sign();

                Signature verifier = Signature.getInstance(cert.getSigAlgName());
                verifier.initVerify(cert);
                verifier.update(data);
                boolean verifies = verifier.verify(signature);

                if (!verifies)
                    throw new InvalidKeyException("Certificate and key not matching");

                // Stores a one-certificate chain under the given alias, protected by the shared
                // password; an existing entry with that alias is overridden, as KeyStore
                // specifies.
                keyStoreInfo.getKeyStore().setKeyEntry(certificateProfile.alias, privateKey, password, new Certificate[]{cert});
                keyStoreInfo.save();
            } else if (certificateProfile.type == CertificateType.SIGNROOT || certificateProfile.type == CertificateType.SMGW) {
                // SIGNROOT and SMGW certificates are stored as trusted-certificate entries without
                // a key, which makes them eligible as issuers for later uploads.
                keyStoreInfo.getKeyStore().setCertificateEntry(certificateProfile.alias, cert);
                keyStoreInfo.save();
            }
        } catch (NoSuchProviderException | NoSuchAlgorithmException | IOException | KeyStoreException e) {
            // Failures caused by the environment or the store are reported as internal errors.
            logger.error("Internal error storing the certificate profile type {} for alias {}", certificateProfile.type, certificateProfile.alias, e);
            throw new InvalidServiceArgumentException("Internal error storing the certificate profile");
        } catch (SignatureException | CertificateVerificationException | InvalidKeySpecException | InvalidKeyException | CertificateException e) {
            logger.info("Error storing the certificate profile type {} for alias {}", certificateProfile.type, certificateProfile.alias, e);
            // Failures caused by the submitted data map to HTTP 400; a null exception message is
            // replaced by an empty string, so the text never ends in "null".
            throw new InvalidServiceArgumentException("Invalid certificate or key " + Optional.ofNullable(e.getMessage()).orElse(""), Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Only trusted-certificate entries are collected, so certificates inside STB key entries never
     * serve as issuers. Dates are not checked here, unlike validCertsFromKeystore.
     */
    private Set<X509Certificate> getCertificatesFromKeystore(CertificateType type) throws KeyStoreException {
        Set<X509Certificate> certificates = new HashSet<>();
        KeyStore keyStore = keyStores.get(type).getKeyStore();
        Enumeration<String> e = keyStore.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            // Logs every alias at info level, key entries included, each time a non-self-signed
            // upload is verified.
            logger.info("Aliases {}", alias);
            if (keyStore.isCertificateEntry(alias))
                certificates.add((X509Certificate) keyStore.getCertificate(alias));
        }
        return certificates;
    }

    /**
     * Get only valid sign root certificates
     */
    public List<X509Certificate> getSignRootCertificate() {
        try {
            return validCertsFromKeystore(keyStores.get(CertificateType.SIGNROOT).getKeyStore());
        } catch (KeyStoreException e) {
            logger.error("Internal error reading the sign root certificates", e);
            throw new InvalidServiceArgumentException("Internal error reading the certificates profile");
        }

    }

    /**
     * Get only valid SMGW certificates
     */
    public List<X509Certificate> getSmgwRootCertificates() {
        try {
            return validCertsFromKeystore(keyStores.get(CertificateType.SMGW).getKeyStore());
        } catch (KeyStoreException e) {
            logger.error("Internal error reading the sign root certificates", e);
            throw new InvalidServiceArgumentException("Internal error reading the certificates profile");
        }
    }

    /**
     * Unlike getCertificatesFromKeystore, this includes key entries (via the first chain
     * certificate) and drops certificates outside their validity window at the current time. The
     * result may be empty if all are expired or the store is empty.
     */
    private List<X509Certificate> validCertsFromKeystore(KeyStore keyStore) throws KeyStoreException {
        List<X509Certificate> certs = new ArrayList<>();
        Enumeration<String> e = keyStore.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            try {
                certificate.checkValidity();

                certs.add(certificate);
            } catch (CertificateNotYetValidException | CertificateExpiredException ignored) {
                // A date failure only removes that certificate from the result; the remaining
                // aliases are still checked.
                logger.debug("Exception while validating the certificate {}", alias);
            }
        }
        return certs;
    }

    /**
     * Returns null when the alias is absent, as KeyStore.getCertificate does, so callers must test
     * for null.
     */
    public X509Certificate getCertificate(CertificateType type, String alias) {
        try {
            return (X509Certificate) keyStores.get(type).getKeyStore().getCertificate(alias);
        } catch (KeyStoreException e) {
            logger.error("Internal error reading the certificate profile type {} for alias {}", type, alias, e);
            throw new InvalidServiceArgumentException("Internal error reading the certificate profile");
        }
    }

    /**
     * Reads from the STB store only, with the shared password; a missing alias yields null from
     * getKey, which the cast passes through.
     */
    public PrivateKey getKeyCertificate(String alias) {
        try {
            return (PrivateKey) keyStores.get(CertificateType.STB).getKeyStore().getKey(alias, password);
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
            logger.error("Internal error reading the key for profile type {} for alias {}", CertificateType.STB, alias, e);
            throw new InvalidServiceArgumentException("Internal error reading the certificate profile");
        }
    }

    /**
     * Parses DER PKCS#8 bytes through the ECDSA key factory; bytes the factory cannot parse raise
     * InvalidKeySpecException, which storeCertficate reports as a bad request.
     */
    private PrivateKey getPrivateKeyInstance(byte[] keyData) throws InvalidKeySpecException {
        PKCS8EncodedKeySpec encPrivKeySpec = new PKCS8EncodedKeySpec(keyData);
        return keyFactory.generatePrivate(encPrivKeySpec);
    }

    /**
     * Creates a key pair on the configured curve, self-signs a certificate for the configured
     * subject, and saves both as an STB key entry under the alias, overriding any existing one.
     * The returned profile carries only the certificate, not the key.
     */
    public CertificateProfile generateSTBCertificate(String alias) {
        try {
            KeyPair keyPair = generateKeyPair();

            // Self sign the certificate
            String subjectDN = generateSubjectDN();
            X509Certificate certificate = selfSign(keyPair, subjectDN);

            CertificateProfile certificateProfile = new CertificateProfile();
            certificateProfile.type = CertificateType.STB;
            certificateProfile.alias = alias;
            certificateProfile.certData = Base64.getEncoder().encodeToString(certificate.getEncoded());

            KeyStoreInfo keyStoreInfo = keyStores.get(certificateProfile.type);
            keyStoreInfo.getKeyStore().setKeyEntry(certificateProfile.alias, keyPair.getPrivate(), password, new Certificate[]{certificate});
            keyStoreInfo.save();
            logger.info("Generated the certificate {} for the alias {}", certificate, alias);
            return certificateProfile;
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | IOException | OperatorCreationException | CertificateException | NoSuchProviderException | KeyStoreException e) {
            logger.error("Internal error creating a certificate for alias {}", alias, e);
            throw new InvalidServiceArgumentException("Internal error creating the certificate");
        }
    }

    /**
     * Plain string concatenation with no separator, so the configured subject must end where the
     * serial belongs; for example, a subject CN=Box- and a serial 42 give CN=Box-42.
     */
    private String generateSubjectDN() {
        // Append the serial number from the configuration
        return config.certSubject() + config.serialNumber();
    }

    private KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        return generateKeyPair(config.certECParam());
    }

    /**
     * The curve is chosen by standard name (for example a brainpool name made available by the
     * static initializer). Provider BC is requested explicitly, so a missing provider raises
     * NoSuchProviderException; each call seeds a fresh SecureRandom.
     */
    public KeyPair generateKeyPair(String stdName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // Generate key pair on the given named elliptic curve
        ECGenParameterSpec ecGenSpec = new ECGenParameterSpec(stdName);
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", "BC");
        g.initialize(ecGenSpec, new SecureRandom());
        return g.generateKeyPair();
    }

    /**
     * The digest and algorithm are fixed to SHA256withECDSA, whatever curve the key pair uses.
     */
    private static ContentSigner genContentSigner(KeyPair keyPair) throws OperatorCreationException {
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withECDSA");
        return csBuilder.build(keyPair.getPrivate());
    }

    private X509Certificate selfSign(KeyPair keyPair, String subjectDN) throws OperatorCreationException, CertificateException, IOException, NoSuchAlgorithmException {
        // Validity starts now in UTC and ends certValidYears calendar years later; with 2
        // configured, a certificate made now expires on the same day two years later.
        ZonedDateTime validityBegin = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime validityEnd = validityBegin.plusYears(config.certValidYears());

        // Prepare certificate information
        Date startDate = Date.from(validityBegin.toInstant());
        Date endDate = Date.from(validityEnd.toInstant());

        X500Name dnName = new X500Name(subjectDN);
        // The serial is the current time in milliseconds, turned into a BigInteger via its decimal
        // string.
        BigInteger certSerialNumber = new BigInteger(Long.toString(System.currentTimeMillis()));

        // Create X509Certificate (x509v3)
        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                dnName, certSerialNumber, startDate, endDate, dnName, keyPair.getPublic());

        // Set extensions
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

        // Basic constraints
        BasicConstraints basicConstraints = new BasicConstraints(false);
        // Marked critical with CA false, so this certificate cannot act as an issuer for other
        // certificates.
        certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);

        // Authority key identifier
        AuthorityKeyIdentifier authorityKeyIdentifier = extUtils.createAuthorityKeyIdentifier(keyPair.getPublic());
        // Authority and subject key identifiers are both derived from the same public key, so they
        // match, as they do for a self-issued certificate.
        certBuilder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);

        // Subject key identifier
        SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(keyPair.getPublic());
        certBuilder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

        // Signed with the pair's own private key, then converted from the BouncyCastle holder to a
        // JCA X509Certificate.
        return new JcaX509CertificateConverter().getCertificate(certBuilder.build(genContentSigner(keyPair)));
    }

    /**
     * Returns a Base64 DER PKCS#10 request for a fresh key pair; no store is written, and the
     * generated private key is not part of the returned object.
     */
    public CertificateRequest generateSTBCertReq(String alias) {
        try {
            KeyPair pair = generateKeyPair();

            // Prepare the certificate request
            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(generateSubjectDN()), pair.getPublic());
            // The request is signed with the new private key, which proves possession of it to
            // whoever processes the request.
            PKCS10CertificationRequest csr = p10Builder.build(genContentSigner(pair));

            CertificateRequest certificateRequest = new CertificateRequest();
            certificateRequest.alias = alias;
            certificateRequest.certReqData = Base64.getEncoder().encodeToString(csr.getEncoded());

            logger.info("Generated the certificate {} for the alias {}", csr, alias);
            return certificateRequest;
        } catch (InvalidAlgorithmParameterException | IOException | NoSuchAlgorithmException | OperatorCreationException | NoSuchProviderException e) {
            logger.error("Internal error creating a certificate for alias {}", alias, e);
            throw new InvalidServiceArgumentException("Internal error creating the certificate");
        }
    }


    /**
     * The flag lives in the configuration object; this class only forwards reads and writes.
     */
    public void allowSmgwCertificateAutodetect(boolean allow) {
        config.setCertSmgwAllowDetect(allow);
    }

    public boolean isSmgwCertificateAutodetectAllowed() {
        return config.certSmgwAllowDetect();
    }

    /**
     * Create the KeyManagerFactory to be used to create the TLS client connection.
     * Checks the TLS client certificate against the SMGW root certificates and keeps it only if valid
     */
    public KeyManagerFactory getTlsClientKeyManagerFactory() {
        KeyManagerFactory keyMgrFact = null;
        try {
            // Either value may be null when no entry exists under the client alias; the key is
            // used only if a certificate was found.
            X509Certificate certificate = getCertificate(CertificateType.STB, TLS_CLIENT_ALIAS);
            PrivateKey privateKey = getKeyCertificate(TLS_CLIENT_ALIAS);

            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // load with nulls creates an empty in-memory store, which KeyStore requires before
            // entries can be set; nothing is written to the persistent STB store.
            keyStore.load(null, null);

            // Missing certificates and those not verified against the currently valid SMGW
            // certificates leave the store empty, and the factory is still built from the empty
            // store, so it holds no client key.
            if (certificate != null) {
                try {
                    CertificateVerifier.verifyCertificate(certificate, new HashSet<>(getSmgwRootCertificates()), false);
                    // setKeyEntry under the same alias then overrides this certificate entry, so
                    // the store ends up holding a single key entry.
                    keyStore.setCertificateEntry(TLS_CLIENT_ALIAS, certificate);
                    // The empty password used here must match the one given to init below, or the
                    // key could not be recovered.
                    keyStore.setKeyEntry(TLS_CLIENT_ALIAS, privateKey, EmptyArrays.EMPTY_CHARS, new X509Certificate[]{certificate});
                } catch (CertificateVerificationException e) {
                    logger.info("Verification of the tls-client certificate failed {}", e.getMessage());
                }
            }

            keyMgrFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyMgrFact.init(keyStore, EmptyArrays.EMPTY_CHARS);
            return keyMgrFact;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | IOException | CertificateException e) {
            logger.error("Internal error creating the keystore for the tls-client certificate ", e);
            throw new InvalidServiceArgumentException("Internal error creating the tls certificate");
        }
    }

    /**
     * Create the TrustManagerFactory to be used to create the TLS client connection.
     * Puts the SMGW TLS root certificate into the trust store
     */
    public TrustManagerFactory getTlsClientTrustManagerFactory() {
        // The certificate is read before the try block, so a KeyStoreException from the lookup
        // surfaces through getCertificate's own error handling.
        X509Certificate certificate = getCertificate(CertificateType.SMGW, TLS_ROOT_ALIAS);
        try {
            KeyStore trustStore = KeyStore.getInstance(KEYSTORE_TYPE);
            trustStore.load(null, null);
            // Only the certificate under TLS_ROOT_ALIAS is trusted for TLS; other SMGW
            // certificates do not reach the trust manager.
            trustStore.setCertificateEntry(TLS_ROOT_ALIAS, certificate);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            return trustManagerFactory;
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException e) {
            logger.error("Internal error creating the truststore for the tls-client certificate ", e);
            throw new InvalidServiceArgumentException("Internal error creating the tls certificate");
        }
    }

    /**
     * Returns the TLS client certificate request in PEM format
     */
    public String getTlsClientCertificateRequest(KeyPair pair) {
        // Same concatenation rule as generateSubjectDN, but with the TLS subject prefix.
        String dn = config.certTlsSubject() + config.serialNumber();

        try {
            // Prepare the certificate request
            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(dn), pair.getPublic());
            PKCS10CertificationRequest csr = p10Builder.build(genContentSigner(pair));

            StringWriter sw = new StringWriter();
            PemWriter pw = new PemWriter(sw);
            pw.writeObject(new PemObject("CERTIFICATE REQUEST", csr.getEncoded()));
            // Closing the PemWriter flushes its buffer into the StringWriter; without it, toString
            // could return incomplete text.
            pw.close();
            sw.close();

            return sw.toString();
        } catch (OperatorCreationException | IOException e) {
            logger.error("Internal error creating a certificate request for DN {}", dn, e);
            throw new InvalidServiceArgumentException("Internal error creating the certificate");
        }
    }

    public boolean isTlsRootCertificateSet() {
        KeyStore root = keyStores.get(CertificateType.SMGW).getKeyStore();
        try {
            // True only for a trusted-certificate entry under the TLS root alias; a key entry
            // under that alias gives false.
            return root.isCertificateEntry(TLS_ROOT_ALIAS);
        } catch (KeyStoreException e) {
            logger.error("Internal error creating a tls certificate request", e);
            throw new InvalidServiceArgumentException("Internal error creating the certificate");
        }
    }

    public boolean isTlsClientCertificateSet() {
        KeyStore client = keyStores.get(CertificateType.STB).getKeyStore();
        boolean result = false;
        try {

            // Requires a key entry, then applies the same check against currently valid SMGW
            // certificates as getTlsClientKeyManagerFactory, so true here means that factory would
            // include the client key in the current store state.
            if (client.isKeyEntry(TLS_CLIENT_ALIAS)) {
                X509Certificate certificate = (X509Certificate) client.getCertificate(TLS_CLIENT_ALIAS);
                try {
                    CertificateVerifier.verifyCertificate(certificate, new HashSet<>(getSmgwRootCertificates()), false);
                    result = true;
                } catch (CertificateVerificationException e) {
                    logger.info("Verification of the tls-client certificate failed {}", e.getMessage());
                }
            }
            return result;
        } catch (KeyStoreException e) {
            logger.error("Internal error creating a tls certificate request", e);
            throw new InvalidServiceArgumentException("Internal error creating the certificate");
        }
    }

    /**
     * Unlike storeCertficate, no date check, issuer verification or key match test is done; the
     * certificate is only parsed, stored with the key under the alias, overriding any existing
     * entry, and checked exceptions go straight to the caller.
     */
    public void storeKeypair(String alias, PrivateKey privateKey, byte[] certData) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certData));
        KeyStoreInfo keyStoreInfo = keyStores.get(CertificateType.STB);

        keyStoreInfo.getKeyStore().setKeyEntry(alias, privateKey, password, new Certificate[]{cert});
        keyStoreInfo.save();
    }
}
