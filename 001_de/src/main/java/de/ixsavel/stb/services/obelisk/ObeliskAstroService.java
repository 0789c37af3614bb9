/*
 * Computes a morning and an evening time point for a calendar day from the system's configured
 * longitude, latitude and time zone, shifted by per-config morning and evening offsets.
 * calculatePoints builds a fresh AstroCalculator on each call and wraps its rising and setting
 * times in a Result.
 */
package de.ixsavel.stb.services.obelisk;

import de.ixsavel.stb.api.TimezoneConfiguration;
import de.ixsavel.stb.api.obelisk.ObeliskAstroConfig;
import de.ixsavel.stb.services.SystemConfigurationService;
import de.ixsavel.stb.utils.obelisk.AstroCalculator;

import java.time.LocalDateTime;

public class ObeliskAstroService {

    private SystemConfigurationService systemConfigurationService;

    public ObeliskAstroService(SystemConfigurationService systemConfigurationService) {
        this.systemConfigurationService = systemConfigurationService;
    }

    public static class Result {

        private LocalDateTime morning;
        private LocalDateTime evening;

        public Result(LocalDateTime morning, LocalDateTime evening) {
            this.morning = morning;
            this.evening = evening;
        }

        public LocalDateTime getMorning() {
            return this.morning;
        }

        public LocalDateTime getEvening() {
            return this.evening;
        }
    }

    /**
     * Only the date part of dateTime is used, so any two times on the same day give the same
     * Result. The timezone configuration is fetched anew on every call rather than kept in a
     * field.
     */
    public Result calculatePoints (LocalDateTime dateTime, ObeliskAstroConfig astroConfig) {
        TimezoneConfiguration configuration = systemConfigurationService.getTimezoneConfiguration();

        AstroCalculator calculator = new AstroCalculator(configuration.longitude, configuration.latitude, configuration.getTimeZone(),
                astroConfig.getOffsetMorning(), astroConfig.getOffsetEvening());

        AstroCalculator.AstroTimes astroTimes = calculator.calculateTimes(dateTime.toLocalDate());

        return new Result(astroTimes.rising, astroTimes.setting);
    }


}
