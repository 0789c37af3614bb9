/*
 * Stand-in for the maker's update signing: makes a test signing root and a signer, and for the
 * files of an update the signed manifest that the box checks (an attached CMS SignedData holding
 * the signer and root certificates, with the UpdateManifest JSON as content) and the
 * manifestDigest (Base64 SHA-256 of the .cms file) to put into the update profile.
 *   java -cp '001_de/target/lib/*' stubs/update/ManifestTool.java --keys KEYDIR --files FILEDIR \
 *     --out FILEDIR/manifest.cms --fw-type STB --fw-version 1.1.0 --package stb-app=1.1.0-1=stb-app_1.1.0-1.deb ...
 * KEYDIR gets root.pem/root.key and signer.pem/signer.key when they are missing; root.pem is what
 * the box stores with POST /certificates/store, type SIGNROOT. Options: --date (ISO instant of the
 * manifest, default now), --signer-from (ISO instant the signer becomes valid, default a day ago).
 * Prints "manifestDigest <Base64>".
 */

import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class ManifestTool {

    public static void main(String[] args) throws Exception {
        Path keys = null;
        Path files = null;
        Path out = null;
        String fwType = "STB";
        String fwVersion = "1.0.0";
        Instant date = Instant.now();
        Instant signerFrom = Instant.now().minus(Duration.ofDays(1));
        List<String[]> packages = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--keys" -> keys = Paths.get(value);
                case "--files" -> files = Paths.get(value);
                case "--out" -> out = Paths.get(value);
                case "--fw-type" -> fwType = value;
                case "--fw-version" -> fwVersion = value;
                case "--date" -> date = Instant.parse(value);
                case "--signer-from" -> signerFrom = Instant.parse(value);
                case "--package" -> packages.add(value.split("=", 3));
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (keys == null || files == null || out == null || packages.isEmpty()) {
            System.err.println("usage: ManifestTool --keys KEYDIR --files FILEDIR --out FILE.cms --package name=version=file ..."
                    + " [--fw-type T] [--fw-version a.b.c] [--date ISO] [--signer-from ISO]");
            System.exit(2);
        }
        Files.createDirectories(keys);
        if (!Files.exists(keys.resolve("root.pem"))) {
            KeyPair rootKeys = keyPair();
            X509Certificate root = certificate("CN=Test Sign Root", rootKeys, "CN=Test Sign Root", rootKeys,
                    Instant.now().minus(Duration.ofDays(1)), true);
            write(keys, "root", root, rootKeys.getPrivate());
            KeyPair signerKeys = keyPair();
            write(keys, "signer", certificate("CN=Test Update Signer", signerKeys, "CN=Test Sign Root", rootKeys, signerFrom, false),
                    signerKeys.getPrivate());
        }
        X509Certificate root = readCertificate(keys.resolve("root.pem"));
        X509Certificate signer = readCertificate(keys.resolve("signer.pem"));
        PrivateKey signerKey = readKey(keys.resolve("signer.key"));

        StringBuilder fileList = new StringBuilder();
        for (String[] pkg : packages) {
            byte[] content = Files.readAllBytes(files.resolve(pkg[2]));
            fileList.append(fileList.length() == 0 ? "" : ",").append("""
                {"fileName":"%s","fileHash":"%s","fileSize":%d,"fwComponent":{"name":"%s","version":"%s"}}"""
                    .formatted(pkg[2], sha256(content), content.length, pkg[0], pkg[1]));
        }
        String[] version = fwVersion.split("\\.");
        String manifest = """
            {"date":"%s","fwType":"%s","fwVersion":{"majorVersion":%s,"minorVersion":%s,"build":%s},
             "hwTargetVersions":[],"hwTargetTypes":[],"fwTargetVersions":[],"filesDigestAlgo":"sha-256","files":[%s]}"""
                .formatted(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date.atOffset(ZoneOffset.UTC)), fwType,
                        version[0], version[1], version[2], fileList);

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(signerKey), signer));
        generator.addCertificates(new JcaCertStore(List.of(signer, root)));
        byte[] cms = generator.generate(new CMSProcessableByteArray(manifest.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
        Files.write(out, cms);
        System.out.println("manifestDigest " + sha256(cms));
    }

    static String sha256(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        return generator.generateKeyPair();
    }

    static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, Instant from,
                                       boolean ca) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()), Date.from(from), Date.from(from.plus(Duration.ofDays(3650))),
                new X500Name(subject), subjectKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA384withECDSA").build(issuerKeys.getPrivate())));
    }

    static void write(Path dir, String name, X509Certificate cert, PrivateKey key) throws Exception {
        try (JcaPEMWriter certOut = new JcaPEMWriter(new FileWriter(dir.resolve(name + ".pem").toFile()));
             JcaPEMWriter keyOut = new JcaPEMWriter(new FileWriter(dir.resolve(name + ".key").toFile()))) {
            certOut.writeObject(cert);
            keyOut.writeObject(new org.bouncycastle.openssl.jcajce.JcaPKCS8Generator(key, null));
        }
    }

    static X509Certificate readCertificate(Path file) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(file.toFile()))) {
            return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) parser.readObject());
        }
    }

    static PrivateKey readKey(Path file) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(file.toFile()))) {
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
        }
    }
}
