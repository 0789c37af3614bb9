/*
 * Holds a time zone name and whole-degree coordinates that Jackson binds from JSON, with
 * validation ranges on the coordinates. isZoneIdOk checks the name by parsing it, and getTimeZone
 * turns it into a ZoneId; neither appears in the JSON.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.DateTimeException;
import java.time.ZoneId;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

/**
 * Konfigurationsobjekt für die wichtigsten Astromodus- und Zeitzoneneinstellungen
 *
 */

@ApiModel()
public class TimezoneConfiguration {
    @ApiModelProperty(value = "Der Name der Zeitzone", example = "Europe/Berlin")
    @JsonProperty
    @NotNull
    public String zoneId;

    /**
     * The coordinates are whole degrees because the fields are ints. The ranges are only enforced
     * when the object is validated, not when it is built.
     */
    @ApiModelProperty(value = "Der Längengrad. Wird verwendet, wenn ein Programm im Astromodus betrieben wird", example = "50", readOnly = false)
    @JsonProperty
    @Range(min = -180, max = 180)
    public int longitude;

    @ApiModelProperty(value = "Der Breitengrad.  Wird verwendet, wenn ein Programm im Astromodus betrieben wird", example = "9", readOnly = false)
    @JsonProperty
    @Range(min = -90, max = 90)
    public int latitude;

    /**
     * Leaves zoneId null, so isZoneIdOk reports false until a name is set.
     */
    public TimezoneConfiguration() {
    }

    public TimezoneConfiguration(String zoneId, int longitude, int latitude) {
        this.zoneId = zoneId;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Returns false for null or any name ZoneId.of rejects: "Europe/Berlin" passes, but "Berlin"
     * fails.
     */
    @JsonIgnore
    @ValidationMethod(message = "{timezoneConfiguration.zoneid.ok}")
    public boolean isZoneIdOk() {
        if (zoneId == null)
            return false;
        try {
            ZoneId.of(zoneId);
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }

    //////////////////////////////////////
    // Zusätzliche Hilfsfunktionen
    //////////////////////////////////////

    @JsonIgnore
    public ZoneId getTimeZone() {
        // Throws on a null or unknown name, so call this only after isZoneIdOk has returned true.
        return ZoneId.of(zoneId);
    }
}
