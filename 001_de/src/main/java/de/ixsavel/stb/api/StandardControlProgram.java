/*
 * Describes which control profiles belong to a logical device. Only the name, the profile names
 * and the offline profile name go to JSON. The direct and emergency profiles are excluded, so an
 * instance read from JSON has them null until fillTransientValues copies them from another
 * instance.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.utils.validation.NoNullElements;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotEmpty;

@ApiModel(description = "Diese Struktur beschreibt ein Shaltprofil")
public class StandardControlProgram {

    @NotEmpty
    @NotNull
    @Pattern(regexp = "^(?!\\.)[\\p{Alnum}.\\-_]+$", flags = {Pattern.Flag.UNICODE_CASE})
    @JsonProperty
    @ApiModelProperty(value = "Der Name für das logische Gerät, das durch dieses Profil beschrieben wird. Eindeutig innerhalb der STB", example = "Nachtspeicherofen")
    public String deviceName;


    @JsonIgnore
    public ControlProfile directProfile;

    @JsonIgnore
    public ControlProfile emergencyProfile;

    /**
     * A set, so a name added twice is stored once; the getter returns this live set, and callers
     * fill it through that.
     */
    private Set<String> profileNames = new HashSet<>();

    @JsonProperty
    @ApiModelProperty("Der Name des Schaltprofils, das verwendet werden soll, wenn keine aktive Verbindung über das SMGW vorhanden ist.")
    public String offlineProfile;

    public StandardControlProgram() {
    }

    public StandardControlProgram(final String name) {
        this.deviceName = name;
    }

    @JsonIgnore
    public boolean hasEmergencyProfile() {
        // True only when a profile is present and marked active; a profile that is present but
        // inactive counts as absent, and hasDirectProfile follows the same rule.
        return emergencyProfile != null && emergencyProfile.active;
    }

    @JsonIgnore
    public boolean hasDirectProfile() {
        return directProfile != null && directProfile.active;
    }

    @JsonIgnore
    public boolean hasOfflineProfile() {
        // A null name and an empty name both mean there is no offline profile.
        return offlineProfile != null && !offlineProfile.isEmpty();
    }

    @JsonProperty
    @ApiModelProperty("Liste mit den Namen der Schaltprofile, die zu diesem logischen Gerät gehören. Diese Liste **kann** leer sein")
    @NoNullElements
    public Set<String> getProfileNames() {
        return profileNames;
    }

    @Override
    public String toString() {
        return "StandardControlProgram{" +
                "deviceName='" + deviceName + '\'' +
                ", directProfile=" + directProfile +
                ", emergencyProfile=" + emergencyProfile +
                ", profileNames=" + profileNames +
                '}';
    }

    public void fillTransientValues(final StandardControlProgram standardControlProgram) {
        // Copies references only, so both instances then share the same profile objects; every
        // other field is left as it was.
        this.emergencyProfile = standardControlProgram.emergencyProfile;
        this.directProfile = standardControlProgram.directProfile;

    }
}
