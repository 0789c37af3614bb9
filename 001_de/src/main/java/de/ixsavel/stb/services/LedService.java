/*
 * Sets LEDs by writing one of three mode strings to each LED's configured file, keeping the last
 * requested mode per LED in memory. While locked, requests only update that record; unlockUpdate
 * writes the recorded mode of every LED, so the LEDs end in the state last asked for during the
 * lock. The single-LED methods ignore names not in the configuration.
 */
package de.ixsavel.stb.services;

import de.ixsavel.stb.configuration.ApplicationConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LedService {
    private static final Logger logger = LoggerFactory.getLogger(LedService.class);

    private Map<String, File> ledPaths;
    /**
     * Last requested mode per LED, starting as OFF; nothing is written at construction, so each
     * LED keeps its state until the first request.
     */
    private Map<String, String> ledState;

    private static final String ON = "default-on";
    private static final String OFF = "none";
    private static final String BLINK = "timer";

    private boolean locked;

    @Inject
    public LedService(ApplicationConfig applicationConfig) {
        this.initLeds(applicationConfig);
    }

    private void initLeds(ApplicationConfig config) {
        // LinkedHashMap keeps the configured order, which is the order in which the all methods
        // and unlockUpdate write.
        this.ledPaths = new LinkedHashMap<>(config.relays().length);
        this.ledState = new LinkedHashMap<>(config.relays().length);
        for (String ledName : config.leds()) {
            this.ledPaths.put(ledName, config.getLedConfig(ledName).switchFile());
            this.ledState.put(ledName, OFF);
        }
    }

    public void lockUpdate() {
        locked = true;
    }

    public void unlockUpdate() {
        locked = false;
        // Replays every LED, including ones whose mode did not change during the lock.
        for (Map.Entry<String, String> led : this.ledState.entrySet()) {
            this.setDeviceValue(led.getKey(), led.getValue());
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void allOn() {
        for (String ledName : this.ledPaths.keySet()) {
            this.setDeviceValue(ledName, ON);
        }
    }

    public void allOff() {
        for (String ledName : ledPaths.keySet()) {
            this.setDeviceValue(ledName, OFF);
        }
    }

    public void allBlink() {
        for (String ledName : ledPaths.keySet()) {
            this.setDeviceValue(ledName, BLINK);
        }
    }

    public void on(String ledName) {
        if (this.ledPaths.containsKey(ledName)) {
            this.setDeviceValue(ledName, ON);
        }
    }

    public void off(String ledName) {
        if (this.ledPaths.containsKey(ledName)) {
            this.setDeviceValue(ledName, OFF);
        }
    }

    public void blink(String ledName) {
        if (this.ledPaths.containsKey(ledName)) {
            this.setDeviceValue(ledName, BLINK);
        }
    }

    private void setDeviceValue(String ledName, String value) {
        // State is recorded before the lock check, so requests made while locked are not lost.
        this.ledState.put(ledName, value);
        File devicePath = this.ledPaths.get(ledName);
        if (!locked) {
            logger.debug("Will write {} to {}", value, devicePath);
            try (FileWriter writer = new FileWriter(devicePath)) {
                writer.write(value);
            } catch (IOException e) {
                // Write errors are only logged; the recorded state stays as requested.
                logger.error("Could not write to a virtual device {}", devicePath, e);
            }
        }
    }
}
