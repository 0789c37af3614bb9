/*
 * Describes the current state of a logical device for the API: its name, value, relay states,
 * operating time, service interval and active profile. The constructor copies the relay list.
 * updateValue is the only method that changes the relays, and it rebuilds the whole list from the
 * new value according to deviceType. Relays are replaced with new Relay objects rather than
 * modified.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@ApiModel(description = "Diese Struktur beschreibt den aktuellen Status eines logischen Gerätes")
public class LogicalDeviceInfo {
    private Duration operatingHours;
    private String profileName;

    private String deviceName;
    private int value;
    private List<Relay> relays;
    private Integer serviceInterval = null;
    private LogicalDeviceType deviceType;
    /**
     * One list of per-relay on/off flags for each COMBINATION value; stored by reference, not
     * copied.
     */
    private List<List<Boolean>> combinations;


    public LogicalDeviceInfo(final String name, final int value, final List<Relay> relays, final Duration operatingHours,
                             final Integer serviceInterval, final LogicalDeviceType deviceType, final List<List<Boolean>> combinations) {
        this.deviceName = name;
        this.value = value;
        // Copied so later changes to the caller's list do not alter this device's relays.
        this.relays = new ArrayList<>(relays);
        this.operatingHours = operatingHours;
        this.serviceInterval = serviceInterval;
        this.deviceType = deviceType;
        this.combinations = combinations;
    }

    @JsonProperty
    @ApiModelProperty(value = "Der Name für das logische Gerät zu dem die Informationen gehören", required = true, example = "Nachtspeicherofen")
    public String getDeviceName() {
        return deviceName;
    }

    @JsonProperty
    @ApiModelProperty(value = "Der aktuelle Wert für das logische Gerät", required = true, example = "1")
    public int getValue() {
        return value;
    }


    @JsonProperty
    @ApiModelProperty(value = "Der aktuelle Status der zugordneten Relais", required = true, readOnly = true)
    public List<Relay> getRelays() {
        // A read-only view of the list current at call time; after updateValue reassigns the
        // field, a view taken earlier still shows the old relays.
        return Collections.unmodifiableList(relays);
    }

    @JsonProperty
    @ApiModelProperty(value = "Das aktuell für dieses Gerät aktive Schaltprofil. Wenn gerade eine Direktschaltung erfolgt, dann stehr hier `DIREKT`", readOnly = true)
    public String getProfileName() {
        return profileName;
    }

    /**
     * Not set by the constructor, so the profile name stays null until this is called.
     */
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @JsonProperty
    @ApiModelProperty(value = "Die aktuellen Betriebsstunden für dieses Gerät in Sekunden.", readOnly = true)
    public long getOperatingHours() {
        // Returns whole seconds only; any sub-second part of the Duration is dropped.
        return operatingHours.getSeconds();
    }

    @JsonProperty
    @ApiModelProperty(value = "Das konfigurierte Service Intervall für dieses Gerät.", readOnly = true)
    public Integer getServiceInterval() {
        return serviceInterval;
    }


    /**
     * Stores the value first, then rebuilds the relays to match it; for example, an ON_OFF device
     * given value 3 switches every relay to 1.
     */
    public void updateValue(final int newValue) {
        this.value = newValue;
        switch (this.deviceType) {
            case ON_OFF:
                triggerOnOffDevice(newValue);

                break;
            case STEP:
                triggerStepDevice(newValue);
                break;
            case COMBINATION:
                triggerCombinationDevice(newValue);
                break;
            default:
                break;
        }
    }

    private void triggerOnOffDevice(int newValue) {
        this.relays = this.relays.stream().map(relay -> new Relay(relay.getName(), newValue > 0 ? 1 : 0)).collect(Collectors.toList());
    }

    private void triggerStepDevice(int newValue) {
        // Only the relay whose index equals newValue is switched on: with four relays and value 2
        // the result is 0,0,1,0, and a value outside 0 to size-1 leaves all relays off.
        this.relays = IntStream.range(0, this.relays.size()).mapToObj(i -> new Relay(this.relays.get(i).getName(), newValue == i ? 1 : 0)).collect(Collectors.toList());

    }

    private void triggerCombinationDevice(int newValue) {
        // newValue indexes the combination list directly, so a value outside it throws
        // IndexOutOfBoundsException; relay i then takes flag i, so true,false,false,true gives
        // 1,0,0,1.
        final List<Boolean> combination = this.combinations.get(newValue);
        this.relays = IntStream.range(0, this.relays.size())
                .mapToObj(i -> new Relay(this.relays.get(i).getName(), combination.get(i) ? 1 : 0))
                .collect(Collectors.toList());
    }

}
