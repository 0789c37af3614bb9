/*
 * Describes a logical device made of named hardware devices. It holds a type, start-up value,
 * storage slot, combinations, control profile names, offline profile, astro and program settings,
 * and an optional emergency control profile. updateOperatingHours accumulates operating hours. It
 * adds the time since the last update while the device was on, measured with the monotonic
 * nanosecond clock when available, and it records a new start only for a positive value. Equality
 * and hash cover the name, type, hardware list, start-up value, slot, combinations and control
 * profiles. They do not cover operating hours or the other settings.
 */
package de.ixsavel.stb.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.ixsavel.stb.api.LogicalDeviceType;
import de.ixsavel.stb.api.obelisk.ObeliskAstroConfig;
import de.ixsavel.stb.api.obelisk.ObeliskProgramFunction;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class LogicalDevice {

    private String deviceName;

    private LogicalDeviceType deviceType;

    /**
     * The setter clears and refills this list instead of replacing it, so a list returned earlier
     * by the getter sees the new contents.
     */
    private List<String> hardwareDevices = new ArrayList<>();

    /**
     * The value which is set when STB starts.
     */
    private int startUpValue;

    /**
     * The slot under which the current value of the device is stored.
     */
    private int slot;

    private Duration operatingHours = Duration.ofSeconds(0);

    /**
     * Non-null only while the device counts as on; it marks the start of the interval not yet
     * added to operatingHours.
     */
    private Instant operatingHoursLastUpdate;

    /**
     * Skipped by Jackson, so after deserialisation it is null and updateOperatingHours falls back
     * to the wall-clock difference from operatingHoursLastUpdate.
     */
    @JsonIgnore
    private Long operatingHoursLastUpdateNanos;

    /**
     * Specifies the service interval.
     */
    private Integer serviceInterval;

    /**
     * Cleared and refilled by its setter, like hardwareDevices.
     */
    private List<List<Boolean>> combinations = new ArrayList<>();

    private Set<String> controlProfiles = new HashSet<>();

    /**
     * The {@link String} name id of the offline profile for this device.
     */
    private String offlineProfile;

    private ObeliskAstroConfig astroConfig;

    private ObeliskProgramFunction programFunction = ObeliskProgramFunction.TIME;

    private DirectControlProfile emergencyControlProfile;

    public LogicalDevice() {

    }

    public LogicalDevice(String deviceName, LogicalDeviceType deviceType) {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public void setHardwareDevices(List<String> hardwareDevices) {
        this.hardwareDevices.clear();
        this.hardwareDevices.addAll(hardwareDevices);
    }

    public List<String> getHardwareDevices() {
        return hardwareDevices;
    }

    public LogicalDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(LogicalDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public List<List<Boolean>> getCombinations() {
        return combinations;
    }

    public void setCombinations(List<List<Boolean>> combinations) {
        this.combinations.clear();
        this.combinations.addAll(combinations);
    }

    public Set<String> getControlProfiles() {
        return controlProfiles;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


    public int getStartUpValue() {
        return startUpValue;
    }

    public void setStartUpValue(int startUpValue) {
        this.startUpValue = startUpValue;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogicalDevice that = (LogicalDevice) o;
        return startUpValue == that.startUpValue && slot == that.slot
                    && Objects.equals(deviceName, that.deviceName)
                    && deviceType == that.deviceType
                    && Objects.equals(hardwareDevices, that.hardwareDevices)
                    && Objects.equals(combinations, that.combinations)
                    && Objects.equals(controlProfiles, that.controlProfiles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceName, deviceType, hardwareDevices, startUpValue, slot, combinations, controlProfiles);
    }

    public Duration getOperatingHours() {
        return operatingHours;
    }

    public void setOperatingHours(Duration operatingHours) {
        this.operatingHours = operatingHours;
    }

    public Instant getOperatingHoursLastUpdate() {
        return operatingHoursLastUpdate;
    }

    public void setOperatingHoursLastUpdate(Instant operatingHoursLastUpdate) {
        this.operatingHoursLastUpdate = operatingHoursLastUpdate;
    }

    /**
     * Call on every value change: it closes the running interval first, then opens a new one if
     * the value is positive.
     */
    public boolean updateOperatingHours(int value) {
        boolean changed = false;

        Instant now = Instant.now();
        Long nowNanos = System.nanoTime();

        // Accrues only when a previous update marked the device as on; for example, on at 10:00
        // and updated at 10:30 adds 30 minutes.
        if(operatingHoursLastUpdate != null) {
            changed = true;
            if(operatingHoursLastUpdateNanos != null) {
                // The nanoTime difference does not jump when the wall clock is changed.
                long diff = nowNanos - operatingHoursLastUpdateNanos;
                operatingHours = operatingHours.plusNanos(diff);
            } else {
                // Wall-clock fallback, used when the nanos are missing, as after deserialisation.
                operatingHours = operatingHours.plus(Duration.between(operatingHoursLastUpdate, now));
            }
        }

        // A positive value restarts the interval at now; zero or negative ends it. The result is
        // false only when the device was off and stays off.
        if(value > 0) {
            changed = true;
            operatingHoursLastUpdate = now;
            operatingHoursLastUpdateNanos = nowNanos;
        } else if(operatingHoursLastUpdate != null) {
            changed = true;
            operatingHoursLastUpdate = null;
            operatingHoursLastUpdateNanos = null;
        }
        return changed;
    }

    public Integer getServiceInterval() {
        return serviceInterval;
    }

    public void setServiceInterval(Integer serviceInterval) {
        this.serviceInterval = serviceInterval;
    }

    public DirectControlProfile getEmergencyControlProfile() {
        return emergencyControlProfile;
    }

    public void setEmergencyControlProfile(DirectControlProfile emergencyControlProfile) {
        this.emergencyControlProfile = emergencyControlProfile;
    }

    public ObeliskAstroConfig getAstroConfig() {
        return astroConfig;
    }

    public void setAstroConfig(ObeliskAstroConfig astroConfig) {
        this.astroConfig = astroConfig;
    }

    public ObeliskProgramFunction getProgramFunction() {
        return programFunction;
    }

    public void setProgramFunction(ObeliskProgramFunction programFunction) {
        this.programFunction = programFunction;
    }

    public void setOfflineProfile(String offlineProfile) {
        this.offlineProfile = offlineProfile;
    }

    public String getOfflineProfile() {
        return offlineProfile;
    }
}
