/*
 * Tests the TLS client certificate end to end against two STB processes and a CA stub process.
 * start makes a root, writes it as PEM for the stub, and starts the stub with Basic credentials.
 * It then starts two STB instances pointed at the stub's /csr URL, only one of them with a renew
 * limit. The tests call the STBs over HTTP and read the stubs' printed lines to see which requests
 * reached them. The static fields are shared by both tests, so stored roots and issued
 * certificates carry over from one test to the other.
 */
package de.ixsavel.stb;

import static de.ixsavel.stb.StbProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TLS client certificate from the certificate authority stand-in stubs/ca/CaStub.java: the
 * request with credentials and the renewal at the first check after the start.
 */
class TlsCertificateTest {

    /**
     * The alias under which the STB lists the issued client certificate; clientCertificate looks
     * it up by this alias.
     */
    static final String CLIENT = "tls-client-3a90cabe57";

    /**
     * A static TempDir is created once for the whole class and shared by both STB instances and
     * the CA files.
     */
    @TempDir
    static Path dir;

    static TestPki root;
    static StubProcess ca;
    /** renews: its limit (400 days) is longer than the certificates' validity (365 days). */
    static StbProcess renewing;
    /**
     * Has no renew limit set; the first test expects its certificate to stay the same after the
     * first check.
     */
    static StbProcess keeping;

    @BeforeAll
    static void start() throws Exception {
        root = TestPki.root("tls-root");
        Path caCert = dir.resolve("ca.pem");
        Path caKey = dir.resolve("ca.key");
        root.writePem(caCert, caKey);
        int port = StubProcess.freePort();
        // The stub accepts the user stb with the password given here. The tests send the same pair
        // as "user:password" in Basic credentials.
        ca = StubProcess.server("ca/CaStub.java", "--port", Integer.toString(port), "--ca-cert", caCert.toString(),
                "--ca-key", caKey.toString(), "--user", "stb", "--password", "geheim");
        String server = "cert.tls.gen.server=https://127.0.0.1:" + port + "/csr";
        // Each instance gets its own working directory under the shared temp dir.
        renewing = new StbProcess(dir.resolve("renewing"), server, "cert.tls.check.enabled=true", "cert.tls.renewlimit=400 d").start();
        keeping = new StbProcess(dir.resolve("keeping"), server, "cert.tls.check.enabled=true").start();
    }

    @AfterAll
    static void stop() throws Exception {
        renewing.close();
        keeping.close();
        ca.close();
    }

    static StbProcess.Reply request(StbProcess stb, String credentials) {
        HttpRequest.Builder request = HttpRequest.newBuilder(stb.uri("/certificates/requestTlsCert")).GET();
        if (credentials != null) {
            // Basic credentials are the Base64 of the UTF-8 "user:password" string; for example,
            // "stb:x" becomes "c3RiOng=". With null credentials no header is sent.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return stb.send(request);
    }

    static String clientCertificate(StbProcess stb) {
        // findParents collects every JSON object, at any depth, that has an alias field. The
        // method returns "" when no profile has the client alias, which the test uses to assert
        // that no certificate exists yet.
        return stb.get("/certificates").json().findParents("alias").stream()
                .filter(profile -> profile.get("alias").asText().equals(CLIENT))
                .map(profile -> profile.get("certData").asText()).findFirst().orElse("");
    }

    @Test
    void requestWithCredentialsThenRenewalAtTheFirstCheck() throws Exception {
        // Sent before any SMGW root is stored; the test expects 412 here even with the right
        // credentials.
        assertEquals(412, request(renewing, "stb:geheim").status());
        for (StbProcess stb : List.of(renewing, keeping)) {
            // The root is stored as an SMGW profile in both instances before the credentialed
            // requests.
            assertEquals(204, stb.post("/certificates/store", root.profile("tls-root-3a90cabe57", "SMGW")).status());
        }
        // Sent with a plain client, not through stb.send, so no Authorization header goes out and
        // the response headers can be read. A 401 with a Basic challenge is expected.
        java.net.http.HttpResponse<Void> anonymous = java.net.http.HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(renewing.uri("/certificates/requestTlsCert")).build(),
                java.net.http.HttpResponse.BodyHandlers.discarding());
        assertEquals(401, anonymous.statusCode());
        assertEquals("Basic", anonymous.headers().firstValue("WWW-Authenticate").orElse(""));
        assertEquals(401, request(renewing, "stb:falsch").status());
        // The failed attempts must have left no client certificate behind.
        assertEquals("", clientCertificate(renewing));

        assertEquals(200, request(renewing, "stb:geheim").status());
        assertEquals(200, request(keeping, "stb:geheim").status());
        String first = clientCertificate(renewing);
        String kept = clientCertificate(keeping);
        assertNotEquals("", first);
        // The CA stub printed at least one request answered 401.
        assertTrue(ca.lines.stream().anyMatch(line -> line.endsWith("-> 401")));

        // the first check runs a minute after the start; it asks with the client certificate alone
        await(90, () -> !clientCertificate(renewing).equals(first));
        // The renewal is logged by the stub as a POST identified by the client certificate's
        // subject, not by user and password. The failure message lists every stub line.
        assertTrue(ca.lines.contains("REQUEST POST client C=DE,O=ExampleOrg,CN=STB0000001 -> 200"), ca.lines.toString());
        // Gives the keeping instance, started at the same time, room for its own first check; its
        // certificate must be unchanged afterwards.
        Thread.sleep(5000);
        assertEquals(kept, clientCertificate(keeping));
    }

    @Test
    void purposeTlsPresentsTheIssuedCertificate() throws Exception {
        // Stores the root and requests a certificate again, so this test does not rely on the
        // other test having done it first.
        assertEquals(204, keeping.post("/certificates/store", root.profile("tls-root-3a90cabe57", "SMGW")).status());
        assertEquals(200, request(keeping, "stb:geheim").status());
        Path rootPem = dir.resolve("ca.pem");
        int port = StubProcess.freePort();
        // The gateway stub presents a server certificate issued by the same root and requires
        // client certificates signed by ca.pem, the root written in start.
        try (GatewayStub gateway = GatewayStub.start(dir, port, root.issue("tls-server"), "--mode", "tls",
                "--client-ca", rootPem.toString())) {
            assertEquals(201, keeping.post("/config/communication", """
                {"name":"comTLS","purpose":"TLS","emtId":"https://127.0.0.1:8443/","gwIpAddress":"127.0.0.1",
                 "gwIpPort":%d,"conRetryWait":1}""".formatted(port)).status());
            gateway.await("CONNECTED", 20);
            // The gateway prints the subject of the client certificate it received. The test
            // expects the same subject the CA issued.
            assertTrue(gateway.lines.contains("TLS C=DE,O=ExampleOrg,CN=STB0000001"), gateway.lines.toString());
        } finally {
            // Deletes the profile in finally, so it does not stay behind for later tests even when
            // an assertion fails.
            keeping.delete("/config/communication/comTLS");
        }
    }
}
