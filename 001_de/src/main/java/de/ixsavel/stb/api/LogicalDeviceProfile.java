/*
 * Describes one logical device as configured through the API and checks it with field constraints
 * plus boolean methods, each returning true when one rule holds. Most checks depend on deviceType.
 * STEP and COMBINATION need exactly four relay names, and only COMBINATION may carry combinations.
 * The allowed startUpValue range also follows the type. Because the checks read several fields
 * together, their results are meaningful only once all fields are filled.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.utils.validation.NoNullElements;
import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.ws.rs.DefaultValue;

import org.hibernate.validator.constraints.NotEmpty;

@ApiModel(description = "Diese Struktur beschreibt ein logisches Gerät")
public class LogicalDeviceProfile {
    private static final int MAX_VALUE_ON_OFF = 2;
    private static final int MAX_VALUE_STEP = 4;
    private static final int MAX_DEVICES = 4;


    @NotNull
    @JsonProperty
    @ApiModelProperty(value = "Der Type des Gerätes ", example = "ON_OFF")
    public LogicalDeviceType deviceType = LogicalDeviceType.ON_OFF;

    /**
     * At most four relay names, none of them null, and at least one.
     */
    @Size(max = MAX_DEVICES)
    @NoNullElements
    @NotNull
    @NotEmpty
    private List<String> devices = new ArrayList<>();

    /**
     * Up to five entries (MAX_VALUE_STEP + 1), none of them null.
     */
    @Size(max = MAX_VALUE_STEP + 1)
    @NoNullElements
    @NotNull
    private List<List<Boolean>> combinations = new ArrayList<>();

    /**
     * Letters, digits, ".", "-" and "_"; the name must not start with a dot.
     */
    @NotEmpty
    @NotNull
    @Pattern(regexp = "^(?!\\.)[\\p{Alnum}.\\-_]+$", flags = {Pattern.Flag.UNICODE_CASE})
    @JsonProperty
    @ApiModelProperty(value = "Der Name für das logische Gerät, das durch dieses Profil beschrieben wird. Eindeutig innerhalb der STB", example = "Nachtspeicherofen")
    public String deviceName;

    /**
     * Only the lower bound is set here; the upper bound depends on the type and is checked in
     * isStartupOk.
     */
    @JsonProperty
    @ApiModelProperty("Default Wert für den Neustart")
    @DefaultValue("0")
    @Min(0)
    public int startUpValue;

    @JsonProperty
    @ApiModelProperty("Das konfigurierte Service Intervall für dieses Gerät. Dies ist ein optionaler Wert, der nicht weiter ausgewertet wird.")
    public Integer serviceInterval;


    @JsonProperty
    @ApiModelProperty(value = "Liste mit den Relaisnamen, die zu diesem Gerät gehören. Diese Liste **muss** immer gefüllt sein", readOnly = false)
    public List<String> getDevices() {
        return devices;
    }

    @JsonProperty
    @ApiModelProperty(value = "Liste mit den Relaiskombinationen, die zu diesem Gerät gehören. *Darf* nur gefüllt sein, wenn der Typ _COMBINATION_ ist.", readOnly = false)
    public List<List<Boolean>> getCombinations() {
        return combinations;
    }

    @ValidationMethod(message = "{logicaldeviceprofile.startup.to.high}")
    @JsonIgnore
    public boolean isStartupOk() {

        // The upper bound is exclusive. STEP allows 0 to 3 and ON_OFF allows 0 or 1. COMBINATION
        // allows one index per defined combination, so three combinations allow 0 to 2 and an
        // empty list allows none.
        if (deviceType == LogicalDeviceType.STEP) {
            return startUpValue < MAX_VALUE_STEP;
        } else if (deviceType == LogicalDeviceType.ON_OFF) {
            return startUpValue < MAX_VALUE_ON_OFF;
        } else {
            return startUpValue < combinations.size();

        }
    }

    @ValidationMethod(message = "{logicaldeviceprofile.devices.not.unique}")
    @JsonIgnore
    public boolean isDevicesUnique() {
        // Passes only if no relay name occurs twice; S1,S2,S1 gives 2 distinct names against a
        // size of 3 and fails.
        return devices.stream()
                .distinct()
                .count() == devices.size();
    }

    @ValidationMethod(message = "{logicaldeviceprofile.devices.size.STEP}")
    @JsonIgnore
    public boolean isDevicesMinsizeForSTEPType() {
        // Other types pass; a STEP profile needs exactly four relays, one per step.
        return deviceType == LogicalDeviceType.STEP && devices.size() == MAX_DEVICES || (deviceType != LogicalDeviceType.STEP);
    }

    @ValidationMethod(message = "{logicaldeviceprofile.devices.size.COMBINATION}")
    @JsonIgnore
    public boolean isDevicesMinsizeForCOMBINATIONType() {
        return deviceType != LogicalDeviceType.COMBINATION || devices.size() == MAX_DEVICES;


    }

    @ValidationMethod(message = "{logicaldeviceprofile.combinations.empty}")
    @JsonIgnore
    public boolean isCombinationsNotEmpty() {
        // Non-COMBINATION types pass; a COMBINATION profile needs at least one combination.
        return deviceType != LogicalDeviceType.COMBINATION || combinations.size() > 0;


    }

    @ValidationMethod(message = "{logicaldeviceprofile.combinations.notempty}")
    @JsonIgnore
    public boolean isCombinationsEmpty() {
        // The reverse rule: any type other than COMBINATION must leave combinations empty.
        return deviceType == LogicalDeviceType.COMBINATION || (combinations.size() == 0);


    }

    @ValidationMethod(message = "{logicaldeviceprofile.combinations.not.all.size}")
    @JsonIgnore
    public boolean isCombinationsEach4() {


        // Applied regardless of type: every combination must be a non-null list of exactly four
        // flags, matching the four relays a COMBINATION device requires.
        for (List<Boolean> l : combinations) {
            if (l == null || l.size() != MAX_DEVICES) {

                return false;
            }
        }
        return true;

    }

    @ValidationMethod(message = "{logicaldeviceprofile.combinations.null}")
    @JsonIgnore
    public boolean isCombinationsNull() {
        // Null lists are skipped here and left to isCombinationsEach4; this check fails only when
        // a list holds a null flag, which could not be turned into a relay state.
        return deviceType != LogicalDeviceType.COMBINATION || combinations.stream().noneMatch(booleans -> booleans != null && booleans.contains(null));
    }

}
