/*
 * Checks ObeliskAstroService.calculatePoints against published Berlin sunrise and sunset times,
 * accepting less than 6 minutes apart. The location comes from an anonymous
 * SystemConfigurationService that overrides only getTimezoneConfiguration. The offsets are checked
 * exactly, by comparing a shifted result with an unshifted one for the same date.
 */
package de.ixsavel.stb.services.obelisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixsavel.stb.api.TimezoneConfiguration;
import de.ixsavel.stb.api.obelisk.ObeliskAstroConfig;
import de.ixsavel.stb.services.SystemConfigurationService;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/**
 * Sunrise and sunset for the location of the time zone settings, against the times published for
 * Berlin (52.52 N, 13.40 E); the settings hold whole degrees (52 N, 13 E), so a few minutes apart.
 */
class ObeliskAstroServiceTest {

    private static ObeliskAstroService service() {
        // Built with null arguments; the overridden getter supplies the time zone and location.
        SystemConfigurationService settings = new SystemConfigurationService(null, null, null) {
            @Override
            public TimezoneConfiguration getTimezoneConfiguration() {
                return new TimezoneConfiguration("Europe/Berlin", 13, 52);
            }
        };
        return new ObeliskAstroService(settings);
    }

    private static ObeliskAstroConfig offsets(int morning, int evening) {
        ObeliskAstroConfig config = new ObeliskAstroConfig();
        config.setOffsetMorning(morning);
        config.setOffsetEvening(evening);
        return config;
    }

    private static void assertNear(String published, LocalDateTime calculated) {
        // abs accepts a result on either side. toMinutes truncates, so 5 min 59 s passes and 6 min
        // fails.
        Duration apart = Duration.between(LocalDateTime.parse(published), calculated).abs();
        assertTrue(apart.toMinutes() < 6, published + " vs " + calculated);
    }

    @Test
    void summerSolsticeInSummerTime() {
        // Noon on the solstice; the published times are 04:43 and 21:33 local.
        ObeliskAstroService.Result result = service().calculatePoints(LocalDateTime.parse("2024-06-21T12:00"), offsets(0, 0));
        assertNear("2024-06-21T04:43", result.getMorning());
        assertNear("2024-06-21T21:33", result.getEvening());
    }

    @Test
    void theDaySummerTimeStartsAndTheOffsets() {
        // the clocks go forward at 02:00, so both times are in CEST
        ObeliskAstroService.Result plain = service().calculatePoints(LocalDateTime.parse("2024-03-31T01:00"), offsets(0, 0));
        assertNear("2024-03-31T06:43", plain.getMorning());
        assertNear("2024-03-31T19:38", plain.getEvening());

        // 23:00 falls on the same date as 01:00, so only the offsets differ: morning is expected
        // 30 minutes later and evening 45 minutes earlier, exactly.
        ObeliskAstroService.Result shifted = service().calculatePoints(LocalDateTime.parse("2024-03-31T23:00"), offsets(30, -45));
        assertEquals(plain.getMorning().plusMinutes(30), shifted.getMorning());
        assertEquals(plain.getEvening().minusMinutes(45), shifted.getEvening());
    }
}
