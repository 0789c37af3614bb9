/*
 * Starts one box process for all tests, stores a gateway root certificate and writes the box's
 * generated certificate to a PEM file. Each test then starts a gateway stub on a free port and
 * posts a communication profile that points the box at it. Assertions read the stub's log lines,
 * the box's REST answers, its LED states and thread counts. The box and the stored certificates
 * are shared, so each test deletes its communication profile to leave the box without connections
 * for the next one.
 */
package de.ixsavel.stb;

import static de.ixsavel.stb.StbProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connections to the smart-meter gateway, with stubs/gateway/SmgwStub.java as the gateway.
 */
class GatewayTunnelTest {

    @TempDir
    static Path dir;

    static StbProcess stb;
    static int ntpPort;
    static TestPki smgw;
    static Path stbCert;

    @BeforeAll
    static void start() throws Exception {
        // Port given to the box as ntp.port; the NTP test sends its requests there.
        ntpPort = StubProcess.freePort();
        stb = new StbProcess(dir.resolve("box"), "events.delay=1", "ntp.port=" + ntpPort).start();
        smgw = TestPki.root("smgw-a");
        // The root is stored under the name smgwA, which every profile built by profile names as
        // its smgwTlsCert.
        assertEquals(204, stb.post("/certificates/store", smgw.profile("smgwA", "SMGW")).status());
        // The box generates the certificate stb1 and returns it Base64-encoded; written as PEM, it
        // serves as client CA for stubs that check the box's client certificate.
        String stbData = stb.get("/certificates/generateCert/stb1").json().get("certData").asText();
        stbCert = dir.resolve("stb1.pem");
        Files.writeString(stbCert, TestPki.pem("CERTIFICATE", Base64.getDecoder().decode(stbData)));
    }

    @AfterAll
    static void stop() throws Exception {
        stb.close();
    }

    /**
     * Builds a communication profile that points the box at a stub on port, with a one-second
     * retry wait. extra is inserted raw before the closing brace, so it must start with a comma,
     * as in ,"autoDetectSmgwTlsCert":true.
     */
    static String profile(String name, String purpose, int port, String extra) {
        return """
            {"name":"%s","purpose":"%s","smgwTlsCert":"smgwA","localTlsCert":"stb1","emtId":"https://127.0.0.1:8443/",
             "gwIpAddress":"127.0.0.1","gwIpPort":%d,"conRetryWait":1%s}""".formatted(name, purpose, port, extra);
    }

    /**
     * Value of the first configured device, which in this class is only Kanal01.
     */
    static int deviceValue() {
        return stb.get("/system/devices").json().get(0).get("value").asInt();
    }

    @Test
    void controlChannelRelaysRequestsReconnectsAndSwitchesToTheOfflineProfile() throws Exception {
        stb.post("/config/devices", "{\"deviceName\":\"Kanal01\",\"deviceType\":\"ON_OFF\",\"devices\":[\"S1\"]}");
        // Online (priority 100) sets 0 and Offline (priority 200) sets 1 from midnight, so the
        // device value shows which profile is in force: 1 before any tunnel exists, 0 once
        // connected.
        stb.post("/control/profiles", StandardServiceTest.profile("Online", 100, StandardServiceTest.entry(LocalTime.MIDNIGHT, 0)));
        stb.post("/control/profiles", StandardServiceTest.profile("Offline", 200, StandardServiceTest.entry(LocalTime.MIDNIGHT, 1)));
        assertEquals(204, stb.post("/control/programs", """
            {"deviceName":"Kanal01","profileNames":["Online"],"offlineProfile":"Offline"}""").status());
        await(10, () -> deviceValue() == 1);
        assertEquals("timer", stb.led("LED304"));

        int port = StubProcess.freePort();
        // The stub takes the box's own certificate as client CA, so the handshake succeeds only if
        // the box presents stb1.
        GatewayStub gateway = GatewayStub.start(dir, port, smgw, "--client-ca", stbCert.toString());
        try {
            assertEquals(201, stb.post("/config/communication", profile("comCLSA", "HKS3", port, "")).status());
            // The CONNECT target matches the host and port of the profile's emtId.
            gateway.await("CONNECT 127.0.0.1:8443", 20);
            // the box presents its STB certificate
            assertTrue(gateway.lines.contains("TLS CN=STB0000001,OU=STB,O=ExampleOrg,C=DE"), gateway.lines.toString());
            await(10, () -> stb.led("LED304").equals("default-on"));
            await(10, () -> deviceValue() == 0);

            // These requests enter the stub's requests port and reach the box's REST API through
            // the tunnel.
            StbProcess.Reply info = gateway.get("/system/info");
            assertEquals(200, info.status());
            assertEquals("STB0000001", info.json().get("serialNo").asText());
            assertEquals(1, gateway.get("/control/operate/Kanal01/1").json().get("value").asInt());
            await(5, () -> stb.led("LED301").equals("default-on"));
            gateway.get("/control/operate/Kanal01/off");

            // A reconnect makes the box build a second tunnel, so the stub's count of CONNECTED
            // lines reaches two.
            assertEquals(200, stb.get("/config/communication/comCLSA/reconnect").status());
            gateway.awaitCount("CONNECTED", 2, 20);
            // the first request of a new tunnel, a large one: its later pieces come while the box
            // still connects to its REST server
            List<String> entries = new ArrayList<>();
            // There are 2000 entries, 40 seconds apart and alternating 0 and 1; the last lies at
            // 1999 × 40 = 79960 seconds, 22:12:40, still within one day.
            for (int i = 0; i < 2000; i++) {
                entries.add(StandardServiceTest.entry(LocalTime.ofSecondOfDay(i * 40L), i % 2));
            }
            assertEquals(201, gateway.post("/control/profiles", StandardServiceTest.profile("Gross", 300, String.join(",", entries))).status());
            // The stored profile must hold every entry, so no piece of the split request was lost.
            assertEquals(2000, stb.get("/control/profiles/Gross").json().get("entries").size());
        } finally {
            gateway.close();
        }
        // without the gateway the offline profile applies and the box tries again every second
        await(10, () -> stb.led("LED304").equals("timer") && deviceValue() == 1);
        // The new stub uses the same port as before, so the box's retries reach it; no client CA
        // is given this time.
        try (GatewayStub again = GatewayStub.start(dir, port, smgw)) {
            again.await("CONNECTED", 20);
            await(10, () -> deviceValue() == 0);
            // Deleting the profile closes the tunnel, which the stub logs as CLOSED, and puts the
            // box back on the offline profile.
            assertEquals(204, stb.delete("/config/communication/comCLSA").status());
            again.await("CLOSED", 10);
            await(10, () -> stb.led("LED304").equals("timer"));
        }
        // the connection's threads end with it
        await(10, () -> stb.threads("nioEventLoopGroup") == 0);
    }

    @Test
    void aForeignGatewayCertificateIsRefusedWhenAuthenticating() throws Exception {
        // Appends the setting to the box's settings file; the finally block below removes the same
        // line, so the other tests see the file as before.
        Files.writeString(stb.settingsFile(), Files.readString(stb.settingsFile()) + "cert.smgw.authenticate=true\n");
        // No check confirms that the box has read the new setting; the test relies on this pause.
        Thread.sleep(3000);
        int port = StubProcess.freePort();
        // The stub's certificate comes from an unrelated root. Two ACCEPTED lines with no
        // NEGOTIATION line mean the box connected twice but never went on to the negotiation.
        try (GatewayStub foreign = GatewayStub.start(dir, port, TestPki.root("fremd"))) {
            assertEquals(201, stb.post("/config/communication", profile("comAuth", "HKS3", port, "")).status());
            foreign.awaitCount("ACCEPTED", 2, 20);
            assertEquals(0, foreign.count("NEGOTIATION"));
        }
        // the stored one is taken, by name or by auto-detection among the stored SMGW certificates
        try (GatewayStub known = GatewayStub.start(dir, port, smgw)) {
            known.await("CONNECTED", 20);
        }
        TestPki other = TestPki.root("smgw-b");
        // A second root is stored as smgwB; the profile still names smgwA, so only the
        // auto-detection flag lets the box choose smgwB.
        stb.post("/certificates/store", other.profile("smgwB", "SMGW"));
        try (GatewayStub detected = GatewayStub.start(dir, port, other)) {
            // Posts comAuth again, with the flag appended through extra.
            stb.post("/config/communication", profile("comAuth", "HKS3", port, ",\"autoDetectSmgwTlsCert\":true"));
            detected.await("CONNECTED", 20);
        } finally {
            stb.delete("/config/communication/comAuth");
            // The cleanup runs in finally, so a failed assertion still leaves the box without
            // comAuth and without the setting.
            Files.writeString(stb.settingsFile(), Files.readString(stb.settingsFile()).replace("cert.smgw.authenticate=true\n", ""));
        }
    }

    @Test
    void aSocksMethodOtherThanTlsEndsTheConnection() throws Exception {
        int port = StubProcess.freePort();
        // --method 0 makes the stub answer the greeting with method 0 instead of the TLS method
        // the box offers, as its GREETING line shows.
        try (GatewayStub gateway = GatewayStub.start(dir, port, smgw, "--method", "0")) {
            assertEquals(201, stb.post("/config/communication", profile("comNoTls", "HKS3", port, "")).status());
            gateway.await("CLOSED", 20);
            assertTrue(gateway.lines.contains("GREETING offers TLS true, answer method 0"), gateway.lines.toString());
            // No line starting with TLS means no handshake began before the box closed the
            // connection.
            assertEquals(0, gateway.count("TLS "));
        } finally {
            stb.delete("/config/communication/comNoTls");
        }
    }

    @Test
    void ntpRequestsTravelThroughTheTunnel() throws Exception {
        int port = StubProcess.freePort();
        try (GatewayStub gateway = GatewayStub.start(dir, port, smgw, "--data", "ntp");
             DatagramSocket socket = new DatagramSocket()) {
            // Purpose HKS3_NTP, together with the stub's ntp data mode, carries NTP through the
            // tunnel.
            assertEquals(201, stb.post("/config/communication", profile("comNTP", "HKS3_NTP", port, "")).status());
            gateway.await("CONNECTED", 20);
            // A 48-byte NTP client packet. The marker written at offset 40 is the client's
            // transmit timestamp, which a server copies into the originate field at offset 24.
            byte[] request = new byte[48];
            request[0] = 0x23; // version 4, client
            ByteBuffer.wrap(request).putLong(40, 0x1234567890abcdefL);
            socket.setSoTimeout(2000);
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            // the box binds the NTP port once the tunnel is up
            for (int i = 0; i < 10 && answer.getLength() != 48; i++) {
                socket.send(new DatagramPacket(request, 48, InetAddress.getByName("127.0.0.1"), ntpPort));
                try {
                    socket.receive(answer);
                } catch (java.net.SocketTimeoutException e) {
                    answer.setLength(512);
                }
            }
            ByteBuffer reply = ByteBuffer.wrap(answer.getData(), 0, answer.getLength());
            assertEquals(48, answer.getLength());
            // The low three bits hold the mode; 4 marks a server reply.
            assertEquals(4, reply.get(0) & 7);
            assertEquals(0x1234567890abcdefL, reply.getLong(24));
            // The seconds of the transmit timestamp are read unsigned, moved from the NTP era onto
            // the Unix epoch and compared with the local clock.
            long seconds = (reply.getInt(40) & 0xffffffffL) - 2208988800L;
            assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000) < 60);
        } finally {
            stb.delete("/config/communication/comNTP");
        }
    }

    @Test
    void purposeTlsRelaysOverPlainTls() throws Exception {
        TestPki root = TestPki.root("tls-root");
        // The root is stored as an SMGW certificate and a certificate it issued as an STB
        // certificate. The log check below shows that the box presents that issued certificate,
        // not stb1 as named in the profile.
        assertEquals(204, stb.post("/certificates/store", root.profile("tls-root-3a90cabe57", "SMGW")).status());
        assertEquals(204, stb.post("/certificates/store", root.issue("tls-client").profile("tls-client-3a90cabe57", "STB")).status());
        Path rootPem = dir.resolve("tls-root.pem");
        Files.writeString(rootPem, TestPki.pem("CERTIFICATE", root.cert.getEncoded()));
        int port = StubProcess.freePort();
        // In tls mode the stub serves a certificate from the same root and requires client
        // certificates from that root.
        try (GatewayStub gateway = GatewayStub.start(dir, port, root.issue("tls-server"), "--mode", "tls",
                "--client-ca", rootPem.toString())) {
            assertEquals(201, stb.post("/config/communication", profile("comTLS", "TLS", port, "")).status());
            gateway.await("CONNECTED", 20);
            assertTrue(gateway.lines.contains("TLS CN=tls-client"), gateway.lines.toString());
            // The echo comes back through the plain TLS connection, so requests are relayed.
            assertEquals("tunnel", gateway.get("/testsupport/echo/tunnel").json().get("text").asText());
        } finally {
            stb.delete("/config/communication/comTLS");
        }
        // As in the first test, the connection's threads must end once the profile is deleted.
        await(10, () -> stb.threads("nioEventLoopGroup") == 0);
    }
}
