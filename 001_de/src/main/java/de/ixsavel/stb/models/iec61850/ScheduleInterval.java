/*
 * Units a schedule interval can be counted in, from milliseconds to years, or external.
 */
package de.ixsavel.stb.models.iec61850;

public enum ScheduleInterval {
	MS, PER_CYCLE, CYCLE, DAY, WEEK, MONTH, YEAR, EXTERNAL
}
