/*
 * Keeps device values: hardware values by name, and logical values in numbered slots that are
 * handed out and cleared.
 */
package de.ixsavel.stb.models;

public interface DeviceValueStorage {

    int getHardwareDeviceValue(String name);

    void setHardwareDeviceValue(String name, int value);

    int nextLogicalDeviceSlot();

    void clearLogicalDeviceSlot(final int slot);

    void clearLogicalDeviceSlots(final int[] slots);

    int getLogicalDeviceValue(int slot);

    void setLogicalDeviceValue(int slot, int value);
}
