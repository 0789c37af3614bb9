/*
 * Describes one switching time within a day: a second-of-day offset, a value, the weekdays it
 * applies to and, depending on the entry type, a pulse length or a fixed end time with end
 * weekdays. times turns the entry into zoned instants on a given date and handles daylight-saving
 * gaps and overlaps. validForAstroFix decides whether a local date-time lies inside a fixed window
 * that may run overnight or across several days. isValid repeats the bean constraints in code, and
 * compareTo orders entries by time, then value.
 */
package de.ixsavel.stb.api.obelisk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.utils.validation.NoNullElements;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Diese Struktur beschreibt einen Schaltzeitpunkt innerhalb eines Tages
 */
@ApiModel(description = "Diese Struktur beschreibt einen Schaltzeitpunkt " +
        "innerhalb eines Tages")
public class ObeliskControlProfileEntry {

    @JsonProperty
    @ApiModelProperty("Der Schalttyp für diesen Eintrag. " +
            "Legt fest, ob es sich um einen Impuls handelt, ob es ein fester Wert ist " +
            "oder ein fixe Schaltzeit im Astrobetrieb ist.")
    @NotNull
    public ObeliskEntryType type;

    @JsonProperty
    @ApiModelProperty("Der Schaltwert für diesen Eintrag. " +
            "Der Wertebereich hängt hier vom zugeordneten Gerät ab.")
    @NotNull
    public int value;

    /**
     * Read only for PULSE entries in times, where it is added in seconds to the start.
     */
    @JsonProperty
    @ApiModelProperty("Die Impulslänge in Sekunden, wenn es sich um einen Impuls handelt.")
    public long pulseDuration;

    /**
     * Must stay in 0..86399, since localTime() throws DateTimeException for anything else.
     */
    @JsonProperty
    @ApiModelProperty("Der Schaltzeitpunkt in Sekunden ab 00:00:00")
    @NotNull
    @Min(0)
    public long time;

    /**
     * With a single weekday, validForAstroFix treats it as the start of a multi-day window; with
     * several, as a window that recurs on each listed day.
     */
    private List<DayOfWeek> weekDays = new ArrayList<>();

    @JsonProperty
    @ApiModelProperty("Endezeit der fixen Schaltzeit in Sekunden am 00:00:00. Verwendet bei `type=FIX`")
    public long fixEndTime;

    /**
     * When weekDays has one element, validForAstroFix reads only the first element here, so this
     * list must then be non-empty.
     */
    @NotNull
    @NoNullElements
    private List<DayOfWeek> fixEndDays = new ArrayList<>();

    @JsonProperty
    @ApiModelProperty("Liste der Wochentage. Diese Liste **muss** immer gefüllt sein")
    @NotEmpty
    @NotNull
    @NoNullElements
    public List<DayOfWeek> getWeekDays() {
        return weekDays;
    }

    @JsonProperty
    @ApiModelProperty("Liste der Ende-Wochentage der Fixen Schaltzeit. Verwendet bei `type=FIX`." +
            " In diesem Fall **muss** die Liste gefüllt sein")
    public List<DayOfWeek> getFixEndDays() {
        return fixEndDays;
    }

    @JsonIgnore
    public LocalTime localTime() {
        return LocalTime.ofSecondOfDay(time);
    }

    @JsonIgnore
    public List<ZonedDateTime> times(ZonedDateTime dateTime) {
        LocalDateTime startOfDay = dateTime.toLocalDate().atStartOfDay();
        ZoneId zoneId = dateTime.getZone();
        LocalDateTime start = startOfDay.plusSeconds(time);
        // Nominal local start; in an autumn overlap the earlier offset, i.e. the first occurrence,
        // is chosen.
        ZonedDateTime startZoned = start.atZone(dateTime.getZone()).withEarlierOffsetAtOverlap();
        if (type == ObeliskEntryType.PULSE) {
            LocalDateTime end = start.plusSeconds(pulseDuration);
            // The end is found by adding the duration on the instant line; if it lands in an
            // overlap, the later offset is taken.
            ZonedDateTime endZoned = startZoned.plusSeconds(pulseDuration).withLaterOffsetAtOverlap();

            // getTransition returns a transition only when the local time falls into a gap or an
            // overlap. A start inside a spring-forward gap is moved to the transition's local time
            // before the change, which resolves to the first valid instant after the gap, while
            // the end keeps its wall-clock time.
            ZoneOffsetTransition startTransition = dateTime.getZone().getRules().getTransition(start);
            if (startTransition != null && startTransition.isGap()) {
                endZoned = end.atZone(dateTime.getZone());
                startZoned = startTransition.getDateTimeBefore().atZone(zoneId);
            }
            ZoneOffsetTransition endTransition = dateTime.getZone().getRules().getTransition(end);
            // If the local end falls in an overlap, the end is recomputed from the start with the
            // earlier offset, replacing the later one chosen above.
            if (endTransition != null && endTransition.isOverlap()) {
                endZoned = startZoned.plusSeconds(pulseDuration).withEarlierOffsetAtOverlap();
            }
            // When both ends fall in the gap, both are set to the same far-future time, so the
            // pulse has no length and lies beyond any real date.
            if ((startTransition != null && startTransition.isGap()) && (endTransition != null && endTransition.isGap())) {
                startZoned = endZoned = LocalDateTime.MAX.atZone(zoneId);
            }
            return Arrays.asList(startZoned, endZoned);
        } else {
            ZoneOffsetTransition startTransition = dateTime.getZone().getRules().getTransition(start);
            // A standard or fixed start in a gap moves to the end of the gap. Example: 02:30 on a
            // night that jumps from 02:00 to 03:00 becomes 03:00.
            if (startTransition != null && startTransition.isGap()) {
                startZoned = startTransition.getDateTimeBefore().atZone(zoneId);
            }
            return Collections.singletonList(startZoned);
        }
    }

    @Override
    public String toString() {
        return "ObeliskControlProfileEntry{" +
                "type=" + type +
                ", value=" + value +
                ", time=" + time + " (" + localTime() + ")" +
                ", weekDays=" + weekDays +
                '}';
    }

    @JsonIgnore
    public boolean isValid() {
        // Mirrors the annotations: a non-empty weekDays list, no null days in either list, and a
        // time that LocalTime.ofSecondOfDay accepts.
        return type != null && weekDays != null && !weekDays.isEmpty() && fixEndDays != null &&
                weekDays.stream().allMatch(Objects::nonNull) && fixEndDays.stream().allMatch(Objects::nonNull) &&
                time >= 0 && time < 86400;
    }

    public int compareTo(ObeliskControlProfileEntry other) {
        // Earlier times sort first; equal times fall back to value, so only entries with equal
        // time and equal value compare as 0.
        int cmp = Long.compare(this.time, other.time);
        if (cmp == 0) {
            cmp = Integer.compare(this.value, other.value);
        }
        return cmp;
    }

    /**
     * Half-open interval: the start is included, the end is not.
     */
    private static boolean dateTimeInInterval(LocalDateTime dt, LocalDateTime start, LocalDateTime end) {
        return start.compareTo(dt) <= 0 && end.isAfter(dt);
    }

    public boolean validForAstroFix(LocalDateTime dt) {
        boolean valid = false;
        if (this.getWeekDays().size() == 1) {
            // With one weekday, the window starts on the latest such weekday on or before dt and
            // ends on the first end weekday on or after that start date. Example: FRIDAY 18:00 to
            // MONDAY 06:00, checked at Saturday 10:00, gives the window Friday 18:00 to Monday
            // 06:00, so the entry is valid.
            LocalDateTime start = dt.with(TemporalAdjusters.previousOrSame(this.getWeekDays().get(0))).toLocalDate().atTime(this.localTime());
            LocalDateTime end = start.toLocalDate().with(TemporalAdjusters.nextOrSame(this.getFixEndDays().get(0)))
                    .atTime(LocalTime.ofSecondOfDay(this.fixEndTime));

            if (start.isBefore(end)) {
                valid = dateTimeInInterval(dt, start, end);
            } else {
                // If the end is not after the start, e.g. the same weekday with an earlier end
                // time, validity is everything outside end..start.
                valid = !dateTimeInInterval(dt, end, start);
            }
        } else {
            LocalDateTime start = dt.toLocalDate().atTime(this.localTime());
            LocalDateTime end = start.toLocalDate().atTime(LocalTime.ofSecondOfDay(this.fixEndTime));

            // With several weekdays, each calendar day is checked separately: start weekdays gate
            // the part from the start time, end weekdays the part up to the end time.
            boolean dayValidForStart = this.getWeekDays().contains(dt.getDayOfWeek());
            boolean dayValidForEnd = this.getFixEndDays().contains(dt.getDayOfWeek());
            if (start.isBefore(end)) {
                valid = dayValidForStart && dateTimeInInterval(dt, start, end) ;
            } else {
                // An overnight window such as 22:00 to 06:00 is split at midnight: dt is valid
                // before 06:00 on an end day, or from 22:00 on a start day.
                valid =  dayValidForEnd && dateTimeInInterval(dt, dt.toLocalDate().atStartOfDay(), end) ||
                        dayValidForStart && dateTimeInInterval(dt, start, dt.toLocalDate().atStartOfDay().plusDays(1));
            }
        }
        return valid;
    }
}
