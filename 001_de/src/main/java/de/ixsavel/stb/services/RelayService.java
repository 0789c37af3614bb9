package de.ixsavel.stb.services;

import com.google.common.util.concurrent.AbstractIdleService;

import de.ixsavel.stb.api.Relay;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.configuration.ControlProfileMode;
import de.ixsavel.stb.configuration.RelaysShutdownValue;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.models.DeviceValueStorage;
import de.ixsavel.stb.models.HardwareRelay;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for controlling actual output devices. It is used as the lowest layer of the logical
 * devices abstraction and provides the ability to operate the output modules.
 * Additionally controlling and showing states of attached LEDs is implemented by this service.
 */
public class RelayService extends AbstractIdleService {

    private static final Logger logger = LoggerFactory.getLogger(RelayService.class);
    private final LedService ledService;
    private final ScheduledExecutorService executor;
    private DeviceValueStorage deviceValueStorage;
    private Map<String, HardwareRelay> hardwareRelays;
    private RelaysShutdownValue shutdownValue;
    private boolean singleLedMode = false;
    private String singleLedName;

    /**
     * The service is responsible for triggering the physical output parts. Each defined hardware
     * device must be declared in the application configuration to be available for triggering.
     *
     * @param config              configuration for this service
     * @param ledService          service to trigger leds
     * @param deviceValueStorage  storage for the actual relay state
     */
    @Inject
    public RelayService(ApplicationConfig config,
                        LedService ledService,
                        DeviceValueStorage deviceValueStorage) {
        this.ledService = ledService;
        this.shutdownValue = config.relayShutdownValue();
        this.deviceValueStorage = deviceValueStorage;
        // In OBELISK mode a single LED shows whether any relay is on, instead of each relay's own
        // LEDs. Set before the relays, whose LEDs are set during init.
        if (config.controlProfileMode() == ControlProfileMode.OBELISK) {
            this.singleLedMode = true;
            this.singleLedName = config.ledRelay();
        }
        initHardwareRelays(config);
        executor = Executors.newScheduledThreadPool(1);
        // Every relay is refreshed every relayRefresh seconds. The first run comes after the same
        // delay.
        executor.scheduleAtFixedRate(() -> hardwareRelays
                        .values()
                        .forEach(HardwareRelay::refresh),
                config.relayRefresh(),
                config.relayRefresh(),
                TimeUnit.SECONDS);
    }

    private void initHardwareRelays(ApplicationConfig config) {
        // LinkedHashMap keeps the relays in configuration order for getAll.
        hardwareRelays = new LinkedHashMap<>(config.relays().length);
        for (String relayName : config.relays()) {
            HardwareRelay relay = new HardwareRelay(relayName, config.getRelayConfig(relayName), deviceValueStorage);
            hardwareRelays.put(relayName, relay);
            // During init, single-LED mode only sees the relays added so far.
            setLeds(relay);
        }
    }

    public List<Relay> getAll() {
        return hardwareRelays
                .values()
                .stream()
                .map(h -> new Relay(h.getName(), h.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Every name must be a configured relay; callers check with checkRelayNames first.
     */
    public List<Relay> getList(List<String> names) {
        return names
                .stream()
                .map(hardwareRelays::get)
                .map(h -> new Relay(h.getName(), h.getValue()))
                .collect(Collectors.toList());
    }

    public int getRelayValue(String name) {
        if (hardwareRelays.containsKey(name)) {
            return hardwareRelays.get(name).getValue();
        } else {
            throw new InvalidServiceArgumentException("No hardware relay with name " + name);
        }
    }

    public CompletableFuture triggerRelay(String name, int value) {
        if (hardwareRelays.containsKey(name)) {
            // The relay takes its new value first, so that the LED update, which runs
            // asynchronously and is not awaited, shows it. The returned future is the relay's own
            // trigger.
            CompletableFuture trigger = hardwareRelays.get(name).trigger(value);
            CompletableFuture.supplyAsync(() -> {
                setLeds(hardwareRelays.get(name));
                return 0;
            });
            return trigger;
        } else {
            throw new InvalidServiceArgumentException("No hardware relay with name " + name);
        }
    }

    public boolean checkRelayNames(List<String> relayNames) {
        for (String name : relayNames) {
            if (!hardwareRelays.containsKey(name)) {
                return false;
            }
        }
        return true;
    }

    private void setLeds(HardwareRelay relay) {
        if (singleLedMode) {
            // The single LED is on while any relay has a non-zero value.
            boolean ledOn = hardwareRelays.values().stream().anyMatch(hardwareRelay -> hardwareRelay.getValue() != 0);
            if (ledOn) {
                ledService.on(singleLedName);
            } else {
                ledService.off(singleLedName);
            }
        } else {
            for (String led : relay.getLedNames()) {
                if (relay.getValue() > 0) {
                    ledService.on(led);
                } else {
                    ledService.off(led);
                }
            }
        }
    }

    public void triggerAllRelays(int value) {
        hardwareRelays.values().forEach(hardwareRelay -> {
            hardwareRelay.trigger(value);
            setLeds(hardwareRelay);
        });
    }

    @Override
    protected void startUp() throws Exception {
        logger.debug("Startup complete");
    }

    @Override
    protected void shutDown() throws Exception {
        // Periodic refresh is stopped before the relays are set to the shutdown value.
        executor.shutdown();
        logger.debug("Shutdown value set to {}", shutdownValue);
        // KEEP leaves the relays as they are. ON sets every relay to 1, and OFF sets it to 0.
        if (shutdownValue != RelaysShutdownValue.KEEP) {
            int value = shutdownValue == RelaysShutdownValue.ON ? 1 : 0;
            triggerAllRelays(value);
            // Gives the triggered relays 40 ms before shutdown returns.
            Thread.sleep(40);
        }
    }
}
