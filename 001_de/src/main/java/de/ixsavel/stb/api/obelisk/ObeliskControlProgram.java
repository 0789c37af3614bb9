/*
 * Describes the switching program of one logical device: its name, whether it runs on clock time
 * or astronomical time, the astro settings the latter needs, and the names of its profiles. The
 * direct and emergency profiles are kept out of JSON, so fillTransientValues copies them over from
 * another instance. hasDirectProfile and hasEmergencyProfile report those profiles only when they
 * are present and active.
 */
package de.ixsavel.stb.api.obelisk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashSet;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Diese Struktur beschreibt ein Schaltprogramm
 */
@ApiModel(description = "Diese Struktur beschreibt ein Schaltprogramm")
public class ObeliskControlProgram {

    @JsonProperty
    @ApiModelProperty(value="Der Name für das logische Gerät, das durch dieses Programm beschrieben wird. " +
            "Eindeutig innerhalb der STB", example = "Kanal1")
    @NotEmpty
    @NotNull
    @Pattern(regexp = "^(?!\\.)[\\p{Alnum}.\\-_]+$", flags = {Pattern.Flag.UNICODE_CASE})
    public String deviceName;

    @JsonProperty
    @ApiModelProperty(value = "Die Programmfunktion für das das logische Gerät", example = "TIME")
    @NotNull
    public ObeliskProgramFunction programFunction = ObeliskProgramFunction.TIME;

    @JsonProperty
    @ApiModelProperty("Wenn die Programmfunktion auf `ASTRO` gesetzt ist, " +
            "dann **muss** die Konfiguration auch gesetzt sein")
    @Valid
    public ObeliskAstroConfig astroConfig;

    @JsonIgnore
    public ObeliskControlProfile directProfile;

    @JsonIgnore
    public ObeliskControlProfile emergencyProfile;

    /**
     * A set, so duplicate profile names collapse; the getter returns this set itself, and changes
     * through it change the program.
     */
    private Set<String> profileNames = new HashSet<>();

    public ObeliskControlProgram() {
    }

    public ObeliskControlProgram(String name) {
        this.deviceName = name;
    }

    @JsonIgnore
    public boolean hasEmergencyProfile() {
        return emergencyProfile != null && emergencyProfile.active;
    }

    @JsonIgnore
    public boolean hasDirectProfile() {
        return directProfile != null && directProfile.active;
    }

    @ValidationMethod(message = "{astro.empty}")
    @JsonIgnore
    public boolean isAstroOk() {
        // Only ASTRO requires a configuration; TIME passes even when one is set.
        return programFunction == ObeliskProgramFunction.TIME || astroConfig != null;
    }

    /**
     * Diese Methode liefert eine Liste der SchaltProfile-Namen
     */
    @JsonProperty
    @ApiModelProperty(value = "Liste mit den Namen der Schaltprofile, die zu diesem logischen Gerät gehören. " +
            "Diese Liste **kann** leer sein")
    @NotNull
    public Set<String> getProfileNames() {
        return profileNames;
    }


    @Override
    public String toString() {
        return "ObeliskControlProgram{" +
                "deviceName='" + deviceName + '\'' +
                '}';
    }

    /**
     * Copies only the two JSON-ignored profiles, by reference, and leaves the name, function and
     * profile names untouched.
     */
    public void fillTransientValues(ObeliskControlProgram obeliskControlProgram) {
        emergencyProfile = obeliskControlProgram.emergencyProfile;
        directProfile = obeliskControlProgram.directProfile;
    }
}
