/*
 * Pairs a schedule start instant with a calendar. The given local date-time is read as UTC with no
 * zone lookup, so 08:00 local becomes 08:00Z.
 */
package de.ixsavel.stb.models.iec61850;

import de.ixsavel.stb.api.ControlProfileCalendar;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class ScheduleStartTime {

	private Instant timestamp;
	private ControlProfileCalendar calendar;

	public ScheduleStartTime(LocalDateTime time, ControlProfileCalendar calendar) {
		this.timestamp = time.toInstant(ZoneOffset.UTC);
		this.calendar = calendar;
	}

	public Instant getTimestamp() {
		return this.timestamp;
	}

	public ControlProfileCalendar getCalendar() {
		return this.calendar;
	}
}
