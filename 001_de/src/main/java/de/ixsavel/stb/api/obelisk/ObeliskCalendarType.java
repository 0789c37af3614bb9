/*
 * Enumerates five calendar kinds: always, date, yearly date, Easter, weekday.
 */
package de.ixsavel.stb.api.obelisk;

public enum ObeliskCalendarType {
	ALWAYS,
	DATE,
	DATE_YEARLY,
	EASTER,
	WEEK_DAY
}
