/*
 * Enumerates the three astro switching modes an astro configuration selects.
 */
package de.ixsavel.stb.api.obelisk;

public enum ObeliskAstroMode {
	EVENING_ON_MORNING_OFF,
	EVENING_OFF_MORNING_ON,
	PULSE
}
