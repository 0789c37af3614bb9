/*
 * Lists when an astro pulse fires: both times, morning, or evening.
 */
package de.ixsavel.stb.api.obelisk;

public enum ObeliskAstroPulseMode {
	EVENING_MORNING,
	MORNING,
	EVENING,
}
