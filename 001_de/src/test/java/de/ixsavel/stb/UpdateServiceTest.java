/*
 * Tests the update service end to end. ManifestTool writes signed manifests and package files
 * under files/{folder}. Two UpdateServerStub processes serve that tree, one over HTTP and one over
 * HTTPS, and a single STB process downloads through update profiles. HTTPS trust comes from a
 * PKCS12 trust store passed as JVM options. Each test saves a profile, then polls updateState over
 * REST and checks the servers' printed request lines and the trigger file in the STB's directory.
 * All fields are static and shared, so tests use fresh profile names and compare request counts
 * with those taken before.
 */
package de.ixsavel.stb;

import static de.ixsavel.stb.StbProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Updates: the signed manifest and the files from the update server stand-in
 * (stubs/update/UpdateServerStub.java), made by stubs/update/ManifestTool.java.
 */
class UpdateServiceTest {

    /**
     * One file name serves as the ManifestTool package entry, the served file and the download
     * target under home/stb-data/update.
     */
    static final String APP = "stb-app_1.1.0-1.deb";
    /** The update trigger file, as stubs/device/layout.sh sets update.trigger.path. */
    static final String TRIGGER = "tmp/packagesInstallAllTrigger";

    @TempDir
    static Path dir;

    static Path files;
    static StbProcess stb;
    static StubProcess http;
    static StubProcess https;
    /**
     * The manifest digest printed for the v1 folder; profiles that should pass use it.
     */
    static String digest;
    static int httpPort;

    @BeforeAll
    static void start() throws Exception {
        files = dir.resolve("files");
        // The first manifest also makes the keys directory whose root.pem start stores as
        // SIGNROOT. The extra --package option adds stb-conf beside the app.
        digest = manifest("keys", "v1", "--package", "stb-conf=1.1.0-1=stb-conf_1.1.0-1.deb");
        httpPort = StubProcess.freePort();
        // Serves files/, so a request for /v1/x reads files/v1/x.
        http = StubProcess.server("update/UpdateServerStub.java", "--port", Integer.toString(httpPort), "--dir", files.toString());

        TestPki updateCa = TestPki.root("update-ca");
        Path cert = dir.resolve("https.pem");
        Path key = dir.resolve("https.key");
        updateCa.issue("127.0.0.1").writePem(cert, key);
        int httpsPort = StubProcess.freePort();
        https = StubProcess.server("update/UpdateServerStub.java", "--port", Integer.toString(httpsPort), "--dir", files.toString(),
                "--cert", cert.toString(), "--key", key.toString());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty key store, which must happen before entries can be
        // set.
        trust.load(null, null);
        trust.setCertificateEntry("update-ca", updateCa.cert);
        Path trustStore = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, "changeit".toCharArray());
        }

        stb = new StbProcess(dir.resolve("box"), "events.delay=1");
        // JVM options must be added before start. This trust store lets the STB's JVM accept the
        // HTTPS stub's certificate.
        stb.jvmOptions.addAll(List.of("-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit"));
        stb.start();
        // The signing root is stored before any profile, so v1 manifests can be verified.
        assertEquals(204, storeSignRoot("update-root", "keys").status());
        // The two UPDATE profiles point at the same files and differ only in scheme and port; the
        // empty extra adds no fields.
        comm("comHttp", "UPDATE", "http://127.0.0.1:" + httpPort + "/", "");
        comm("comHttps", "UPDATE", "https://127.0.0.1:" + httpsPort + "/", "");
    }

    @AfterAll
    static void stop() throws Exception {
        stb.close();
        http.close();
        https.close();
    }

    /** Makes files/{folder} with the app package and a signed manifest; returns its digest. */
    static String manifest(String keys, String folder, String... options) throws Exception {
        Path target = files.resolve(folder);
        Files.createDirectories(target);
        byte[] app = new byte[1_000_000];
        // The fixed seed 7 writes the same 1,000,000 bytes on every call, so each folder's app
        // package has the same content.
        new Random(7).nextBytes(app);
        Files.write(target.resolve(APP), app);
        Files.writeString(target.resolve("stb-conf_1.1.0-1.deb"), "configuration 1.1.0\n");
        List<String> args = new ArrayList<>(List.of("--keys", dir.resolve(keys).toString(),
                "--files", target.toString(), "--out", target.resolve("manifest.cms").toString(),
                "--fw-type", "STB", "--fw-version", "1.1.0", "--package", "stb-app=1.1.0-1=" + APP));
        args.addAll(List.of(options));
        // The tool's last line is "manifestDigest X"; removing the prefix leaves X, the value
        // profiles send as manifestDigest.
        return StubProcess.run("update/ManifestTool.java", args.toArray(new String[0])).replace("manifestDigest ", "");
    }

    /** Stores the root that ManifestTool made in dir/{keys} as a SIGNROOT, as a user adds one. */
    static StbProcess.Reply storeSignRoot(String alias, String keys) throws Exception {
        // ManifestTool leaves root.pem in dir/{keys}; it is re-encoded as Base64 DER for certData.
        String root = Base64.getEncoder().encodeToString(TestPki.readPemCertificate(dir.resolve(keys + "/root.pem")).getEncoded());
        return stb.post("/certificates/store", """
            {"alias":"%s","type":"SIGNROOT","certData":"%s"}""".formatted(alias, root));
    }

    static void comm(String name, String purpose, String emtId, String extra) {
        // extra is appended right after conRetries, so a non-empty value must begin with a comma,
        // as the comGw call shows.
        assertEquals(201, stb.post("/config/communication", """
            {"name":"%s","purpose":"%s","emtId":"%s","conRetryWait":1,"conRetries":2%s}""".formatted(name, purpose, emtId, extra)).status());
    }

    /** Saves an update profile of files/{folder}; download and update start the given seconds from now. */
    static void update(String name, String comm, String folder, String manifestDigest, int retries, int downloadIn, int updateIn)
            throws Exception {
        // Deleting the trigger first means triggered() only reports this profile's update.
        Files.deleteIfExists(stb.dir.resolve(TRIGGER));
        // Download and update times are ISO-8601 instants; 0 seconds means now. Manifest and file
        // paths are /{folder}/… on the communication profile's server.
        assertEquals(204, stb.post("/update/profiles", """
            {"name":"%s","commProfile":"%s","downloadTime":"%s","updateTime":"%s","manifestPath":"/%s/manifest.cms",
             "manifestDigestAlgo":"sha-256","manifestDigest":"%s","filePath":"/%s/","updateRetries":%d}"""
                .formatted(name, comm, Instant.now().plusSeconds(downloadIn), Instant.now().plusSeconds(updateIn), folder,
                        manifestDigest, folder, retries)).status());
    }

    static String state(String name) {
        return stb.get("/update/profiles/" + name).json().get("updateState").asText();
    }

    static void awaitState(String name, String state) throws InterruptedException {
        // Polls the profile's state for up to 60 s.
        await(60, () -> state(name).equals(state));
    }

    static boolean triggered() {
        return Files.exists(stb.dir.resolve(TRIGGER));
    }

    @Test
    void downloadOverHttpHttpsAndTheGatewayEndsWithTheTriggerFile() throws Exception {
        // The count is taken first because earlier tests may have fetched the same file; only
        // newer GETs count.
        long appGets = http.count("GET /v1/" + APP);
        update("http", "comHttp", "v1", digest, 1, 0, 0);
        awaitState("http", "UPDATING");
        await(5, UpdateServiceTest::triggered);
        await(5, () -> http.count("GET /v1/" + APP) > appGets);
        // The downloaded copy must match the served file's size.
        assertEquals(Files.size(files.resolve("v1/" + APP)), Files.size(stb.dir.resolve("home/stb-data/update/" + APP)));

        update("https", "comHttps", "v1", digest, 1, 0, 0);
        awaitState("https", "UPDATING");
        await(5, UpdateServiceTest::triggered);
        // Once the https profile is updating, the test expects the earlier http profile to read
        // UPDATE_STOPPED.
        assertEquals("UPDATE_STOPPED", state("http"));
        await(5, () -> https.lines.contains("GET /v1/manifest.cms -> 200"));

        TestPki smgw = TestPki.root("smgw-u");
        // Stores the gateway's root and asks the STB to make the local certificate stbU for the
        // gateway profile. Neither response is checked.
        stb.post("/certificates/store", smgw.profile("smgwU", "SMGW"));
        stb.get("/certificates/generateCert/stbU");
        int port = StubProcess.freePort();
        try (GatewayStub gateway = GatewayStub.start(dir, port, smgw, "--data", "connect")) {
            // The HKS3_UPDATE profile adds gateway address, port and TLS certificate aliases, and
            // still names the HTTP stub as emtId. The gateway's CONNECT line for the HTTP port
            // shows the download went through it.
            comm("comGw", "HKS3_UPDATE", "http://127.0.0.1:" + httpPort + "/",
                    ",\"smgwTlsCert\":\"smgwU\",\"localTlsCert\":\"stbU\",\"gwIpAddress\":\"127.0.0.1\",\"gwIpPort\":" + port);
            update("gateway", "comGw", "v1", digest, 1, 0, 0);
            awaitState("gateway", "UPDATING");
            await(5, UpdateServiceTest::triggered);
            gateway.await("CONNECT 127.0.0.1:" + httpPort, 5);
        }
        // a gateway session that ends before SOCKS5 is set up is a failed download
        try (GatewayStub gateway = GatewayStub.start(dir, port, smgw, "--method", "0")) {
            // Two retries here, yet the test expects exactly one GREETING line from this gateway.
            update("noSocks", "comGw", "v1", digest, 2, 0, 0);
            awaitState("noSocks", "UPDATE_ERROR");
            assertEquals(1, gateway.count("GREETING"));
        }
    }

    @Test
    void aPartialFileIsResumedWithRangeAfterAPowerCut() throws Exception {
        List<String> lines = downloadCutByAPowerCut("resume");
        // Expects a GET with a Range start offset, answered 206, after the restart.
        assertTrue(lines.stream().anyMatch(line -> line.matches("GET /v1/" + APP + " bytes=\\d+- -> 206")), lines.toString());
        // a server without ranges sends the whole file, which takes the place of the partial one
        downloadCutByAPowerCut("whole", "--range", "ignore");
    }

    /** Downloads from a slow server, cut off half-way by a power cut; returns the server's lines. */
    static List<String> downloadCutByAPowerCut(String name, String... options) throws Exception {
        int port = StubProcess.freePort();
        // The rate option makes the server slow enough that a power cut can land part-way through
        // the 1,000,000-byte file.
        List<String> args = new ArrayList<>(List.of("--port", Integer.toString(port), "--dir", files.toString(), "--rate", "200000"));
        args.addAll(List.of(options));
        try (StubProcess slow = StubProcess.server("update/UpdateServerStub.java", args.toArray(new String[0]))) {
            comm("com" + name, "UPDATE", "http://127.0.0.1:" + port + "/", "");
            Path partial = stb.dir.resolve("home/stb-data/update/" + APP);
            // Removes a file left from earlier downloads, so the size checks start from nothing.
            Files.deleteIfExists(partial);
            update(name, "com" + name, "v1", digest, 1, 0, 0);
            // More than 100,000 bytes on disk means the download is under way.
            await(30, () -> partial.toFile().length() > 100_000);
            // kill ends the process abruptly, like a power cut; the file must still be short of
            // the full 1,000,000 bytes.
            stb.kill();
            assertTrue(partial.toFile().length() < 1_000_000);
            // Restarts on the same directory, where the saved profile is expected to resume and
            // finish with the full file.
            stb.start();
            awaitState(name, "UPDATING");
            assertEquals(1_000_000, Files.size(partial));
            // Copied because the server process is closed when the try block ends.
            return new ArrayList<>(slow.lines);
        }
    }

    @Test
    void failedChecksEndInUpdateErrorWithTheirLogbookEntries() throws Exception {
        // a wrong manifest digest: the manifest is fetched again until the retries are used up
        long manifestGets = http.count("GET /v1/manifest.cms");
        // "AAAA" is not the v1 digest, so the manifest check fails and, per the test, the manifest
        // is fetched again.
        update("digest", "comHttp", "v1", "AAAA", 1, 0, 0);
        awaitState("digest", "UPDATE_ERROR");
        assertTrue(http.count("GET /v1/manifest.cms") > manifestGets);
        // a manifest of a root that is not stored, of a signer not yet valid at the manifest's date
        update("root", "comHttp", "foreign", manifest("foreign-keys", "foreign"), 0, 0, 0);
        awaitState("root", "UPDATE_ERROR");
        // The signer is valid from now, but the manifest is dated a day earlier. Its root is
        // stored, so only this date check can fail.
        String signerNotYetValid = manifest("late-keys", "late", "--signer-from", Instant.now().toString(),
                "--date", Instant.now().minusSeconds(86400).toString());
        storeSignRoot("late-root", "late-keys");
        update("signer", "comHttp", "late", signerNotYetValid, 0, 0, 0);
        awaitState("signer", "UPDATE_ERROR");
        // a file whose hash is not the manifest's
        String badDigest = manifest("keys", "bad");
        byte[] other = new byte[1_000_000];
        // After the manifest was made, the app file is overwritten with different bytes of the
        // same length, so only the hash differs.
        Files.write(files.resolve("bad/" + APP), other);
        update("hash", "comHttp", "bad", badDigest, 1, 0, 0);
        awaitState("hash", "UPDATE_ERROR");
        assertFalse(triggered());
        // a download that cannot be written to its file
        Path blocked = stb.dir.resolve("home/stb-data/update/manifest.cms/taken");
        // Removes a manifest file left by earlier downloads so the directory can be created.
        Files.deleteIfExists(blocked.getParent());
        Files.createDirectories(blocked);
        update("unwritable", "comHttp", "v1", digest, 1, 0, 0);
        awaitState("unwritable", "UPDATE_ERROR");
        // Child first, since a directory must be empty before it can be deleted.
        Files.delete(blocked);
        Files.delete(blocked.getParent());

        // Counts SYSTEM logbook entries with eventType 8 and outcome F, expecting at least four.
        await(5, () -> stb.get("/logbook/SYSTEM").json().findParents("eventType").stream()
                .filter(entry -> entry.get("eventType").asInt() == 8 && entry.get("outcome").asText().equals("F")).count() >= 4);
    }

    @Test
    void theStateMachineWaitsForItsTimesAndStopsWithoutAManifest() throws Exception {
        // The none folder does not exist, so the server answers 404 for the manifest.
        update("missing", "comHttp", "none", "AAAA", 1, 0, 0);
        awaitState("missing", "UPDATE_ERROR");
        await(5, () -> http.lines.contains("GET /none/manifest.cms -> 404"));

        long manifestGets = http.count("GET /v1/manifest.cms");
        // Download in 3 s, update in 6 s.
        update("later", "comHttp", "v1", digest, 1, 3, 6);
        // At 1.5 s, before the download time, the profile must still be WAITING with no new
        // manifest GET.
        Thread.sleep(1500);
        assertEquals("WAITING", state("later"));
        assertEquals(manifestGets, http.count("GET /v1/manifest.cms"));
        // Between the two times, the state is WAIT_FOR_UPDATING and no trigger file exists yet.
        awaitState("later", "WAIT_FOR_UPDATING");
        assertFalse(triggered());
        awaitState("later", "UPDATING");
        await(5, UpdateServiceTest::triggered);
    }

    @Test
    void afterARestartTheInstalledVersionsDecide() throws Exception {
        update("installed", "comHttp", "v1", digest, 1, 0, 0);
        awaitState("installed", "UPDATING");
        // packages.txt lists the installed versions the STB reads on restart. Both match the
        // manifest, so the test expects UPDATE_OK.
        Files.writeString(stb.dir.resolve("packages.txt"), "stb-app 1.1.0-1\nstb-conf 1.1.0-1\n");
        stb.restart();
        awaitState("installed", "UPDATE_OK");
        JsonNode info = stb.get("/system/info").json();
        assertEquals("STB", info.get("fwType").asText());
        assertEquals(1, info.get("fwVersion").get("minorVersion").asInt());
        assertEquals(2, info.get("fwComponents").size());

        update("notInstalled", "comHttp", "v1", digest, 1, 0, 0);
        awaitState("notInstalled", "UPDATING");
        // stb-app at 1.0.0-1 does not match the manifest's 1.1.0-1, so the test expects
        // UPDATE_ERROR and this fwType.
        Files.writeString(stb.dir.resolve("packages.txt"), "stb-app 1.0.0-1\nstb-conf 1.1.0-1\n");
        stb.restart();
        awaitState("notInstalled", "UPDATE_ERROR");
        assertEquals("STB-CONFILICT", stb.get("/system/info").json().get("fwType").asText());
    }
}
