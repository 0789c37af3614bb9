/*
 * Runs one box in OBELISK control mode, with all four relays mapped to LED303 and a time zone with
 * coordinates. The tests exercise the /obelisk control API: time profiles with calendars, astro
 * programs, direct, pulse and emergency switching, site information and the notifier. Small
 * builders produce the JSON of devices, entries, profiles and an ALWAYS calendar. Expected values
 * come from the service's simulation (day, valueAt) or from the EEPROM relay state and the LED,
 * which are polled with await. The box is shared, so devices and profiles added by one test remain
 * for the others.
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
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service in OBELISK mode, with the one-LED layout that Configurator installs.
 */
class ObeliskServiceTest {

    /**
     * Used by every entry, so the entry applies on each weekday.
     */
    static final String ALL_DAYS = "[\"MONDAY\",\"TUESDAY\",\"WEDNESDAY\",\"THURSDAY\",\"FRIDAY\",\"SATURDAY\",\"SUNDAY\"]";
    /**
     * Zero start and end point, used by the ALWAYS calendar.
     */
    static final String POINT = "{\"year\":0,\"day\":0,\"hour\":0,\"week\":0}";

    @TempDir
    static Path dir;

    static StbProcess stb;

    @BeforeAll
    static void start() throws Exception {
        // Every relay lights LED303, so the tests read one LED whichever relay their device uses.
        stb = new StbProcess(dir, "control.mode=OBELISK", "led.names=LED303,LED304", "relays.S1.led.names=LED303",
                "relays.S2.led.names=LED303", "relays.W1.led.names=LED303", "relays.W2.led.names=LED303",
                "events.delay=1").start();
        // The time zone and location feed the astro programs' sunrise and sunset.
        assertEquals(200, stb.post("/config/timezone", """
            {"zoneId":"Europe/Berlin","longitude":13,"latitude":52}""").status());
    }

    @AfterAll
    static void stop() throws Exception {
        stb.close();
    }

    static String device(String name, String relay) {
        return """
            {"deviceName":"%s","deviceType":"ON_OFF","devices":["%s"]}""".formatted(name, relay);
    }

    /**
     * time is sent in seconds of the day, so 06:00 becomes 21600. extra is inserted raw before the
     * closing brace and must start with a comma.
     */
    static String entry(String type, int value, LocalTime time, String extra) {
        return """
            {"type":"%s","value":%d,"time":%d,"weekDays":%s%s}""".formatted(type, value, time.toSecondOfDay(), ALL_DAYS, extra);
    }

    static String profile(String name, int priority, String calendar, String... entries) {
        return """
            {"name":"%s","priority":%d,"active":true,"calendars":[%s],"entries":[%s]}"""
                .formatted(name, priority, calendar, String.join(",", entries));
    }

    static String always() {
        return "{\"calendarType\":\"ALWAYS\",\"startPoint\":" + POINT + ",\"endPoint\":" + POINT + "}";
    }

    /** The simulated values of a device over a day: "HH:mm:ss=value" at each change. */
    static List<String> day(String device, String date) {
        List<String> values = new ArrayList<>();
        // last starts at -1, which no device value takes here, so the first sample is always
        // recorded; later samples count only when the value changes.
        int last = -1;
        for (JsonNode v : stb.get("/testsupport/device-values/" + device + "?from=" + date + "&hours=24&resolution=0").json()) {
            if (v.get("value").asInt() != last) {
                last = v.get("value").asInt();
                values.add(v.get("time-str").asText() + "=" + last);
            }
        }
        return values;
    }

    @Test
    void profilesOfEachEntryTypeAndCalendarDecideTheValue() {
        assertEquals(201, stb.post("/config/devices", device("Kanal01", "S1")).status());
        assertEquals(201, stb.post("/obelisk/control/profiles", profile("Tag", 10, always(),
                entry("STANDARD", 1, LocalTime.of(6, 0), ""), entry("STANDARD", 0, LocalTime.of(22, 0), ""))).status());
        // a pulse at noon for ten minutes, on a higher priority profile valid in January only
        String january = "{\"calendarType\":\"DATE_YEARLY\",\"startPoint\":{\"year\":0,\"month\":\"JANUARY\",\"day\":1,\"hour\":0,\"week\":0},"
                + "\"endPoint\":{\"year\":0,\"month\":\"FEBRUARY\",\"day\":1,\"hour\":0,\"week\":0}}";
        assertEquals(201, stb.post("/obelisk/control/profiles", profile("Januar", 20, january,
                entry("PULSE", 0, LocalTime.NOON, ",\"pulseDuration\":600"), entry("STANDARD", 1, LocalTime.MIDNIGHT, ""))).status());
        assertTrue(stb.get("/obelisk/control/profiles").json().findValuesAsText("name").containsAll(List.of("Tag", "Januar")));
        assertEquals(20, stb.get("/obelisk/control/profiles/Januar").json().get("priority").asInt());
        assertEquals(204, stb.post("/obelisk/control/programs", """
            {"deviceName":"Kanal01","programFunction":"TIME","profileNames":["Tag","Januar"]}""").status());
        assertEquals("TIME", stb.get("/obelisk/control/programs/Kanal01").json().get("programFunction").asText());

        // Outside January only Tag applies: 0 from midnight, 1 at 06:00, 0 at 22:00.
        assertEquals(List.of("00:00:00=0", "06:00:00=1", "22:00:00=0"), day("Kanal01", "2030-03-05"));
        // In January, Januar outranks Tag. Its midnight entry gives 1 all day except the pulse at
        // noon, so 12:05 gives 0, 12:10 gives 1 once the 600 seconds are over, and 23:00 gives 1
        // where Tag alone gives 0.
        assertEquals(0, stb.valueAt("Kanal01", "2030-01-07 12:05"));
        assertEquals(1, stb.valueAt("Kanal01", "2030-01-07 12:10"));
        assertEquals(1, stb.valueAt("Kanal01", "2030-01-07 23:00"));

        // Deactivating Januar leaves Tag in force, so 23:00 turns to 0.
        assertFalse(stb.get("/obelisk/control/profiles/Januar/activate/false").json().get("active").asBoolean());
        assertEquals(0, stb.valueAt("Kanal01", "2030-01-07 23:00"));
        assertEquals(204, stb.delete("/obelisk/control/profiles/Januar").status());
        assertEquals(404, stb.get("/obelisk/control/profiles/Januar").status());
    }

    @Test
    void astroProgramsFollowSunriseAndSunsetWithTheirOffsets() throws Exception {
        assertEquals(201, stb.post("/config/devices", device("Licht", "S2")).status());
        String astro = """
            {"deviceName":"Licht","programFunction":"ASTRO","astroConfig":
             {"astroMode":"%s","astroPulseMode":%s,"pulseDuration":600,"offsetMorning":%d,"offsetEvening":%d}}""";
        // EVENING_ON_MORNING_OFF gives on at midnight, off at sunrise and on again at sunset; the
        // patterns allow a few minutes around the expected times.
        assertEquals(204, stb.post("/obelisk/control/programs", astro.formatted("EVENING_ON_MORNING_OFF", null, 0, 0)).status());
        // Berlin area on the day that summer time starts: sunrise 06:45, sunset 19:39 (CEST)
        List<String> values = day("Licht", "2030-03-31");
        assertEquals("00:00:00=1", values.get(0));
        assertTrue(values.get(1).matches("06:4[3-7]:..=0"), values.toString());
        assertTrue(values.get(2).matches("19:3[7-9]:..=1|19:4[01]:..=1"), values.toString());
        // a FIX entry of an astro profile switches off from 22:00 to 23:00
        assertEquals(201, stb.post("/obelisk/control/profiles", profile("Nachtpause", 5, always(),
                entry("FIX", 0, LocalTime.of(22, 0), ",\"fixEndTime\":82800"))).status());
        // The program is posted again with profileNames added inside the outer object, after
        // astroConfig.
        String withProfile = astro.formatted("EVENING_ON_MORNING_OFF", null, 0, 0).replace("}}", "},\"profileNames\":[\"Nachtpause\"]}");
        assertEquals(204, stb.post("/obelisk/control/programs", withProfile).status());
        // The changes at indices 3 and 4 follow the three astro changes at midnight, sunrise and
        // sunset.
        assertEquals(List.of("22:00:00=0", "23:00:00=1"), day("Licht", "2030-03-31").subList(3, 5));

        // A morning pulse with offsetMorning 30: sunrise near 06:45 plus 30 minutes gives on near
        // 07:15, then off 600 seconds later, near 07:25.
        assertEquals(204, stb.post("/obelisk/control/programs", astro.formatted("PULSE", "\"MORNING\"", 30, 0)).status());
        values = day("Licht", "2030-03-31");
        assertTrue(values.get(1).matches("07:1[3-7]:..=1"), values.toString());
        assertTrue(values.get(2).matches("07:2[3-7]:..=0"), values.toString());
        // PULSE without astroPulseMode, and ASTRO without astroConfig, are both rejected with 400.
        assertEquals(400, stb.post("/obelisk/control/programs", astro.formatted("PULSE", null, 0, 0)).status());
        assertEquals(400, stb.post("/obelisk/control/programs", """
            {"deviceName":"Licht","programFunction":"ASTRO"}""").status());

        // the flow control switches the relay with the astro value: offsets that make it day now,
        // an hour before the sunrise, day again at a new location; a pulse ends in the astro value
        // again; offsets that make it night now
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        stb.post("/obelisk/control/programs", astro.formatted("EVENING_OFF_MORNING_ON", null, 0, 0));
        // Today's sunrise in minutes of the day, taken from the first change of an
        // EVENING_OFF_MORNING_ON day with no offsets.
        int sunrise = LocalTime.parse(day("Licht", LocalDate.now(berlin).toString()).get(1).substring(0, 8)).toSecondOfDay() / 60;
        // Offsets are in minutes; 2880 is two days, which moves the morning earlier and the
        // evening later than any time today.
        stb.post("/obelisk/control/programs", astro.formatted("EVENING_OFF_MORNING_ON", null, -2880, 2880));
        await(10, () -> stb.led("LED303").equals("default-on"));
        int inAnHour = LocalTime.now(berlin).toSecondOfDay() / 60 + 60;
        // offsetMorning = inAnHour - sunrise moves today's sunrise to an hour from now; with
        // sunrise at 405 (06:45) and now at 14:00, 900 - 405 = 495. An evening offset of 1440 puts
        // sunset a day later, so it is night now and the relay goes off.
        stb.post("/obelisk/control/programs", astro.formatted("EVENING_OFF_MORNING_ON", null, inAnHour - sunrise, 1440));
        await(10, () -> relay(1) == 0);
        // Moving 30 degrees east brings sunrise about two hours earlier, at four minutes per
        // degree, so the shifted sunrise now lies about an hour ago and the relay turns on.
        assertEquals(200, stb.post("/config/timezone", """
            {"zoneId":"Europe/Berlin","longitude":43,"latitude":52}""").status());
        await(10, () -> relay(1) == 1);
        // A 3-second pulse to 0, after which the relay returns to the astro value 1.
        stb.get("/obelisk/control/operate/Licht/0?pulseTime=3");
        await(5, () -> relay(1) == 0);
        await(10, () -> relay(1) == 1);
        // Kept for reuse below, where the profile list is added.
        String nightNow = astro.formatted("EVENING_OFF_MORNING_ON", null, -2880, -2880);
        stb.post("/obelisk/control/programs", nightNow);
        await(10, () -> stb.led("LED303").equals("none"));

        // a time entry of a profile in the astro program switches at its time
        LocalTime switchOn = LocalTime.now(berlin).plusSeconds(4).withNano(0);
        stb.post("/obelisk/control/profiles", profile("Kurz", 6, always(),
                entry("STANDARD", 0, LocalTime.MIDNIGHT, ""), entry("STANDARD", 1, switchOn, "")));
        stb.post("/obelisk/control/programs", nightNow.replace("}}", "},\"profileNames\":[\"Kurz\"]}"));
        // The relay goes on once the entry's time is reached, although the astro value is night.
        await(10, () -> relay(1) == 1);
    }

    /** The relay's state as kept in the EEPROM (0: S1, 1: S2, 2: W1, 3: W2), or -1 while unreadable. */
    static int relay(int index) {
        // Returning -1 on an IOException lets the await calls keep polling.
        try {
            return stb.eepromRelays().get(index);
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    void directAndEmergencySwitching() throws Exception {
        assertEquals(201, stb.post("/config/devices", device("Kanal03", "W1")).status());
        assertEquals(1, stb.get("/obelisk/control/operate/Kanal03/1").json().get("value").asInt());
        await(5, () -> stb.led("LED303").equals("default-on"));
        assertEquals(0, stb.get("/obelisk/control/operate/Kanal03/off").json().get("value").asInt());
        await(5, () -> stb.led("LED303").equals("none"));
        // A 2-second pulse reports value 1 at once; the LED going out shows the pulse has ended.
        assertEquals(1, stb.get("/obelisk/control/operate/Kanal03/1?pulseTime=2").json().get("value").asInt());
        await(10, () -> stb.led("LED303").equals("none"));
        // a pulse does not hide the program on its weekday a week later, before its time of day
        assertEquals(201, stb.post("/obelisk/control/profiles", profile("Immer", 1, always(),
                entry("STANDARD", 1, LocalTime.MIDNIGHT, ""))).status());
        assertEquals(204, stb.post("/obelisk/control/programs", """
            {"deviceName":"Kanal03","programFunction":"TIME","profileNames":["Immer"]}""").status());
        String nextWeek = LocalDate.now(ZoneId.of("Europe/Berlin")).plusWeeks(1) + " 00:00";
        // valueAt simulates that moment; Immer gives 1 from midnight.
        assertEquals(1, stb.valueAt("Kanal03", nextWeek));

        // Emergency switching needs a pulseTime; without one the answer is 400.
        assertEquals(400, stb.get("/obelisk/control/emergency/Kanal03/0").status());
        assertEquals(0, stb.get("/obelisk/control/emergency/Kanal03/0?pulseTime=60").json().get("value").asInt());
        // While the emergency value holds, a normal operate with 1 still reports 0.
        assertEquals(0, stb.get("/obelisk/control/operate/Kanal03/1").json().get("value").asInt());
        // The simulated program value a week later is unchanged by the emergency.
        assertEquals(1, stb.valueAt("Kanal03", nextWeek));
        // off ends the emergency, and the reported value goes back to 1, the value that Immer's
        // program gives.
        assertEquals(1, stb.get("/obelisk/control/emergency/Kanal03/off").json().get("value").asInt());
        stb.get("/obelisk/control/operate/Kanal03/off");
        // A value of 5 is rejected even with a pulseTime.
        assertEquals(400, stb.get("/obelisk/control/emergency/Kanal03/5?pulseTime=60").status());
        // In OBELISK mode the standard operate path answers 404.
        assertEquals(404, stb.get("/control/operate/Kanal03/1").status());
        assertEquals(204, stb.delete("/obelisk/control/profiles/Immer").status());
    }

    @Test
    void informationAndNotifier() throws Exception {
        assertEquals(204, stb.post("/obelisk/control/info", "{\"standort\":\"Halle 3\"}").status());
        // The posted key comes back unchanged.
        assertEquals("Halle 3", stb.get("/obelisk/control/info").json().get("standort").asText());
        assertEquals(204, stb.delete("/obelisk/control/info").status());
        // After deletion the info endpoint answers 204, with no content.
        assertEquals(204, stb.get("/obelisk/control/info").status());

        assertEquals(204, stb.post("/obelisk/control/notifier", """
            {"url":"http://127.0.0.1:9/notify","maxFailedRequests":5}""").status());
        // The settings are also written into a JSON file under the box's conf directory, and a
        // trigger file appears under tmp; the test does not serve the notifier URL.
        assertEquals(5, stb.get("/obelisk/control/notifier").json().get("maxFailedRequests").asInt());
        assertTrue(stb.read("home/stb-data/conf/stb-notifier-extra.json").contains("127.0.0.1:9/notify"));
        assertTrue(Files.exists(dir.resolve("tmp/updateNotifierTrigger")));
    }
}
