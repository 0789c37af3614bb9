/*
 * Stand-in for the certificate authority that issues the box's TLS client certificate
 * (cert.tls.gen.server). An HTTPS server on 127.0.0.1 whose own certificate (for 127.0.0.1 and
 * localhost) it issues itself from the given CA; every POST carries a PEM certificate request and
 * is answered with a PEM certificate for it, signed by the CA, when the request has the Basic
 * credentials --user/--password, or has none and comes with a client certificate of that CA;
 * otherwise 401.
 *   java -cp '001_de/target/lib/*' stubs/ca/CaStub.java --port 8444 --ca-cert root.pem --ca-key root.key \
 *     --user stb --password secret [--days 365]
 * The CA's certificate is what the box stores as tls-root-3a90cabe57. It prints one line a request.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CaStub {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final X509Certificate caCert;
    private final PrivateKey caKey;
    private final String credentials;
    private final int days;

    CaStub(X509Certificate caCert, PrivateKey caKey, String user, String password, int days) {
        this.caCert = caCert;
        this.caKey = caKey;
        this.credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.days = days;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("days", "365"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        for (String required : new String[] {"port", "ca-cert", "ca-key", "user", "password"}) {
            if (!options.containsKey(required)) {
                System.err.println("usage: CaStub --port P --ca-cert CA.pem --ca-key CA.key --user U --password W [--days D]");
                System.exit(2);
            }
        }
        X509Certificate caCert;
        PrivateKey caKey;
        try (PEMParser certPem = new PEMParser(new FileReader(options.get("ca-cert")));
             PEMParser keyPem = new PEMParser(new FileReader(options.get("ca-key")))) {
            caCert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) certPem.readObject());
            caKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) keyPem.readObject());
        }
        new CaStub(caCert, caKey, options.get("user"), options.get("password"), Integer.parseInt(options.get("days")))
                .start(Integer.parseInt(options.get("port")));
    }

    void start(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair serverKeys = generator.generateKeyPair();
        JcaX509v3CertificateBuilder builder = builder(new X500Name("CN=127.0.0.1"), serverKeys.getPublic(), 1);
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate serverCert = sign(builder);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", serverKeys.getPrivate(), new char[0], new Certificate[] {serverCert, caCert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, new char[0]);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", caCert);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), new SecureRandom());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(true);
            }
        });
        server.createContext("/", exchange -> {
            int status;
            byte[] body = new byte[0];
            try {
                String client = clientCertificate((HttpsExchange) exchange);
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                boolean allowed = authorization != null ? credentials.equals(authorization) : client != null;
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                } else if (!allowed) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ca\"");
                    status = 401;
                } else {
                    body = issue(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII))
                            .getBytes(StandardCharsets.US_ASCII);
                    status = 200;
                }
                System.out.println("REQUEST " + exchange.getRequestMethod() + " client " + client + " -> " + status);
            } catch (Exception e) {
                System.out.println("REQUEST failed " + e);
                status = 400;
            }
            System.out.flush();
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("LISTENING " + port);
        System.out.flush();
    }

    private static String clientCertificate(HttpsExchange exchange) {
        try {
            return ((X509Certificate) exchange.getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    /** A certificate for the request's subject and key, signed by the CA. */
    String issue(String csrPem) throws Exception {
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new java.io.StringReader(csrPem))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        if (csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(csr.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("no valid certificate request");
        }
        X509Certificate cert = sign(builder(csr.getSubject(), new JcaPKCS10CertificationRequest(csr).setProvider(BC).getPublicKey(), days));
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(cert);
        }
        return pem.toString();
    }

    private JcaX509v3CertificateBuilder builder(X500Name subject, java.security.PublicKey key, int validDays) {
        Instant now = Instant.now();
        return new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(now.toEpochMilli()).shiftLeft(16).add(BigInteger.valueOf(new SecureRandom().nextInt(65536))),
                Date.from(now.minus(Duration.ofHours(1))), Date.from(now.plus(Duration.ofDays(validDays))), subject, key);
    }

    private X509Certificate sign(JcaX509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey)));
    }
}
