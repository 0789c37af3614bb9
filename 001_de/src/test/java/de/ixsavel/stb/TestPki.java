/*
 * Generates P-256 EC key pairs and X.509 v3 certificates with Bouncy Castle for the tests. root
 * makes a self-signed CA, and issue makes a certificate signed with the holder's private key and
 * naming the holder's subject as issuer. Each instance pairs a key pair with its certificate.
 * Serials come from one shared counter. The helpers export DER as Base64 for JSON bodies, write
 * PEM files for the stubs and read a PEM certificate back.
 */
package de.ixsavel.stb;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys and certificates on a NIST curve, for the tests. */
public final class TestPki {

    /**
     * Seeded with the current time in milliseconds and incremented atomically, so every
     * certificate made in one JVM gets a distinct, rising serial even across threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    public final KeyPair keys;
    public final X509Certificate cert;

    private TestPki(KeyPair keys, X509Certificate cert) {
        this.keys = keys;
        this.cert = cert;
    }

    public static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** A self-signed root, valid from a day ago for a year. */
    public static TestPki root(String cn) throws Exception {
        KeyPair keys = keyPair();
        // The same name and key pair as subject and issuer make it self-signed, and ca=true marks
        // it as a CA. Starting a day back keeps small clock differences between processes from
        // making it not yet valid.
        return new TestPki(keys, sign(cn, keys, cn, keys, Instant.now().minus(Duration.ofDays(1)), Duration.ofDays(365), true));
    }

    /** A certificate for cn issued by this one, valid from notBefore for the given time. */
    public TestPki issue(String cn, Instant notBefore, Duration validity) throws Exception {
        KeyPair subject = keyPair();
        // getName gives the RFC 2253 form, for example "CN=tls-root". It contains "=", so sign
        // takes it unchanged as the issuer name.
        String issuer = cert.getSubjectX500Principal().getName();
        return new TestPki(subject, sign(cn, subject, issuer, keys, notBefore, validity, false));
    }

    public TestPki issue(String cn) throws Exception {
        return issue(cn, Instant.now().minus(Duration.ofDays(1)), Duration.ofDays(365));
    }

    private static X509Certificate sign(String cn, KeyPair subject, String issuer, KeyPair issuerKeys,
                                        Instant notBefore, Duration validity, boolean ca) throws Exception {
        // A bare name such as "tls-server" becomes "CN=tls-server"; a string that already holds
        // "=" is taken as a full distinguished name.
        X500Name subjectName = new X500Name(cn.contains("=") ? cn : "CN=" + cn);
        X500Name issuerName = new X500Name(issuer.contains("=") ? issuer : "CN=" + issuer);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(SERIAL.incrementAndGet()), Date.from(notBefore), Date.from(notBefore.plus(validity)),
                subjectName, subject.getPublic());
        // Basic constraints are marked critical; issued certificates get ca=false.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
    }

    public String certData() throws Exception {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    public String keyData() {
        return Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
    }

    /** Writes the certificate and the PKCS#8 key as PEM files. */
    public void writePem(Path certFile, Path keyFile) throws Exception {
        Files.writeString(certFile, pem("CERTIFICATE", cert.getEncoded()));
        Files.writeString(keyFile, pem("PRIVATE KEY", keys.getPrivate().getEncoded()));
    }

    public static String pem(String type, byte[] der) {
        // A MIME encoder with 64 and "\n" breaks the Base64 into 64-character lines, the layout
        // PEM files use, between the BEGIN and END lines.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    public static X509Certificate readPemCertificate(Path file) throws Exception {
        try (java.io.InputStream in = Files.newInputStream(file)) {
            return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The JSON body of POST /certificates/store. */
    public String profile(String alias, String type) throws Exception {
        // The keyData field is added only for type STB. For example, profile("a","SMGW") yields
        // {"alias":"a","type":"SMGW","certData":"…"} with the certificate only, while STB also
        // carries the PKCS#8 private key.
        return """
            {"alias":"%s","type":"%s","certData":"%s"%s}""".formatted(alias, type, certData(),
                type.equals("STB") ? ",\"keyData\":\"" + keyData() + "\"" : "");
    }
}
