/*
 * Drives the logical devices on a timer: updateDevices asks FlowControlService for each device's
 * value at the current time in the configured zone, passes it to LogicalDeviceService.trigger, and
 * schedules itself again at the earliest next check time any device reports. Guava's service
 * lifecycle starts this chain in startUp and stops it in shutDown by cancelling the timer. Control
 * profile and program events restart the chain after a delay, so a burst of changes leads to one
 * update, while a recalculate event runs an update at once. Both methods that replace the shared
 * timer are synchronized on the service.
 */
package de.ixsavel.stb.services;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.events.profile.ControlProfileEvent;
import de.ixsavel.stb.events.profile.ControlProgramEvent;
import de.ixsavel.stb.events.profile.ControlRecalculateEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowControlScheduleService extends AbstractIdleService {
    private static final Logger logger = LoggerFactory.getLogger(FlowControlScheduleService.class);
    private FlowControlService flowControlService;
    private LogicalDeviceService logicalDeviceService;
    private SystemConfigurationService systemConfigurationService;
    /**
     * Holds at most one pending run; it is cancelled and replaced whenever a run is scheduled,
     * because a cancelled Timer accepts no new tasks.
     */
    private Timer timer;
    private File scalingGovernorFile;
    private long updateDelay;

    public FlowControlScheduleService(FlowControlService flowControlService,
                                      LogicalDeviceService logicalDeviceService,
                                      SystemConfigurationService systemConfigurationService,
                                      ApplicationConfig applicationConfig) {
        this.flowControlService = flowControlService;
        this.logicalDeviceService = logicalDeviceService;
        this.systemConfigurationService = systemConfigurationService;
        this.scalingGovernorFile = applicationConfig.scalingGovernorFile();
        this.updateDelay = applicationConfig.eventDelay();
        this.timer = new Timer("flowcontrol");
    }

    /**
     * Write errors are only logged, so a missing or unwritable governor file does not stop the
     * device update.
     */
    private static void setCpuFreq(File devicePath, String value) {
        logger.trace("Will write {} to {}", value, devicePath);
        try (FileWriter writer = new FileWriter(devicePath)) {
            writer.write(value);
        } catch (IOException e) {
            logger.error("Could not write to a virtual device {}", devicePath.toString(), e);
        }
    }

    public synchronized void updateDevices() {
        logger.debug("Updating the values for all the control programms");
        try {
            // The CPU governor is raised for the duration of the update and set back to ondemand
            // in the finally block, even when the update throws.
            setCpuFreq(this.scalingGovernorFile, "performance");

            // When called from a timer task this cancels the timer running it; the running task
            // still completes, and the new timer carries the next run.
            timer.cancel();
            timer = new Timer("flowcontrol");
            ZonedDateTime timeToCheck = ZonedDateTime.now(systemConfigurationService.getTimeZone());
            // Each device is triggered with its value at timeToCheck. The earliest of their next
            // check times decides the next run. With no devices nothing is scheduled. A device that
            // fails is logged and left out, so it stops neither the others nor the next run.
            Optional<ZonedDateTime> nextUpdateDevices = logicalDeviceService.listProfiles().stream().map(logicalDeviceProfile -> {
                try {
                    int nextValue = flowControlService.getValueForDeviceForDateTime(
                            logicalDeviceProfile.deviceName, timeToCheck);
                    logger.debug("Next value for device {} = {}", logicalDeviceProfile.deviceName, nextValue);
                    logicalDeviceService.trigger(logicalDeviceProfile.deviceName, nextValue);
                    return flowControlService.getNextCheckForDateTime(logicalDeviceProfile.deviceName, timeToCheck);
                } catch (RuntimeException e) {
                    logger.error("Could not update the device {}", logicalDeviceProfile.deviceName, e);
                    return null;
                }
            }).filter(Objects::nonNull).min(ChronoZonedDateTime::compareTo);

            if (nextUpdateDevices.isPresent()) {
                logger.debug("Next update will be at {}", nextUpdateDevices);
                // An Instant does not depend on a zone, so converting through the system zone does
                // not change the firing moment.
                Instant instant = nextUpdateDevices.get().withZoneSameInstant(
                        ZoneId.systemDefault()).toInstant();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updateDevices();
                    }
                }, Date.from(instant));
            }
        } finally {
            setCpuFreq(this.scalingGovernorFile, "ondemand");
        }
    }

    /**
     * Cancels the scheduled timer and one-shot schedules a new execution job
     * for updating all the devices after the configured delay. Synchronized like updateDevices,
     * which replaces the same timer on a timer thread.
     */
    private synchronized void scheduleUpdate() {
        // Cancelling drops any pending run. Example: updateDelay 5 and three events within two
        // seconds give one update five seconds after the last event.
        timer.cancel();
        timer = new Timer();
        // eventDelay is taken as seconds.
        ZonedDateTime dateTime = ZonedDateTime.now().plusSeconds(updateDelay);
        logger.debug("Schedule the updating,  at {}", dateTime);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateDevices();
            }
        }, Date.from(dateTime.toInstant()));
    }

    @Subscribe
    public void handleControlProfileEvent(ControlProfileEvent event) {
        this.scheduleUpdate();
    }

    @Subscribe
    public void handleControlProgramEvent(ControlProgramEvent event) {
        this.scheduleUpdate();
    }

    @Subscribe
    public void handleControlRecalculateEvent(ControlRecalculateEvent event) {
        // Recalculation is not delayed: devices are updated within this handler call.
        this.updateDevices();
    }

    @Override
    protected void startUp() throws Exception {
        logger.info("Starting the FlowControlScheduleService service");
        this.updateDevices();
        logger.debug("Startup complete");
    }

    @Override
    protected void shutDown() throws Exception {
        logger.info("Stopping the FlowControlScheduleService service");
        // After cancel no further run starts; a run already executing still finishes.
        timer.cancel();
        timer.purge();
    }
}
