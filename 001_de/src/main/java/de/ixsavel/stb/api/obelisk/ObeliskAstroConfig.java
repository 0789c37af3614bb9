/*
 * Holds the astro program settings that are exchanged as JSON and documented for Swagger: a
 * required switching mode, an optional pulse mode, a pulse length in seconds, and morning and
 * evening offsets in minutes. Bean validation checks the @NotNull mode. It also calls the
 * annotated method for the cross-field rule between mode and pulse mode. That method is kept out
 * of JSON by @JsonIgnore.
 */
package de.ixsavel.stb.api.obelisk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Diese Struktur beschreibt die Konfiguration für das Astroprogramm")
public class ObeliskAstroConfig {
	@ApiModelProperty(value = "**EVENING_ON_MORNING_OFF**: EIN bei Sonnenuntergang + AUS bei Sonnenaufgang, \n"
			+ "**EVENING_OFF_MORNING_ON**:: AUS bei Sonnenuntergang + EIN bei Sonnenaufgang, \n"
			+ "**PULSE**: Astroimpuls",
			example = "EVENING_ON_MORNING_OFF")
	@JsonProperty
	@NotNull
	private ObeliskAstroMode astroMode;
	/**
	 * May stay null unless astroMode is PULSE; isAstroPulseModeOk enforces that pairing.
	 */
	@ApiModelProperty(value = "Bestimmt, wann der Impuls auftreten soll",
			example = "EVENING")
	@JsonProperty
	private ObeliskAstroPulseMode astroPulseMode;
	@ApiModelProperty(value = "Die Impulslänge in Sekunden")
	@JsonProperty
	private int pulseDuration;
	@ApiModelProperty(value = "Offset in Minuten beim Sonnenaufgang", example = "15",
			readOnly = false)
	@JsonProperty
	private int offsetMorning;
	@ApiModelProperty(value = "Offset in Minuten beim Sonnenuntergang", example = "15",
			readOnly = false)
	@JsonProperty
	private int offsetEvening;

	@ValidationMethod(message = "{astroconfig.astropuls.null}")
	@JsonIgnore
	public boolean isAstroPulseModeOk() {
		// Passes for every non-PULSE mode whatever astroPulseMode holds; for example, mode PULSE
		// with a null pulse mode fails and reports the astroconfig.astropuls.null message.
		return astroMode != ObeliskAstroMode.PULSE || astroPulseMode != null;
	}

	/**
	 * Offset in Minuten
	 */
	public int getOffsetMorning() {
		return offsetMorning;
	}

	public void setOffsetMorning(int offsetMorning) {
		this.offsetMorning = offsetMorning;
	}

	/**
	 * Offset in Minuten
	 */
	public int getOffsetEvening() {
		return offsetEvening;
	}

	public void setOffsetEvening(int offsetEvening) {
		this.offsetEvening = offsetEvening;
	}

	public ObeliskAstroMode getAstroMode() {
		return astroMode;
	}

	public void setAstroMode(ObeliskAstroMode astroMode) {
		this.astroMode = astroMode;
	}

	public ObeliskAstroPulseMode getAstroPulseMode() {
		return astroPulseMode;
	}

	public void setAstroPulseMode(ObeliskAstroPulseMode astroPulseMode) {
		this.astroPulseMode = astroPulseMode;
	}

	/**
	 * Zeit in Sekunden.
	 */
	public int getPulseDuration() {
		return pulseDuration;
	}

	/**
	 * Zeit in Sekunden.
	 */
	public void setPulseDuration(int pulseDuration) {
		this.pulseDuration = pulseDuration;
	}
}
