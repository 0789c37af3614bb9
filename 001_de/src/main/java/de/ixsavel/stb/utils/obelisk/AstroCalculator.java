package de.ixsavel.stb.utils.obelisk;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * Sunrise and sunset for a place, after NOAA's general solar position equations (equation of time
 * and declination from the fractional year, a zenith of 90.833 degrees for refraction and the
 * sun's radius). The times are wall-clock times in the given zone, shifted by the morning and
 * evening offsets in minutes. Where the sun does not rise (or set) that day, both points fall at
 * solar noon (or 12 hours before and after it).
 */
public class AstroCalculator {

    private static final double ZENITH = 90.833;

    private final double longitude;
    private final double latitude;
    private final ZoneId zone;
    private final int offsetMorningMin;
    private final int offsetEveningMin;

    public static class AstroTimes {
        public LocalDateTime rising;
        public LocalDateTime setting;

        public AstroTimes(LocalDateTime rising, LocalDateTime setting) {
            this.rising = rising;
            this.setting = setting;
        }

        @Override
        public String toString() {
            return "AstroTimes{" + "rising=" + rising + ", setting=" + setting + '}';
        }
    }

    /**
     * @param longitude        degrees, east positive
     * @param latitude         degrees, north positive
     * @param zone             the zone of the returned wall-clock times
     * @param offsetMorningMin minutes added to the sunrise
     * @param offsetEveningMin minutes added to the sunset
     */
    public AstroCalculator(double longitude, double latitude, ZoneId zone, int offsetMorningMin, int offsetEveningMin) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.zone = zone;
        this.offsetMorningMin = offsetMorningMin;
        this.offsetEveningMin = offsetEveningMin;
    }

    public AstroTimes calculateTimes(LocalDate date) {
        double gamma = 2 * Math.PI / (date.isLeapYear() ? 366 : 365) * (date.getDayOfYear() - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
                - 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
        double decl = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma)
                - 0.006758 * Math.cos(2 * gamma) + 0.000907 * Math.sin(2 * gamma)
                - 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
        double lat = Math.toRadians(latitude);
        double cosHourAngle = Math.cos(Math.toRadians(ZENITH)) / (Math.cos(lat) * Math.cos(decl))
                - Math.tan(lat) * Math.tan(decl);
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosHourAngle))));

        // minutes after midnight UTC
        double noon = 720 - 4 * longitude - eqTime;
        double sunrise = noon - 4 * hourAngle;
        double sunset = noon + 4 * hourAngle;
        return new AstroTimes(toZone(date, sunrise + offsetMorningMin), toZone(date, sunset + offsetEveningMin));
    }

    private LocalDateTime toZone(LocalDate date, double minutesUtc) {
        return date.atStartOfDay().plusSeconds(Math.round(minutesUtc * 60))
                .atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDateTime();
    }
}
