/*
 * Drives a relay through two files: switching on pulses one file and switching off pulses the
 * other. Each pulse writes "1", waits RELAY_TIME_MS milliseconds, then writes "0". The state is
 * kept as 0 or 1. It is read from the DeviceValueStorage at construction and written back on every
 * trigger, so refresh can repeat the pulse for the stored state.
 */
package de.ixsavel.stb.models;

import de.ixsavel.stb.configuration.RelayConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareRelay implements HardwareDevice {

    private static final Logger logger = LoggerFactory.getLogger(HardwareRelay.class);

    /**
     * Pulse length in milliseconds between writing "1" and writing "0".
     */
    public static final int RELAY_TIME_MS = 10;

    private final String name;

    private final File onPath;

    private final File offPath;

    private int value;

    private DeviceValueStorage deviceValueStorage;

    private String[] ledNames;

    public HardwareRelay(String name, RelayConfig relayConfig, DeviceValueStorage deviceValueStorage) {
        this.name = name;
        this.onPath = relayConfig.switchToOnFile();
        this.offPath = relayConfig.switchToOffFile();
        this.ledNames = relayConfig.ledNames();
        this.deviceValueStorage = deviceValueStorage;

        // Starts from the stored value, so the first refresh re-sends the last stored state.
        this.value = deviceValueStorage.getHardwareDeviceValue(name);

        logger.debug("{}", this);

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public CompletableFuture trigger(int newValue) {
        // Any positive value means on; zero or negative means off. For example, trigger(5) stores
        // 1 and pulses onPath.
        value = newValue > 0 ? 1 : 0;
        // Stored before the pulse runs, so the stored value changes even if the file write later
        // fails.
        deviceValueStorage.setHardwareDeviceValue(name, value);
        if(value > 0) {
            logger.trace("Set Relay {} to ON", name);
            return triggerRelay(onPath);
        } else {
            logger.trace("Set Relay {} to OFF", name);
            return triggerRelay(offPath);
        }
    }

    @Override
    public void refresh() {
        // Unlike trigger, this repeats the current state without storing it and drops the future,
        // so a failed write shows only in the log.
        if(value > 0) {
            logger.trace("Set Relay {} to ON", name);
            triggerRelay(onPath);
        } else {
            logger.trace("Set Relay {} to OFF", name);
            triggerRelay(offPath);
        }

    }

    private CompletableFuture triggerRelay(final File devicePath) {
        logger.trace("Trigger the relay {} with path {}", name, devicePath);
        // Runs on the common ForkJoinPool. The future completes with 0 after the pulse, or
        // exceptionally when a write failed.
        return CompletableFuture.supplyAsync(() -> {

            setDeviceValue(devicePath, "1");

            try {
                Thread.sleep(RELAY_TIME_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the pulse is then shorter than RELAY_TIME_MS.
                Thread.currentThread().interrupt();
            } finally {
                // In finally, so the file gets "0" even when the sleep is interrupted.
                setDeviceValue(devicePath, "0");
            }

            return 0;
        });
    }

    private static void setDeviceValue(File devicePath, String value) {
        logger.trace("Will write a {} to {}", value,  devicePath);
        // FileWriter opens the file anew for each write and replaces its contents.
        try (FileWriter writer = new FileWriter(devicePath)){
            writer.write(value);
        } catch (IOException e) {
            // Logged and thrown, so the trigger's future tells that a switch failed.
            logger.error("Could not write to a virtual device {}", devicePath, e);
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return "HardwareRelay{" +
                "name='" + name + '\'' +
                ", onPath=" + onPath +
                ", offPath=" + offPath +
                ", value=" + value +
                '}';
    }

    public String[] getLedNames() {
        return ledNames;
    }
}
