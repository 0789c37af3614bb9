/*
 * Models a named, prioritised switching profile whose calendars decide when it applies and whose
 * entries give output values over the week. matches tests the active flag and the calendars; value
 * and nextCheck give the current value and next re-evaluation time from STANDARD and PULSE
 * entries. valueForAstro and nextCheckAstro do the same from FIX entries. Entries are sorted and
 * grouped by type into a cache on first use. Nothing resets that cache, so changes made to the
 * entries list after that first use are not seen by value, valueForAstro or isAstro.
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
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

@ApiModel(description = "Diese Struktur beschreibt ein Schaltprofil")
public class ObeliskControlProfile {
	/**
	 * Must not start with a dot and may hold only letters, digits, dots, hyphens and underscores;
	 * namePattern repeats this regex for isValid.
	 */
	@JsonProperty
	@ApiModelProperty(value = "Der Name für das Schaltprofil. Eindeutig innerhalb der STB", example = "Werktag")
	@NotNull
	@javax.validation.constraints.Pattern(regexp = "^(?!\\.)[\\p{Alnum}.\\-_]+$", flags = javax.validation.constraints.Pattern.Flag.UNICODE_CASE)
	@NotBlank
	public String name;
	@JsonProperty
	@ApiModelProperty(value = "Die Priorität des Schaltprofils", example = "500")
	@NotNull
	public int priority;
	@JsonProperty
	@ApiModelProperty(value = "Ist das Schaltprofil aktiv ist oder nicht")
	@NotNull
	public boolean active;
	/**
	 * Must hold at least one non-null calendar; with an empty list matches always returns false.
	 */
	@Valid
	@NoNullElements
	@NotEmpty
	@NotNull
	private List<ObeliskControlProfileCalendar> calendars = new ArrayList<>();
	@Valid
	@NoNullElements
	@NotNull
	private List<ObeliskControlProfileEntry> entries = new ArrayList<>();
	private final static Pattern namePattern = Pattern.compile("^(?!\\.)[\\p{Alnum}.\\-_]+$", Pattern.UNICODE_CASE);
	/**
	 * Lazily filled by getGroupedEntries and excluded from JSON; null means not built yet.
	 */
	@JsonIgnore
	private Map<ObeliskEntryType, List<ObeliskControlProfileEntry>> groupedEntries;

	@ApiModelProperty(value = "Die Liste dieser Einträge definiert wann dieses Profil gültig ist. Diese Liste **muss** immer gefüllt sein")
	@JsonProperty
	public List<ObeliskControlProfileCalendar> getCalendars() {
		return calendars;
	}

	@JsonProperty
	@ApiModelProperty(value = "Liste mit den einzelnen Schaltvorgängen. Diese Liste **kann** leer sein.")
	public List<ObeliskControlProfileEntry> getEntries() {
		return entries;
	}


	/**
	 * Gibt den Maximalen Wert von allen Datenpunkten des Schaltprofils zurück
	 * @return den maximalen Wert oder 0 im Missing-Fall
	 */
	public int maxValue() {
		// Takes the largest entry value over all entry types; with no entries the empty Optional
		// yields 0.
		Optional<Integer> maxValue = entries.stream().map(controlProfileEntry -> controlProfileEntry.value).max(Integer::compareTo);
		return maxValue.orElse(0);
	}

	public boolean matches(LocalDateTime dateTime) {
		// Null calendars are skipped, and a single matching calendar is enough for the profile to
		// apply.
		return active && !calendars.isEmpty() && calendars.stream()
				.filter(Objects::nonNull)
				.anyMatch(obeliskControlProfileCalendar -> obeliskControlProfileCalendar.matches(dateTime));
	}

	/**
	 * Berechnet den Wert für reguläre Einträge innerhalb der Tabelle. Wird automatisch für normale Profile verwendet
	 *
	 * @param zonedDateTime
	 * @return Wert oder 0
	 */
	public int value(ZonedDateTime zonedDateTime) {
		Optional<Integer> value = Optional.empty();
		// Pulse entries take precedence: if the instant lies inside a pulse window, that value is
		// used and the standard lookup is skipped.
		if (getGroupedEntries().containsKey(ObeliskEntryType.PULSE)) {
			value = valueForPulse(zonedDateTime);
		}
		LocalDateTime dateTime = zonedDateTime.toLocalDateTime();
		if (!value.isPresent() && getGroupedEntries().containsKey(ObeliskEntryType.STANDARD)) {
			List<ObeliskControlProfileEntry> stdEntries = getGroupedEntries().get(ObeliskEntryType.STANDARD);
			// The backward search stops once the date reaches seven days before the requested
			// time.
			LocalDateTime endDate = dateTime.minusDays(DayOfWeek.values().length);
			int i = 0;

			// Each pass picks the latest standard entry on that weekday at or before the time of
			// day. Example: Wednesday 06:00 with only a Monday 20:00 entry misses Wednesday, jumps
			// to Tuesday 23:59:59.999999, misses, steps to Monday 23:59:59.999999 and takes the
			// 20:00 value.
			while (endDate.isBefore(dateTime)) {
				final LocalTime localTime = dateTime.toLocalTime();
				final DayOfWeek dayOfWeek = dateTime.getDayOfWeek();
				Optional<ObeliskControlProfileEntry> matchedEntry = stdEntries.stream()
						.filter(entry -> entry.getWeekDays().contains(dayOfWeek)
								&&
								entry.localTime().compareTo(localTime) <= 0)
						.max(Comparator.comparing(ObeliskControlProfileEntry::localTime));
				if (matchedEntry.isPresent()) {
					value = Optional.of(matchedEntry.get().value);
					break;
				}
				if(i > 0){
					dateTime = dateTime.minusDays(1);

				} else {
					// After the first miss, move to one microsecond before today's midnight, so
					// that on earlier days every entry of the day qualifies.
					dateTime = dateTime.toLocalDate().atStartOfDay().minusNanos(1000);
					//Falls kein Eintrag für diesen Tag zuvor, muss um einen Tag zurückgesprungen werden, aber schon "heute"
				}
				i++;
			}
		}
		// No pulse hit and no standard entry found within the search window gives 0.
		return value.orElse(0);
	}


	/**
	 * Only called when PULSE entries exist, since get returns null for a missing type. entry.times
	 * must return a sortable list with at least two times; the earliest is the start and the
	 * second the end. The window is half-open, so the end instant itself is outside. The first
	 * matching entry in sorted order wins.
	 */
	private Optional<Integer> valueForPulse(ZonedDateTime zonedDateTime) {
		for (ObeliskControlProfileEntry entry : getGroupedEntries().get(ObeliskEntryType.PULSE)) {
			if (entry.getWeekDays().contains(zonedDateTime.getDayOfWeek())) {
				final List<ZonedDateTime> times = entry.times(zonedDateTime);
				times.sort(ZonedDateTime::compareTo);
				final ZonedDateTime pulseStart = times.get(0);
				final ZonedDateTime pulseEnd = times.get(1);
				if ((zonedDateTime.equals(pulseStart) || zonedDateTime.isAfter(pulseStart)) && zonedDateTime.isBefore(pulseEnd)) {
					return Optional.of(entry.value);
				}
			}
		}
		return Optional.empty();
	}

	public ZonedDateTime nextCheck(ZonedDateTime zonedDateTime) {
		LocalDateTime dateTime = zonedDateTime.toLocalDateTime();
		// With no later calendar change, LocalDateTime.MAX is used so the entry time is chosen.
		ZonedDateTime fromCalendars = nextCheckFromCalendars(dateTime).orElse(LocalDateTime.MAX).atZone(zonedDateTime.getZone());
		ZonedDateTime fromEntries = nextCheckFromEntries(zonedDateTime);

		return fromCalendars.isBefore(fromEntries) ? fromCalendars : fromEntries;
	}


	/**
	 * Each calendar's next check time must be non-null and strictly later than dateTime to count;
	 * the earliest of those is returned, empty when none qualify.
	 */
	private Optional<LocalDateTime> nextCheckFromCalendars(LocalDateTime dateTime) {
		return calendars.stream()
				.map(obeliskControlProfileCalendar -> obeliskControlProfileCalendar.matchesWithCheck(dateTime))
				.filter(obeliskMatchResult -> obeliskMatchResult.getNextCheckTime().isAfter(dateTime))
				.min(Comparator.comparing(ObeliskMatchResult::getNextCheckTime))
				.flatMap(obeliskMatchResult -> Optional.ofNullable(obeliskMatchResult.getNextCheckTime()));
	}

	/**
	 * Liest den frühesten Zeitpunkt, bei dem diese Funktion erneut aufgerufen werden muss. Für normale Profile.
	 */
	private ZonedDateTime nextCheckFromEntries(ZonedDateTime zonedDateTime) {
		// FIX entries are ignored, and only entries valid on today's weekday are considered.
		// Example: at Monday 10:00 with Monday times 08:00 and 18:00 the result is 18:00; at 19:00
		// it falls back to Tuesday 00:00 in the same zone.
		DayOfWeek dayOfWeek = zonedDateTime.getDayOfWeek();
		ZonedDateTime nextStartOfDay = zonedDateTime.toLocalDate().plusDays(1).atStartOfDay().atZone(zonedDateTime.getZone());
		return entries.stream()
				.filter(entry -> entry.type != ObeliskEntryType.FIX)
				.filter(entry -> entry.getWeekDays().contains(dayOfWeek))
				.map(entry -> entry.times(zonedDateTime))
				.flatMap(Collection::stream)
				.filter(entry -> entry.compareTo(zonedDateTime) > 0)
				.min(ZonedDateTime::compareTo) //earliest time
				.orElse(nextStartOfDay);
	}

	private Optional<LocalDateTime> nextCheckFromEntriesForPulse(ZonedDateTime zonedDateTime) {
		for (ObeliskControlProfileEntry entry : getGroupedEntries().get(ObeliskEntryType.PULSE)) {
			if (entry.getWeekDays().contains(zonedDateTime.getDayOfWeek())) {
				LocalDateTime dateTime = zonedDateTime.toLocalDateTime();
				//check for DST, if yes and if we are in the second run, just skip
				ZoneOffsetTransition transition = zonedDateTime.getZone().getRules().getTransition(dateTime);
				if (transition != null && zonedDateTime.getOffset().equals(transition.getOffsetAfter())) {
					return Optional.empty();
				}

				ZonedDateTime zonedStart = zonedDateTime.toLocalDate().atStartOfDay()
						.plusSeconds(entry.time)
						.atZone(zonedDateTime.getZone())
						.withEarlierOffsetAtOverlap();
				final ZonedDateTime utcStart = zonedStart.withZoneSameInstant(ZoneId.of("UTC"));
				final ZonedDateTime utcEnd = utcStart.plusSeconds(entry.pulseDuration);
				final ZonedDateTime utcDT = zonedDateTime.withZoneSameInstant(ZoneId.of("UTC"));

				if ((utcDT.equals(utcStart) || utcDT.isAfter(utcStart)) && utcDT.isBefore(utcEnd)) {
					final LocalTime start = LocalTime.ofSecondOfDay(entry.time);
					final LocalTime end = start.plusSeconds(entry.pulseDuration);
					return Optional.of(dateTime.toLocalDate().atTime(end));
				}
			}
		}
		return Optional.empty();
	}


	/**
	 * Pairs a FIX entry with the concrete start and end date-times computed for it by
	 * getFixAstroHelper.
	 */
	public static class FixAstroHelper {
		/**
		 * Der ursprüngliche Eintrag, auf dem die Daten basieren
		 */
		private ObeliskControlProfileEntry entry;
		/**
		 * Startzeitpunkt i.d. Tabelle
		 */
		private LocalDateTime start;
		/**
		 * Endzeitpunkt i.d. Tabelle
		 */
		private LocalDateTime end;

		public FixAstroHelper(ObeliskControlProfileEntry entry, LocalDateTime start, LocalDateTime end) {
			this.entry = entry;
			this.start = start;
			this.end = end;
		}

		@Override
		public String toString() {
			return "FixAstroHelper{" +
					"entry=" + entry +
					", start=" + start +
					", end=" + end +
					'}';
		}

		public ObeliskControlProfileEntry getEntry() {
			return entry;
		}

		public LocalDateTime getStart() {
			return start;
		}

		public LocalDateTime getEnd() {
			return end;
		}

	}

	/**
	 * For a one-weekday entry, start is that weekday on or before dt at the entry's time, and end
	 * is the first fix end day on or after it. Example: Friday 21:00 ending Sunday 08:00,
	 * evaluated Sunday 05:00, gives Friday 21:00 to Sunday 08:00. Otherwise both lie on dt's date.
	 * fixEndTime must be within 0 to 86399 seconds, or LocalTime.ofSecondOfDay throws.
	 */
	private static FixAstroHelper getFixAstroHelper(LocalDateTime dt, ObeliskControlProfileEntry entry) {
		final LocalDateTime start;
		final LocalDateTime end;
		if (entry.getWeekDays().size() == 1) {
			start = dt.with(TemporalAdjusters.previousOrSame(entry.getWeekDays().get(0))).toLocalDate()
					.atTime(entry.localTime());
			end = start.toLocalDate()
					.with(TemporalAdjusters.nextOrSame(entry.getFixEndDays().get(0)))
					.atTime(LocalTime.ofSecondOfDay(entry.fixEndTime));
		} else {
			start = dt.toLocalDate().atTime(entry.localTime());
			end = start.toLocalDate().atTime(LocalTime.ofSecondOfDay(entry.fixEndTime));
		}
		return new FixAstroHelper(entry, start, end);
	}

	//Im Fix Astro-Fall muss man schauen, ob man einen Eintrag vom jetzigen Tag oder von 6 Tage früher ist.
	//Ebenfalls muss man bei über Nachtwechsel schauen, ob man z.B. 8:00 Sonntag oder 21:00 Freitag ist
	public Optional<Integer> valueForAstro(LocalDateTime dateTime) {
		if (getGroupedEntries().containsKey(ObeliskEntryType.FIX)) {
			final List<ObeliskControlProfileEntry> fixEntries = getGroupedEntries().get(ObeliskEntryType.FIX);
			return fixEntries.stream()
					.filter(e -> e.validForAstroFix(dateTime))
					.map(e -> e.value)
					.min(Integer::compareTo);
		}
		return Optional.empty();
	}

	/**
	 * Takes the earlier of the calendar and FIX candidates, then caps it at the next local
	 * midnight. Example: at Monday 22:00 a Tuesday 08:00 candidate, or no candidate at all (MAX),
	 * yields Tuesday 00:00.
	 */
	public LocalDateTime nextCheckAstro(LocalDateTime dateTime) {
		LocalDateTime fromCalendars = nextCheckFromCalendars(dateTime).orElse(LocalDateTime.MAX);
		LocalDateTime fromEntries = nextCheckFromEntriesAstro(dateTime).orElse(LocalDateTime.MAX);
		LocalDateTime result = fromCalendars.isBefore(fromEntries) ? fromCalendars : fromEntries;
		return result.toLocalDate().isAfter(dateTime.toLocalDate()) ? dateTime.toLocalDate().plusDays(1).atStartOfDay() : result;
	}

	/**
	 * Both the start and the end of each FIX window are candidates; only those strictly after
	 * dateTime count, and the earliest is returned.
	 */
	private Optional<LocalDateTime> nextCheckFromEntriesAstro(LocalDateTime dateTime) {
		if (getGroupedEntries().containsKey(ObeliskEntryType.FIX)) {
			final List<ObeliskControlProfileEntry> fixEntries = getGroupedEntries().get(ObeliskEntryType.FIX);

			return fixEntries.stream()
					.map(entry -> getFixAstroHelper(dateTime, entry))
					.map(fixAstroHelper -> Arrays.asList(fixAstroHelper.getStart(), fixAstroHelper.getEnd()))
					.flatMap(Collection::stream)
					.filter(candidate -> candidate.isAfter(dateTime))
					.min(LocalDateTime::compareTo);
		}
		return Optional.empty();
	}

	private Map<ObeliskEntryType, List<ObeliskControlProfileEntry>> getGroupedEntries() {
		if (groupedEntries == null) {
			// Entries are sorted by their natural order before grouping. A type key exists only
			// when that type has entries, hence the containsKey checks before get.
			groupedEntries = this.entries.stream()
					.sorted(ObeliskControlProfileEntry::compareTo)
					.collect(Collectors.groupingBy(o -> o.type));
		}
		return groupedEntries;
	}

	@Override
	public String toString() {
		return "ObeliskControlProfile{" +
				"name='" + name + '\'' +
				", priority=" + priority +
				", active=" + active +
				'}';
	}

	@JsonIgnore
	public boolean isValid() {
		// Repeats the field constraints by hand without a validator, including the name regex,
		// non-empty calendars and no null elements. It also checks each calendar's and entry's own
		// isValid.
		return name != null && namePattern.matcher(name).matches() &&
				calendars != null && entries != null &&
				!calendars.isEmpty() &&
				calendars.stream().allMatch(Objects::nonNull) && entries.stream().allMatch(Objects::nonNull) &&
				calendars.stream().allMatch(ObeliskControlProfileCalendar::isValid) &&
				entries.stream().allMatch(e -> e.isValid());
	}

	@JsonIgnore
	public boolean isAstro(){
		// True when there are no STANDARD and no PULSE entries, so a profile with no entries at
		// all also counts as astro.
		return !getGroupedEntries().containsKey(ObeliskEntryType.STANDARD)  && !getGroupedEntries().containsKey(ObeliskEntryType.PULSE);
	}
}
