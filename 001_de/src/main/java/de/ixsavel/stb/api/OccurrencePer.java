/*
 * Declares the recurrence periods, from a single occurrence up to yearly.
 */
package de.ixsavel.stb.api;

public enum OccurrencePer {
    ONCE, DAY, WEEK, MONTH, YEAR
}
