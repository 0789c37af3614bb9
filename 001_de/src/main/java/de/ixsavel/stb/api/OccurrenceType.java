/*
 * Names five occurrence kinds: time, weekday, week of year, day of month and day of year.
 */
package de.ixsavel.stb.api;

public enum OccurrenceType {
    TIME, WEEK_DAY, WEEK_OF_YEAR, DAY_OF_MONTH, DAY_OF_YEAR

}
