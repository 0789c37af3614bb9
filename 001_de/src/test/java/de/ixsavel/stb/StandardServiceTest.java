/*
 * Runs one service process for the class with events.delay, relays.refresh and selftest.delay each
 * set to 1, and checks switching through the files the service writes: GPIO value files whose
 * modification time marks a relay pulse, LED trigger files and the relay bytes of the EEPROM file.
 * Before each test every logical device is deleted, so tests begin without devices, while profiles
 * and programs are removed by the tests themselves. The static helpers onOff, profile and entry
 * build request bodies and are also used by SettingsServiceTest. Switching happens asynchronously,
 * so results are polled with await, and several tests restart the process to check what survives
 * it.
 */
package de.ixsavel.stb;

import static de.ixsavel.stb.StbProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service in STANDARD mode on a stood-in device: logical devices, control profiles and
 * programs, switching, logbooks, status and LEDs.
 */
class StandardServiceTest {

    @TempDir
    static Path dir;

    static StbProcess stb;

    @BeforeAll
    static void start() throws Exception {
        // The three setting lines are appended to the settings file before the process starts.
        stb = new StbProcess(dir, "events.delay=1", "relays.refresh=1", "selftest.delay=1").start();
    }

    @AfterAll
    static void stop() throws Exception {
        stb.close();
    }

    @BeforeEach
    void noDevices() {
        // Each delete must answer 204, so a device that cannot be removed fails the next test
        // before it runs.
        for (JsonNode device : stb.get("/config/devices").json()) {
            assertEquals(204, stb.delete("/config/devices/" + device.get("deviceName").asText()).status());
        }
    }

    /**
     * Builds an ON_OFF device body with a single relay.
     */
    static String onOff(String name, String relay, int startUpValue) {
        return """
            {"deviceName":"%s","deviceType":"ON_OFF","devices":["%s"],"startUpValue":%d}""".formatted(name, relay, startUpValue);
    }

    /**
     * Builds an active profile whose one calendar matches every day by time; entries is a
     * comma-joined list, usually made with entry.
     */
    static String profile(String name, int priority, String entries) {
        return """
            {"name":"%s","priority":%d,"active":true,
             "calendars":[{"occurrencePer":"DAY","occurrenceType":"TIME"}],"entries":[%s]}""".formatted(name, priority, entries);
    }

    /**
     * Builds a PERSISTENT entry; worked: LocalTime.NOON becomes hour 12, minute 0, second 0.
     */
    static String entry(LocalTime time, int value) {
        return """
            {"hour":%d,"minute":%d,"second":%d,"value":%d,"pulseConfig":{"type":"PERSISTENT"}}"""
                .formatted(time.getHour(), time.getMinute(), time.getSecond(), value);
    }

    /**
     * Scans the device list for the name and fails with an AssertionError when the device is not
     * listed.
     */
    static int deviceValue(String name) {
        for (JsonNode device : stb.get("/system/devices").json()) {
            if (device.get("deviceName").asText().equals(name)) {
                return device.get("value").asInt();
            }
        }
        throw new AssertionError("no device " + name);
    }

    @Test
    void logicalDevicesAreSavedSwitchedAndKeptOverARestart() throws Exception {
        // Taken before the device is created, so the check below proves a new pulse on S1_on.
        long pulseBefore = stb.lastPulse("S1", "on");
        assertEquals(201, stb.post("/config/devices", onOff("Kanal01", "S1", 1)).status());
        // the start-up value pulses the relay on and is kept in the EEPROM
        await(5, () -> stb.led("LED301").equals("default-on"));
        assertTrue(stb.lastPulse("S1", "on") > pulseBefore);
        // After the pulse the on file goes back to 0.
        await(5, () -> stb.read("sys/class/gpio/S1_on/value").equals("0"));
        // Only S1, the first relay, is stored as on.
        assertEquals(List.of(1, 0, 0, 0), stb.eepromRelays());
        // Posting an existing name answers 204 (updated) instead of 201 (created).
        assertEquals(204, stb.post("/config/devices", onOff("Kanal01", "S1", 1)).status());
        assertEquals("S1", stb.get("/config/devices/Kanal01").json().get("devices").get(0).asText());
        // a device saved again keeps its own value
        assertEquals(201, stb.post("/config/devices", onOff("Kanal02", "S2", 0)).status());
        assertEquals(204, stb.post("/config/devices", onOff("Kanal02", "S2", 0)).status());
        // Saving Kanal02 again leaves its value at 0, and Kanal01 keeps 1.
        assertEquals(0, deviceValue("Kanal02"));
        assertEquals(1, deviceValue("Kanal01"));
        assertEquals(204, stb.delete("/config/devices/Kanal02").status());
        assertEquals(204, stb.get("/config/devices/Kanal01/resethours").status());
        // a profile deleted from the device's program stays deleted over the restart
        assertEquals(201, stb.post("/control/profiles", profile("Weg", 100, entry(LocalTime.NOON, 1))).status());
        assertEquals(204, stb.post("/control/programs", """
            {"deviceName":"Kanal01","profileNames":["Weg"]}""").status());
        assertEquals(204, stb.delete("/control/profiles/Weg").status());

        stb.restart();
        // Weg was deleted before the restart, so Kanal01's program must come back with no profile
        // names.
        assertEquals(0, stb.get("/control/programs/Kanal01").json().get("profileNames").size());
        assertEquals(1, stb.get("/config/devices").json().size());
        assertEquals(1, deviceValue("Kanal01"));
        assertEquals(List.of(1, 0, 0, 0), stb.eepromRelays());

        assertEquals(204, stb.delete("/config/devices/Kanal01").status());
        assertEquals(404, stb.get("/config/devices/Kanal01").status());
        // Deleting the device clears its relay byte in the EEPROM.
        assertEquals(List.of(0, 0, 0, 0), stb.eepromRelays());

        // a STEP device switches exactly the relay of its value
        String step = """
            {"deviceName":"Stufe","deviceType":"STEP","devices":["S1","S2","W1","W2"],"startUpValue":2}""";
        // Worked: startUpValue 2 indexes the relay list S1, S2, W1, W2 from 0, so only W1 is on
        // and the EEPROM reads 0, 0, 1, 0.
        assertEquals(201, stb.post("/config/devices", step).status());
        // The lambda catches IOException because BooleanSupplier cannot throw checked exceptions;
        // a failed read counts as not yet true.
        await(5, () -> {
            try {
                return stb.eepromRelays().equals(List.of(0, 0, 1, 0));
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    void deviceRulesAreChecked() {
        // STEP needs four relays, COMBINATION its combinations, a relay belongs to one device and must exist
        StbProcess.Reply threeRelays = stb.post("/config/devices", """
            {"deviceName":"Stufe","deviceType":"STEP","devices":["S1","S2","W1"]}""");
        assertEquals(400, threeRelays.status());
        assertTrue(threeRelays.body().contains("STEP"), threeRelays.body());
        // X9 is not a relay of the device, and 2 is no start-up value an ON_OFF device accepts.
        assertEquals(400, stb.post("/config/devices", onOff("Kanal01", "X9", 0)).status());
        assertEquals(400, stb.post("/config/devices", onOff("Kanal01", "S1", 2)).status());
        // A COMBINATION device without its combinations is refused.
        assertEquals(400, stb.post("/config/devices", """
            {"deviceName":"Kanal01","deviceType":"COMBINATION","devices":["S1","S2","W1","W2"]}""").status());
        assertEquals(201, stb.post("/config/devices", onOff("Kanal01", "S1", 0)).status());
        // S1 already belongs to Kanal01, so a second device on it is answered with 409.
        assertEquals(409, stb.post("/config/devices", onOff("Kanal02", "S1", 0)).status());
        assertEquals(404, stb.get("/control/operate/Unbekannt/1").status());
    }

    @Test
    void flowControlSwitchesAtTheProfilesTimesAndAgainAfterARestart() throws Exception {
        // a device that can no longer take its program's value, once changed from STEP to ON_OFF,
        // does not stop the switching of the others
        assertEquals(201, stb.post("/config/devices", """
            {"deviceName":"Stufe","deviceType":"STEP","devices":["S1","S2","W1","W2"]}""").status());
        // Drei sets value 3, which Stufe can take as a STEP device; the device is then saved again
        // as ON_OFF while its program still uses Drei.
        stb.post("/control/profiles", profile("Drei", 300, entry(LocalTime.MIDNIGHT, 3)));
        assertEquals(204, stb.post("/control/programs", """
            {"deviceName":"Stufe","profileNames":["Drei"]}""").status());
        assertEquals(204, stb.post("/config/devices", onOff("Stufe", "S1", 0)).status());
        assertEquals(201, stb.post("/config/devices", onOff("Kanal02", "S2", 0)).status());
        // Times are taken in the service's own zone so that the profile entry lines up with the
        // service clock.
        ZoneId zone = ZoneId.of(stb.get("/config/timezone").json().get("zoneId").asText());
        // Nanoseconds are dropped because entries carry whole seconds.
        LocalTime switchOn = LocalTime.now(zone).plusSeconds(4).withNano(0);
        // Worked: at 23:59:58 adding four seconds wraps to 00:00:02, before 00:00:05, so the test
        // stops instead of waiting for a time already past.
        assertFalse(switchOn.isBefore(LocalTime.of(0, 0, 5)), "too close to midnight");
        // Abend, priority 500, holds Kanal02 off from midnight and switches it on at switchOn.
        stb.post("/control/profiles", profile("Abend", 500, entry(LocalTime.MIDNIGHT, 0) + "," + entry(switchOn, 1)));
        assertEquals("Abend", stb.get("/control/profiles/Abend").json().get("name").asText());
        assertEquals(204, stb.post("/control/programs", """
            {"deviceName":"Kanal02","profileNames":["Abend"]}""").status());
        assertEquals("Abend", stb.get("/control/programs/Kanal02").json().get("profileNames").get(0).asText());

        // LED302 follows S2: off before switchOn, then on within ten seconds once the entry is
        // reached.
        await(3, () -> stb.led("LED302").equals("none"));
        assertEquals(0, deviceValue("Kanal02"));
        await(10, () -> stb.led("LED302").equals("default-on"));
        assertEquals(1, deviceValue("Kanal02"));

        // the relay is switched off by hand; the restart applies the profile again
        stb.get("/testsupport/trigger-relay/S2/0");
        await(5, () -> stb.led("LED302").equals("none"));
        stb.restart();
        await(10, () -> stb.led("LED302").equals("default-on"));

        // deactivated and then deleted, the profile no longer applies
        assertFalse(stb.get("/control/profiles/Abend/activate/false").json().get("active").asBoolean());
        assertEquals(204, stb.delete("/control/profiles/Abend").status());
        assertEquals(204, stb.delete("/control/profiles/Drei").status());
        // Counts on no other test leaving a profile stored.
        assertEquals(0, stb.get("/control/profiles").json().size());
    }

    @Test
    void profileAndProgramRulesAreChecked() {
        assertEquals(201, stb.post("/config/devices", onOff("Kanal03", "W1", 0)).status());
        // a value that the ON_OFF device cannot take, two entries at one time
        stb.post("/control/profiles", profile("Hoch", 400, entry(LocalTime.NOON, 3)));
        assertEquals(400, stb.post("/control/programs", """
            {"deviceName":"Kanal03","profileNames":["Hoch"]}""").status());
        // Two entries at noon in one profile are refused, so Doppelt is never stored and needs no
        // cleanup.
        assertEquals(400, stb.post("/control/profiles",
                profile("Doppelt", 300, entry(LocalTime.NOON, 1) + "," + entry(LocalTime.NOON, 0))).status());
        // two active profiles of one priority in a program, a missing profile
        stb.post("/control/profiles", profile("Eins", 100, entry(LocalTime.NOON, 1)));
        stb.post("/control/profiles", profile("Zwei", 100, entry(LocalTime.NOON, 0)));
        assertEquals(400, stb.post("/control/programs", """
            {"deviceName":"Kanal03","profileNames":["Eins","Zwei"]}""").status());
        assertEquals(400, stb.post("/control/programs", """
            {"deviceName":"Kanal03","profileNames":["Fehlt"]}""").status());
        // Removes the profiles this test stored; the device itself goes in the next noDevices.
        for (String name : List.of("Hoch", "Eins", "Zwei")) {
            stb.delete("/control/profiles/" + name);
        }
    }

    @Test
    void directAndEmergencySwitching() throws Exception {
        assertEquals(201, stb.post("/config/devices", onOff("Kanal04", "W2", 0)).status());
        // The answer carries the new value at once; the relay follows asynchronously and LED303
        // shows W2.
        assertEquals(1, stb.get("/control/operate/Kanal04/1").json().get("value").asInt());
        await(5, () -> stb.led("LED303").equals("default-on"));
        assertEquals(0, stb.get("/control/operate/Kanal04/off").json().get("value").asInt());
        await(5, () -> stb.led("LED303").equals("none"));

        // a pulse ends by itself
        assertEquals(1, stb.get("/control/operate/Kanal04/1?pulseTime=2").json().get("value").asInt());
        await(10, () -> deviceValue("Kanal04") == 0);

        // emergency wins over direct switching until it is switched off
        stb.get("/control/emergency/Kanal04/0");
        assertEquals(0, stb.get("/control/operate/Kanal04/1").json().get("value").asInt());
        assertEquals(1, stb.get("/control/emergency/Kanal04/off").json().get("value").asInt());
        // Switches the device off again; value 2 is outside what an ON_OFF device takes and
        // answers 400.
        stb.get("/control/operate/Kanal04/off");
        assertEquals(400, stb.get("/control/operate/Kanal04/2").status());
    }

    @Test
    void logbooksAreWrittenReadAndTrimmedAtStart() throws Exception {
        assertEquals(201, stb.post("/config/devices", onOff("Kanal05", "S1", 1)).status());
        // The start-up value is logged in the CONTROL logbook as deviceName:value, here Kanal05:1.
        await(10, () -> stb.get("/logbook/CONTROL").json().findValuesAsText("message").contains("Kanal05:1"));
        // Taken in the test JVM's default zone, used as both from and to.
        String today = LocalDate.now().toString();
        assertTrue(stb.get("/logbook/SYSTEM?from=" + today + "&to=" + today).json().size() > 0);
        // Nothing was logged up to 2000-01-01, so that range is empty.
        assertEquals(0, stb.get("/logbook/SYSTEM?to=2000-01-01").json().size());
        assertEquals(404, stb.get("/logbook/OTHER").status());

        // Appends the limit and removes it in finally, so later restarts of the shared folder run
        // without it even if the wait fails.
        Files.writeString(stb.settingsFile(), Files.readString(stb.settingsFile()) + "logging.maxEntries=2\n");
        try {
            stb.restart();
            // After the restart the SYSTEM logbook must hold at most two entries.
            await(20, () -> stb.get("/logbook/SYSTEM").json().size() <= 2);
        } finally {
            Files.writeString(stb.settingsFile(), Files.readString(stb.settingsFile()).replace("logging.maxEntries=2\n", ""));
        }
    }

    @Test
    void statusSelfTestAndLeds() throws Exception {
        // Expected values of serial, hardware version, temperature and voltage read through the
        // service from the device folder.
        JsonNode info = stb.get("/system/info").json();
        assertEquals("STB0000001", info.get("serialNo").asText());
        assertEquals("1365", info.get("hwVersion").asText());
        assertEquals("2150", info.get("temperatureValue").asText());
        assertEquals("3012", info.get("voltageValue").asText());
        assertTrue(info.get("kernelVersion").asText().startsWith("Linux"));
        assertTrue(stb.get("/system/selftest").json().get("testOk").asBoolean());

        // a broken device file fails the periodic self test
        assertEquals(201, stb.post("/config/devices", onOff("Kanal06", "S2", 0)).status());
        // Overwrites the stored device file with invalid JSON; within ten seconds the periodic
        // self test must report selfTestOk false, then the file is removed.
        Path file = dir.resolve("home/stb-data/profiles/logicalDevice/Kanal06.json");
        Files.writeString(file, "{broken");
        await(10, () -> !stb.get("/system/info").json().get("selfTestOk").asBoolean());
        Files.delete(file);

        // the TLS LED blinks without a control channel; relays are refreshed every second
        assertEquals("timer", stb.led("LED304"));
        // The off file of S1 is rewritten by the periodic relay refresh even though no device uses
        // S1, so its modification time moves forward.
        long pulse = stb.lastPulse("S1", "off");
        await(5, () -> {
            try {
                return stb.lastPulse("S1", "off") > pulse;
            } catch (IOException e) {
                return false;
            }
        });
    }
}
