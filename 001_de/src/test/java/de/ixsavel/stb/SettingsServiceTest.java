/*
 * Starts one service process for the whole class and drives it only through REST calls, then
 * checks both the answers and the files the service writes into its temporary folder: rendered
 * interface and NTP configs, trigger files, extra properties and LED triggers. The static stb
 * field is shared state: certificates, devices, profiles and settings stored by one test are still
 * there for the next, so names differ between tests and some count checks assume nothing else was
 * left behind. The single setting line given at start is appended to the service's settings file
 * before launch.
 */
package de.ixsavel.stb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings, certificates, stored profiles, test support, validation errors and the pages, on the
 * started service (with full bean validation of control profiles).
 */
class SettingsServiceTest {

    /**
     * JUnit creates this folder once for the class, because the field is static, and every test
     * and the service process work inside it.
     */
    @TempDir
    static Path dir;

    static StbProcess stb;

    @BeforeAll
    static void start() throws Exception {
        // start returns only after the service answers its echo endpoint, so every test can send
        // requests at once.
        stb = new StbProcess(dir, "validation.simple.control=false").start();
    }

    @AfterAll
    static void stop() throws Exception {
        // close stops the process only if start got as far as creating it.
        stb.close();
    }

    @Test
    void networkNtpAndTimezoneSettingsRenderTheFilesAndTriggers() throws Exception {
        // cls1 is rendered as eth0 and cls2 as eth1, as the asserts below show; cls1 is STATIC
        // with a full address set, cls2 uses DHCP.
        String network = """
            {"useBridge":false,
             "cls1":{"ipV4Enabled":true,"ipV4AddressType":"STATIC","ipV4IpAddress":"192.168.0.21",
                     "ipV4NetMask":"255.255.255.0","ipV4Gateway":"192.168.0.1"},
             "cls2":{"ipV4Enabled":true,"ipV4AddressType":"DHCP"}}""";
        assertEquals(200, stb.post("/config/network", network).status());
        String interfaces = stb.read("home/stb-data/conf/interfaces");
        // Matches the exact static stanza, four-space indented lines included, so a change to the
        // rendering layout fails here.
        assertTrue(interfaces.contains("iface eth0 inet static\n    address 192.168.0.21\n    netmask 255.255.255.0\n    gateway 192.168.0.1"), interfaces);
        assertTrue(interfaces.contains("iface eth1 inet dhcp"), interfaces);
        // Besides rewriting the file, the service creates this trigger file under tmp.
        assertTrue(Files.exists(dir.resolve("tmp/updateInterfacesTrigger")));
        assertEquals("192.168.0.21", stb.get("/config/network").json().get("cls1").get("ipV4IpAddress").asText());

        // With useBridge true both ports go into one br0 interface, which takes cls1's DHCP
        // setting.
        assertEquals(200, stb.post("/config/network", """
            {"useBridge":true,"cls1":{"ipV4Enabled":true,"ipV4AddressType":"DHCP"}}""").status());
        assertTrue(stb.read("home/stb-data/conf/interfaces").contains("iface br0 inet dhcp\n    bridge_ports eth0 eth1"));

        // The same server is written twice: chrony.conf keeps the port 10123, ntp.conf gets only
        // the address.
        assertEquals(200, stb.post("/config/ntp", """
            {"useNtp":true,"ntpServerAddress":"127.0.0.1","ntpServerPort":10123}""").status());
        assertTrue(stb.read("home/stb-data/conf/chrony.conf").contains("server 127.0.0.1 port 10123 iburst"));
        assertTrue(stb.read("home/stb-data/conf/ntp.conf").contains("server 127.0.0.1 iburst"));
        assertTrue(Files.exists(dir.resolve("tmp/updateNtpTrigger")));

        // a stored setting that cannot be read is taken as not set
        Path timezone = dir.resolve("home/stb-data/systemConfigs/TimezoneConfiguration.json");
        Files.createDirectories(timezone.getParent());
        // Writes invalid JSON where the timezone setting is stored; the GET must still answer 200
        // and the POST below replaces the file.
        Files.writeString(timezone, "{broken");
        assertEquals(200, stb.get("/config/timezone").status());
        assertEquals(200, stb.post("/config/timezone", """
            {"zoneId":"Europe/Berlin","longitude":9,"latitude":50}""").status());
        JsonNode zone = stb.get("/config/timezone").json();
        assertEquals("Europe/Berlin", zone.get("zoneId").asText());
        // The latitude goes in as 50 and is read back as the integer 50.
        assertEquals(50, zone.get("latitude").asInt());
    }

    @Test
    void certificatesAreStoredUpdatedGeneratedAndListed() throws Exception {
        // The SMGW root is stored first so that the STB certificate issued by it below has a
        // stored root to chain to.
        TestPki smgw = TestPki.root("smgw");
        assertEquals(204, stb.post("/certificates/store", smgw.profile("smgw1", "SMGW")).status());
        // an STB certificate issued by a stored SMGW root, with its key
        assertEquals(204, stb.post("/certificates/store", smgw.issue("stb").profile("stb1", "STB")).status());
        assertEquals(204, stb.post("/certificates/store", TestPki.root("sign").profile("sign2", "SIGNROOT")).status());
        // Update replaces what is stored under the existing alias smgw1 with a certificate from a
        // different root.
        assertEquals(204, stb.post("/certificates/update", TestPki.root("smgw-neu").profile("smgw1", "SMGW")).status());
        // a certificate that chains to no stored root, a key that does not fit
        assertEquals(400, stb.post("/certificates/store", TestPki.root("x").issue("y").profile("fremd", "SMGW")).status());
        // Swaps the keyData value in the JSON body for the key of an unrelated root z, so
        // certificate and key no longer belong together.
        String wrongKey = TestPki.root("stb2").profile("stb2", "STB")
                .replaceAll("\"keyData\":\"[^\"]*\"", "\"keyData\":\"" + TestPki.root("z").keyData() + "\"");
        assertEquals(400, stb.post("/certificates/store", wrongKey).status());

        // A generated certificate is answered with type STB and afterwards appears in the list
        // under its alias stb3.
        JsonNode generated = stb.get("/certificates/generateCert/stb3").json();
        assertEquals("STB", generated.get("type").asText());
        // sign-root is never stored by this class, yet it is expected in the list next to the
        // aliases stored above.
        assertTrue(stb.get("/certificates").json().findValuesAsText("alias")
                .containsAll(List.of("smgw1", "stb1", "sign2", "stb3", "sign-root")));

        // The first read reports false; the /true call answers true and writes the switch into the
        // properties file under home/stb-data/conf.
        assertFalse(stb.get("/certificates/smgwAuto").json().get("active").asBoolean());
        assertTrue(stb.get("/certificates/smgwAuto/true").json().get("active").asBoolean());
        assertTrue(stb.read("home/stb-data/conf/stb-application.properties").contains("cert.smgw.detect = true"));
    }

    @Test
    void communicationAndUpdateProfilesAreCheckedAndStored() throws Exception {
        // The stores are not checked here, since the other tests already cover them; stb-c is
        // issued by smgw-c so the profile below can reference both.
        TestPki smgw = TestPki.root("smgw-c");
        stb.post("/certificates/store", smgw.profile("smgw-c", "SMGW"));
        stb.post("/certificates/store", smgw.issue("stb-c").profile("stb-c", "STB"));
        String comm = """
            {"name":"comCLSA","purpose":"HKS3","smgwTlsCert":"%s","localTlsCert":"stb-c",
             "emtId":"https://127.0.0.1:8443/","gwIpAddress":"127.0.0.1","gwIpPort":9,"conRetryWait":60}""";
        // The template is posted twice: "fehlt" names no stored certificate and is refused with
        // 400, the stored alias smgw-c is created with 201.
        assertEquals(400, stb.post("/config/communication", comm.formatted("fehlt")).status());
        assertEquals(201, stb.post("/config/communication", comm.formatted("smgw-c")).status());
        assertEquals("stb-c", stb.get("/config/communication/comCLSA").json().get("localTlsCert").asText());
        // A reconnect on the stored profile answers 200 here even though its gateway port 9 is not
        // expected to answer.
        assertEquals(200, stb.get("/config/communication/comCLSA/reconnect").status());

        // The update profile refers to its communication profile by name; a name that does not
        // exist is refused with 400, as the next line checks.
        String update = """
            {"name":"upd1","commProfile":"%s","downloadTime":"2099-01-01T00:00:00Z","updateTime":"2099-01-02T00:00:00Z",
             "manifestPath":"/manifest.cms","manifestDigestAlgo":"sha-256","manifestDigest":"AAAA","filePath":"/files","updateRetries":1}""";
        assertEquals(400, stb.post("/update/profiles", update.formatted("fehlt")).status());
        assertEquals(204, stb.post("/update/profiles", update.formatted("comCLSA")).status());
        // With download and update times in 2099 the stored profile reports WAITING.
        assertEquals("WAITING", stb.get("/update/profiles/upd1").json().get("updateState").asText());
        // Counts on no other update profile existing in the shared service.
        assertEquals(1, stb.get("/update/profiles").json().size());
        assertEquals(204, stb.delete("/update/profiles/upd1").status());
        assertEquals(404, stb.get("/update/profiles/upd1").status());

        assertEquals(204, stb.delete("/config/communication/comCLSA").status());
        // Deleting comCLSA leaves the list empty, so no earlier test may keep a communication
        // profile stored.
        assertEquals(0, stb.get("/config/communication").json().size());
    }

    @Test
    void testSupport() throws Exception {
        assertTrue(stb.get("/testsupport/datetime").json().has("systemDate"));
        assertEquals(200, stb.post("/testsupport/datetime", """
            {"systemDate":"2030-05-01T10:00:00+02:00"}""").status());
        // Worked: 10:00 at +02:00 is 08:00 UTC, and the service writes it to the clock file in
        // minute precision as 2030-05-01T08:00.
        assertEquals("2030-05-01T08:00", stb.read("clock"));
        // A date before 1970-01-01T00:00Z is refused with 400.
        assertEquals(400, stb.post("/testsupport/datetime", """
            {"systemDate":"1969-12-31T23:00:00Z"}""").status());

        assertEquals("hallo", stb.get("/testsupport/echo/hallo").json().get("text").asText());
        assertEquals(200, stb.get("/testsupport/loglevel/DEBUG").status());
        assertEquals(4, stb.get("/testsupport/leds").json().size());
        // BLINK sets LED302's trigger to timer.
        stb.get("/testsupport/trigger-led/LED302/BLINK");
        assertEquals("timer", stb.led("LED302"));

        // Setting all four relays is asynchronous, so the relay values are polled for up to five
        // seconds instead of read once.
        stb.get("/testsupport/trigger-relays/1");
        StbProcess.await(5, () -> stb.get("/testsupport/relays").json().findValuesAsText("value").equals(List.of("1", "1", "1", "1")));
        // W2 is the fourth relay, index 3 in the relays list, and its LED is LED303; both must
        // reach off.
        stb.get("/testsupport/trigger-relay/W2/0");
        StbProcess.await(5, () -> stb.led("LED303").equals("none") && stb.get("/testsupport/relays").json().get(3).get("value").asInt() == 0);

        // Kanal09 starts at 1, is switched off, and reset-devices must bring it back to its
        // start-up value 1.
        stb.post("/config/devices", """
            {"deviceName":"Kanal09","deviceType":"ON_OFF","devices":["S1"],"startUpValue":1}""");
        stb.get("/control/operate/Kanal09/off");
        JsonNode reset = stb.get("/testsupport/reset-devices").json();
        assertEquals(1, reset.findParents("deviceName").stream()
                .filter(d -> d.get("deviceName").asText().equals("Kanal09")).findFirst().orElseThrow().get("value").asInt());
        // check-profiles reports Kanal09 under devices as true.
        assertTrue(stb.get("/testsupport/check-profiles").json().get("devices").get("Kanal09").asBoolean());

        TestPki smgw = TestPki.root("smgw-t");
        stb.post("/certificates/store", smgw.profile("smgw-t", "SMGW"));
        stb.post("/certificates/store", smgw.issue("stb-t").profile("stb-t", "STB"));
        // A communication profile with only name, purpose UPDATE and emtId is accepted with 201.
        assertEquals(201, stb.post("/config/communication", """
            {"name":"comT","purpose":"UPDATE","emtId":"http://127.0.0.1:9/"}""").status());
        // Without all=true only devices are removed and the communication profile stays; with
        // all=true it goes too.
        assertEquals(200, stb.get("/testsupport/delete-profiles").status());
        assertEquals(0, stb.get("/config/devices").json().size());
        assertEquals(1, stb.get("/config/communication").json().size());
        assertEquals(200, stb.get("/testsupport/delete-profiles?all=true").status());
        assertEquals(0, stb.get("/config/communication").json().size());

        // The trigger file keeps the name the service uses, spelling included; reboot false must
        // not create it, reboot true must.
        assertEquals(200, stb.post("/testsupport/reboot", "{\"reboot\":false}").status());
        assertFalse(Files.exists(dir.resolve("tmp/systemrRebootTrigger")));
        assertEquals(200, stb.post("/testsupport/reboot", "{\"reboot\":true}").status());
        assertTrue(Files.exists(dir.resolve("tmp/systemrRebootTrigger")));
    }

    @Test
    void deviceValuesAreSimulatedForAProgram() throws Exception {
        // Kanal10 on relay S2 runs the daily profile Mittag, priority 200: on at 06:00, off at
        // 18:00.
        stb.post("/config/devices", """
            {"deviceName":"Kanal10","deviceType":"ON_OFF","devices":["S2"]}""");
        stb.post("/control/profiles", StandardServiceTest.profile("Mittag", 200,
                StandardServiceTest.entry(LocalTime.of(6, 0), 1) + "," + StandardServiceTest.entry(LocalTime.of(18, 0), 0)));
        stb.post("/control/programs", "{\"deviceName\":\"Kanal10\",\"profileNames\":[\"Mittag\"]}");
        // From midnight over 24 hours at a 60-minute step gives 25 points, both ends included, so
        // index i is hour i: index 5 is 0, index 6 is on and index 18 is off again.
        JsonNode values = stb.get("/testsupport/device-values/Kanal10?from=2030-01-01%2000:00&hours=24&resolution=60").json();
        assertEquals(25, values.size());
        assertEquals(0, values.get(5).get("value").asInt());
        assertEquals("AN", values.get(6).get("value-str").asText());
        assertEquals(0, values.get(18).get("value").asInt());
        // A negative resolution is refused with 400.
        assertEquals(400, stb.get("/testsupport/device-values/Kanal10?resolution=-1").status());

        // the first Friday of the month, and of February: February 2030 begins on a Friday
        String firstFriday = """
            {"name":"%s","priority":300,"active":true,"calendars":[{"occurrencePer":"%s","occurrenceType":"WEEK_DAY",
             "occurrence":1,"weekDay":"FRIDAY","month":"FEBRUARY"}],"entries":[%s]}""";
        // The shared midnight entry switches on at the start of any day that the calendar matches.
        String midnightOn = StandardServiceTest.entry(LocalTime.MIDNIGHT, 1);
        // Both profiles use priority 300, above Mittag; MONTH matches the first Friday of every
        // month, YEAR only that of February.
        assertEquals(201, stb.post("/control/profiles", firstFriday.formatted("Monatlich", "MONTH", midnightOn)).status());
        assertEquals(201, stb.post("/control/profiles", firstFriday.formatted("Jaehrlich", "YEAR", midnightOn)).status());
        stb.post("/config/devices", """
            {"deviceName":"Kanal11","deviceType":"ON_OFF","devices":["W1"]}""");
        // Posting Kanal10's program again replaces its profile list with Mittag and Monatlich;
        // Kanal11 on W1 runs only Jaehrlich.
        stb.post("/control/programs", "{\"deviceName\":\"Kanal10\",\"profileNames\":[\"Mittag\",\"Monatlich\"]}");
        stb.post("/control/programs", "{\"deviceName\":\"Kanal11\",\"profileNames\":[\"Jaehrlich\"]}");
        // Worked: 2030-02-01 is the first Friday, so both devices read 1 at midnight; 2030-02-08
        // is the second Friday, no Friday profile applies and both read 0.
        for (String device : List.of("Kanal10", "Kanal11")) {
            assertEquals(1, stb.valueAt(device, "2030-02-01"), device);
            assertEquals(0, stb.valueAt(device, "2030-02-08"), device);
        }
    }

    @Test
    void invalidBodiesAreAnsweredWithTheirMessages() {
        // Each invalid body must be answered with 400 and an errors list that contains the
        // expected message text.
        assertMessage(stb.post("/config/devices", """
            {"deviceName":"Stufe","deviceType":"STEP","devices":["S1","S2","W1"]}"""), "benötigt genau 4 Relais");
        assertMessage(stb.post("/control/profiles", """
            {"name":"Leer","priority":1,"active":true,"calendars":[{"occurrencePer":"DAY","occurrenceType":"TIME"}],
             "entries":[null]}"""), "entries darf keine leeren (null) Elemente enthalten");
        // The last octet 300 is out of range; the message is reported under cls1.ipV4Ok.
        assertMessage(stb.post("/config/network", """
            {"useBridge":true,"cls1":{"ipV4Enabled":true,"ipV4AddressType":"STATIC","ipV4IpAddress":"192.168.0.300",
             "ipV4NetMask":"255.255.255.0"}}"""), "cls1.ipV4Ok Die IPv4-Adresse");
        assertMessage(stb.post("/config/timezone", """
            {"zoneId":"Europe/Bonn","longitude":9,"latitude":50}"""), "zoneIdOk Die Zeitzone ist unbekannt");
        assertMessage(stb.post("/config/ntp", "{\"useNtp\":true}"), "Mit NTP muss eine Serveradresse angegeben sein");
        // A DIMMER on a single relay is refused; only the status is checked, its message is not.
        StbProcess.Reply dimmer = stb.post("/config/devices", """
            {"deviceName":"Dimmer","deviceType":"DIMMER","devices":["S1"]}""");
        assertEquals(400, dimmer.status(), dimmer.body());
        // There is no UPDATE logbook, so it answers 404.
        assertEquals(404, stb.get("/logbook/UPDATE").status());
    }

    /**
     * Puts the body into the failure message so a wrong answer shows what the service sent; the
     * errors node is searched as JSON text, so the message may sit in any element.
     */
    private static void assertMessage(StbProcess.Reply reply, String message) {
        assertEquals(400, reply.status(), reply.body());
        assertTrue(reply.json().get("errors").toString().contains(message), reply.body());
    }

    @Test
    void apiDocumentationAndSimulationPages() {
        // Checks that the UI page, its script bundle and the generated API description are served,
        // the description listing /config/devices.
        StbProcess.Reply ui = stb.get("/swagger/");
        assertEquals(200, ui.status());
        assertTrue(ui.body().contains("swagger-ui"));
        assertEquals(200, stb.get("/swagger/swagger-ui-bundle.js").status());
        assertTrue(stb.get("/swagger/swagger.json").json().get("paths").has("/config/devices"));
        // The simulation page refers to the device-values endpoint that
        // deviceValuesAreSimulatedForAProgram calls.
        StbProcess.Reply sim = stb.get("/sim/");
        assertEquals(200, sim.status());
        assertTrue(sim.body().contains("testsupport/device-values/"));
        // A path with .. must not serve the settings file from the folder above and is answered
        // with 404.
        assertEquals(404, stb.get("/swagger/../stb-application.properties").status());
    }
}
