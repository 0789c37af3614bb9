/*
 * Describes a validity period for a switching schedule and decides whether a local date-time falls
 * inside it. Jackson builds it from a calendar type plus a start and an end point. isValid and the
 * two validation methods check that the combination makes sense. matchesWithCheck turns the points
 * into a concrete interval for the year of the queried time and returns whether it matches,
 * together with the next moment the answer could change. The EASTER type anchors on
 * getOstersonntag, and matches drops the check time.
 */
package de.ixsavel.stb.api.obelisk;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.TemporalAdjusters;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Diese Struktur beschreibt einen Zeitraum für einen Schaltplan
 */
@ApiModel
public class ObeliskControlProfileCalendar {
    @NotNull
    @ApiModelProperty(value = "Der Typ", example = "DATE")
    private ObeliskCalendarType calendarType;
    @NotNull
    @Valid
    @ApiModelProperty(value = "Die Beschreibung des Startzeitpunktes")
    private ObeliskControlProfilePoint startPoint;
    /**
     * End of the period. For WEEK_DAY its hour is a length in hours added to the start; for DATE
     * and DATE_YEARLY without a month only its hour counts, applied on the start's date.
     */
    @NotNull
    @Valid
    @ApiModelProperty(value = "Die Beschreibung des Startzeitpunktes")
    private ObeliskControlProfilePoint endPoint;

    public ObeliskControlProfileCalendar() {
    }

    public ObeliskControlProfileCalendar(ObeliskCalendarType calendarType, ObeliskControlProfilePoint startPoint, ObeliskControlProfilePoint endPoint) {
        this.calendarType = calendarType;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public ObeliskCalendarType getCalendarType() {
        return calendarType;
    }

    public ObeliskControlProfilePoint getStartPoint() {
        return startPoint;
    }

    public ObeliskControlProfilePoint getEndPoint() {
        return endPoint;
    }

    @ValidationMethod(message = "{controlprofilecalendar.occurrence}")
    @JsonIgnore
    public boolean isCombinationOK() {
        // Starts false, so the check fails when a start point has no month or when dateTime()
        // throws DateTimeException for an impossible date such as 30 February.
        boolean isOk = false;
        try {
            switch (calendarType) {
                case ALWAYS:
                    isOk = true;
                    break;
                case EASTER:
                    isOk = true;
                    break;
                case WEEK_DAY:
                    // Week 0 is refused; matchesWithCheck reads positive weeks as the nth weekday
                    // and every other value as the last such weekday.
                    isOk = startPoint.getWeekDay() != null && startPoint.getWeek() != 0;
                    break;
                case DATE:
                    if (startPoint.hasMonth()) {
                        if (endPoint.hasMonth()) {
                            // A one-off period must run forward; if the end has no month only the
                            // hours are compared, because matchesWithCheck then places the end on
                            // the start's date.
                            isOk = startPoint.dateTime().isBefore(endPoint.dateTime());
                        } else {
                            isOk = startPoint.getHour() < endPoint.getHour();
                        }
                    }
                    break;
                case DATE_YEARLY:
                    if (startPoint.hasMonth()) {
                        if (endPoint.hasMonth()) {
                            // A yearly period may wrap past New Year, so only an empty period with
                            // equal start and end is refused.
                            isOk = !startPoint.dateTime().isEqual(endPoint.dateTime());
                        } else {
                            isOk = startPoint.getHour() != endPoint.getHour();
                        }
                    }
                    break;
            }
        } catch (DateTimeException e) {

        }
        return isOk;
    }

    @ValidationMethod(message = "{controlprofilecalendar.daysnotneg}")
    @JsonIgnore
    public boolean isDaysOK() {
        // For EASTER the day is an offset from Easter Sunday and may be negative, e.g. -2; for
        // every other type it is a day of month.
        if (calendarType != ObeliskCalendarType.EASTER) {
            return startPoint.getDay() >= 0 &&
                    endPoint.getDay() >= 0;
        }
        return true;
    }

    public ObeliskMatchResult matchesWithCheck(LocalDateTime dateTime) {
        // These MAX/MIN defaults give an interval nothing can match if a calendar type has no case
        // below.
        LocalDateTime start = LocalDateTime.MAX;
        LocalDateTime end = LocalDateTime.MIN;

        LocalDateTime startCheck = LocalDateTime.MAX;
        LocalDateTime endCheck = LocalDateTime.MIN;

        switch (calendarType) {
            case ALWAYS:
                // ALWAYS matches and asks to be checked again at the next midnight.
                return new ObeliskMatchResult(true, dateTime.toLocalDate().plusDays(1).atStartOfDay());
            case EASTER:
                start = getOstersonntag(dateTime.getYear()).plusDays(startPoint.getDay()).withHour(startPoint.getHour());
                end = getOstersonntag(dateTime.getYear()).plusDays(endPoint.getDay()).withHour(endPoint.getHour());
                startCheck = start;
                endCheck = end;

                // An Easter window whose end lands before its start spans the year change. Moving
                // the start back a year when dateTime precedes it, or the end forward otherwise,
                // picks the window that can contain dateTime.
                if (end.isBefore(start)) {
                    if (dateTime.isBefore(start)) {
                        start = start.minusYears(1);
                    } else {
                        end = end.plusYears(1);
                    }
                }

                break;
            case WEEK_DAY:
                Month month = startPoint.hasMonth() ? startPoint.getMonth() : dateTime.getMonth();
                // Starts on the first of the chosen month at the start hour, then moves to the
                // weekday. Example: week 2, MONDAY, start hour 18, end hour 6, in March 2024 gives
                // 2024-03-11 18:00 to 2024-03-12 00:00.
                start = LocalDateTime.of(dateTime.getYear(), month, 1, startPoint.getHour(), 0);
                if (startPoint.getWeek() > 0) {
                    start = start.with(TemporalAdjusters.dayOfWeekInMonth(startPoint.getWeek(), startPoint.getWeekDay()));
                } else {
                    start = start.with(TemporalAdjusters.lastInMonth(startPoint.getWeekDay()));
                }
                end = start.plusHours(endPoint.getHour());
                startCheck = start;
                endCheck = end;
                break;
            case DATE:
                start = startPoint.dateTime();
                end = endPoint.hasMonth() ? endPoint.dateTime() : start.withHour(endPoint.getHour());
                startCheck = start;
                endCheck = end;
                break;
            case DATE_YEARLY:
                // The stored year is replaced by the queried year so the period repeats yearly;
                // withYear turns 29 February into 28 February in non-leap years.
                start = startPoint.dateTime().withYear(dateTime.getYear());
                end = endPoint.hasMonth() ? endPoint.dateTime().withYear(dateTime.getYear()) : start.withHour(endPoint.getHour());
                startCheck = start;
                endCheck = end;
                // Same year-change handling as for EASTER. Example: 20 December to 6 January
                // queried on 3 January moves the start to last December, so the window matches.
                if (end.isBefore(start)) {

                    if (dateTime.isBefore(start)) {
                        start = start.minusYears(1);
                    } else {
                        end = end.plusYears(1);
                    }
                }
                break;
        }
        // Half-open: the start instant matches, the end instant does not.
        boolean matches = (dateTime.isEqual(start) || dateTime.isAfter(start)) && dateTime.isBefore(end);
        // The next check is the earliest of the next midnight and the unshifted start and end that
        // still lie after dateTime, so callers re-evaluate exactly when the result can flip.
        LocalDateTime checkTime = Stream.of(dateTime.toLocalDate().plusDays(1).atStartOfDay(), startCheck, endCheck)
                .filter(dt -> dt.isAfter(dateTime))
                .min(Comparator.naturalOrder()).orElse(dateTime.toLocalDate().plusDays(1).atStartOfDay());

        return new ObeliskMatchResult(matches, checkTime);
    }

    public boolean matches(LocalDateTime dateTime) {
        return matchesWithCheck(dateTime).isMatches();
    }

    /*
     * Berechnet das Datum von Ostersonntag.
     */
    private static LocalDateTime getOstersonntag(int jahr) {
        int k = jahr / 100;
        int m = 15 + (3 * k + 3) / 4 - (8 * k + 13) / 25;
        int s = 2 - (3 * k + 3) / 4;

        int a = jahr % 19;

        int d = (19 * a + m) % 30;
        int r = (d + a / 11) / 29;
        int og = 21 + d - r;
        int sz = 7 - (jahr + jahr / 4 + s) % 7;
        int oe = 7 - (og - sz) % 7;
        int os = og + oe;

        // os counts days from March 1 as March days, so values above 31 roll into April: os=32
        // gives month 4, day 1. Trace for 2024: k=20, m=24, s=-13, a=10, d=4, r=0, og=25, sz=3,
        // oe=6, os=31, giving 2024-03-31.
        int osterMonat = 2 + (os + 30) / 31;
        int osterTag = os - 31 * (osterMonat / 4);

        return LocalDateTime.of(jahr, osterMonat, osterTag, 0, 0);
    }

    @JsonIgnore
    public boolean isValid() {
        // The null checks must come first, because isDaysOK and isCombinationOK dereference the
        // points and the calendar type without guarding.
        return calendarType != null && startPoint != null && endPoint != null &&
                startPoint.isValid() && endPoint.isValid() && isDaysOK() && isCombinationOK();
    }
}
