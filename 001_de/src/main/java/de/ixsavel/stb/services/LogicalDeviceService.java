package de.ixsavel.stb.services;

import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractIdleService;

import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.api.LogicalDeviceInfo;
import de.ixsavel.stb.api.LogicalDeviceProfile;
import de.ixsavel.stb.api.LogicalDeviceType;
import de.ixsavel.stb.api.obelisk.ObeliskAstroConfig;
import de.ixsavel.stb.api.obelisk.ObeliskProgramFunction;
import de.ixsavel.stb.dao.DaoFactory;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.LogicalDeviceChangedEvent;
import de.ixsavel.stb.events.profile.LogicalDeviceEvent;
import de.ixsavel.stb.models.DeviceValueStorage;
import de.ixsavel.stb.models.DirectControlProfile;
import de.ixsavel.stb.models.LogicalDevice;
import de.ixsavel.stb.services.logbook.LogbookLogger;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing and controlling the logical devices. This services provides all functionality
 * to get informations regarding logical devices. It should be the only place where logical devices
 * are triggered.
 * <p>
 * Changes of the current device state are written to the {@link DeviceValueStorage}.
 */
public class LogicalDeviceService extends AbstractIdleService implements SelfTest {
    /**
     * Max value for a device configured as {@link LogicalDeviceType#STEP}.
     */
    private static final int MAX_VALUE_STEP = 3;
    private static final Logger logger = LoggerFactory.getLogger(LogicalDeviceService.class);
    private static final LogbookLogger controlLogger =
            LogbookLoggerFactory.getInstance().getControlLogger(LogbookLogger.SubjectIdentity.DEVICES);
    private static final LogbookLogger systemLogger =
            LogbookLoggerFactory.getInstance().getSystemLogger(LogbookLogger.SubjectIdentity.DEVICES);
    /**
     * Number of relays for a device not configured as {@link LogicalDeviceType#ON_OFF}.
     */
    private static final int REQ_DEVICES_STEP = 4;
    private RelayService relayService;
    private DaoFactory daoFactory;
    private DeviceValueStorage deviceValueStorage;
    private EventBus eventBus;
    private SystemConfigurationService systemConfigurationService;
    private Map<String, LogicalDevice> devices;
    private CurrentProfileResolver currentProfileResolver;
    private Timer operationTimer = new Timer();

    /**
     * Creates the service and loads the stored device profiles.
     * <p>
     * The "current time" used to resolve the current control profile is provided from the
     * {@link SystemConfigurationService}.
     *
     * @param relayService                used to actually trigger the output relays
     * @param daoFactory                  factory to get dao objects
     * @param deviceValueStorage          storage for the actual device state
     * @param eventBus                    guava event bus for service updates
     * @param systemConfigurationService  to get the "current time"
     */
    @Inject
    public LogicalDeviceService(RelayService relayService,
                                DaoFactory daoFactory,
                                DeviceValueStorage deviceValueStorage,
                                EventBus eventBus,
                                SystemConfigurationService systemConfigurationService) {
        this.relayService = relayService;
        this.daoFactory = daoFactory;
        this.deviceValueStorage = deviceValueStorage;
        this.eventBus = eventBus;
        this.systemConfigurationService = systemConfigurationService;
        // The devices map must be loaded before the slots in use can be collected from it.
        getProfilesFromDb();
        int[] usedSlots = devices.values().stream()
                .map(LogicalDevice::getSlot)
                .mapToInt(x -> x)
                .toArray();
        // Every value slot not held by a stored device is cleared, so values left from removed
        // devices do not stay in the storage.
        logger.debug("Clear device slots except for {}", usedSlots);
        deviceValueStorage.clearLogicalDeviceSlots(usedSlots);
    }

    /**
     * Only devices without control profiles are driven to their start-up value here. Devices with
     * control profiles are not triggered at start-up.
     */
    @Override
    protected void startUp() throws Exception {
        for (LogicalDevice device : devices.values()) {
            if (device.getControlProfiles().isEmpty()) {
                trigger(device.getDeviceName(), device.getStartUpValue());
            }
        }
        // Timer.schedule with only a delay runs the task a single time, 5 minutes (300000 ms)
        // after start-up.
        operationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateOperationHours();
            }
        }, TimeUnit.MINUTES.toMillis(5));
    }

    /**
     * Each device's hours are updated from its current value. A device is persisted only when
     * updateOperatingHours reports a change.
     */
    private void updateOperationHours() {
        for (LogicalDevice device : devices.values()) {
            int value = getValue(device.getDeviceName());
            if (device.updateOperatingHours(value)) {
                daoFactory.getLogicalDeviceDao().save(device);
            }
        }
    }

    /**
     * Persists the operating hours gathered so far before the service stops, and ends the timer.
     */
    @Override
    protected void shutDown() throws Exception {
        operationTimer.cancel();
        updateOperationHours();
    }

    /**
     * Lists all profiles of logical devices.
     *
     * @return list of profiles
     */
    public List<LogicalDeviceProfile> listProfiles() {
        return devices
                .values()
                .stream()
                .map(LogicalDeviceService::deviceToProfile)
                .collect(Collectors.toList());
    }

    /**
     * Get a profile of a logical device.
     *
     * @param name the name of the logical device to get the profile from.
     * @return the profile
     */
    public LogicalDeviceProfile getProfile(String name) {
        // checkName throws NotFoundException for unknown names, so the lookup below always finds a
        // device.
        checkName(name);
        return deviceToProfile(devices.get(name));
    }

    /**
     * Save a logical device profile.
     * <p>
     * This method can be used to save a new device profile or update an existing device.
     * The slot values for values stored in the {@link DeviceValueStorage} will be assigned
     * internally.
     * If a device of the same name exists the control profiles will be not
     * modified. To save a logical device several checks will be performed. All hardware devices must
     * exist. No hardware device can be used for multiple logical devices. And the number of hardware
     * devices must match the expectation for the configured type.
     *
     * @param profile LogicalDeviceProfile to be stored
     * @return false if an existing profile has been updated, true if it is a new device
     */
    public boolean saveProfile(LogicalDeviceProfile profile) {
        // The checks run in this order: every relay name must be known, no relay may belong to
        // another logical device, and the relay count must match the type.
        if (!relayService.checkRelayNames(profile.getDevices())) {
            throw new InvalidServiceArgumentException("At least one device name is unknown", Response.Status.BAD_REQUEST);
        }
        // The device with the same name is skipped, so updating a profile may keep its own relays.
        // The exception thrown inside forEach leaves the stream and aborts the save.
        devices
                .values()
                .stream()
                .filter(d -> !d.getDeviceName().equals(profile.deviceName))
                .forEach(d -> {
                    if (!Collections.disjoint(profile.getDevices(), d.getHardwareDevices())) {
                        systemLogger.info(LogbookLogger.EventType.PROFILE_SAVE,
                                LogOutcome.F,
                                "Profile {}, invalid devices",
                                profile.deviceName);
                        throw new InvalidServiceArgumentException("At least one device name is already used for logical device " + d.getDeviceName(),
                                Response.Status.CONFLICT);
                    }
                });
        // Every type other than ON_OFF (STEP and COMBINATION) needs exactly REQ_DEVICES_STEP (4)
        // relays.
        if (profile.deviceType != LogicalDeviceType.ON_OFF && profile.getDevices().size() != REQ_DEVICES_STEP) {
            systemLogger.info(LogbookLogger.EventType.PROFILE_SAVE,
                    LogOutcome.F,
                    "Profile {}, invalid devices",
                    profile.deviceName);
            throw new InvalidServiceArgumentException("There must be " + REQ_DEVICES_STEP + " devices for this type of logical device",
                    Response.Status.BAD_REQUEST);
        }
        LogicalDevice device = profileToDevice(profile);
        // A new device gets a fresh value slot. An existing device keeps its slot, operating hours
        // and program settings, because profileToDevice does not copy them.
        boolean created = !devices.containsKey(profile.deviceName);
        if (created) {
            device.setSlot(deviceValueStorage.nextLogicalDeviceSlot());
        } else {
            LogicalDevice stored = devices.get(profile.deviceName);
            device.setSlot(stored.getSlot());
            device.setOperatingHours(stored.getOperatingHours());
            device.setOperatingHoursLastUpdate(stored.getOperatingHoursLastUpdate());
            device.setOfflineProfile(stored.getOfflineProfile());
            device.setAstroConfig(stored.getAstroConfig());
            device.setProgramFunction(stored.getProgramFunction());
            device.setEmergencyControlProfile(stored.getEmergencyControlProfile());
            device.getControlProfiles().clear();
            device.getControlProfiles().addAll(stored.getControlProfiles());
        }
        daoFactory.getLogicalDeviceDao().save(device);
        devices.put(profile.deviceName, device);
        logger.info("Save the device profile {}, created={}", profile, created);
        systemLogger.info(LogbookLogger.EventType.PROFILE_SAVE,
                LogOutcome.S,
                "profile {}, created={}",
                profile.deviceName,
                created);
        // The start-up value is applied only to newly created devices. Updated devices keep their
        // current output.
        if (created) {
            trigger(profile.deviceName, profile.startUpValue);
        }
        eventBus.post(new LogicalDeviceEvent(EventType.SAVED, profile.deviceName));
        return created;
    }

    /**
     * Delete a profile.
     * <p>
     * When a logical device profile is removed the related values in the {@link DeviceValueStorage}
     * are reset as well. All attached hardware devices will be disabled.
     *
     * @param name the name of the device to delete
     */
    public void deleteProfile(String name) {
        // Name and slot are read before the device is removed from the map and the store.
        checkName(name);
        LogicalDevice device = devices.get(name);
        String deviceName = device.getDeviceName();
        int slot = device.getSlot();
        // All relays of the device are switched off before the device is forgotten.
        for (String relayName : device.getHardwareDevices()) {
            relayService.triggerRelay(relayName, 0);
        }
        devices.remove(name);
        daoFactory.getLogicalDeviceDao().delete(deviceName);
        deviceValueStorage.clearLogicalDeviceSlot(slot);
        systemLogger.info(LogbookLogger.EventType.PROFILE_DELETE,
                LogOutcome.S,
                "profile {}",
                name);
        eventBus.post(new LogicalDeviceEvent(EventType.DELETED, name));
    }

    /**
     * Delete all profiles. The profiles will be removed from the persistence store and from the
     * {@link DeviceValueStorage} as well.
     */
    public void deleteAllProfiles() {
        // The keys are copied first, because deleteProfile removes entries from devices while the
        // loop runs. The final deleteAll also clears stored devices that are not in the map.
        for (String name : Lists.newArrayList(devices.keySet())) {
            deleteProfile(name);
        }
        daoFactory.getLogicalDeviceDao().deleteAll();
    }

    /**
     * List the actual state of all devices.
     *
     * @return list of all devices
     */
    public List<LogicalDeviceInfo> listInfos() {
        return devices
                .values()
                .stream()
                .map(this::deviceToInfo)
                .collect(Collectors.toList());
    }

    /**
     * Get the state of the logical device.
     *
     * @param name the name of the device
     * @return the state information for the specified device
     */
    public LogicalDeviceInfo getInfo(String name) {
        checkName(name);
        LogicalDevice device = devices.get(name);
        return deviceToInfo(device);
    }

    /**
     * Get the state of the logical device.
     *
     * @param name the name of the device
     * @return the specified device's value
     */
    public int getValue(String name) {
        checkName(name);
        // The value comes from the device's slot in DeviceValueStorage, not from the relays.
        return deviceValueStorage.getLogicalDeviceValue(devices.get(name).getSlot());
    }

    /**
     * Trigger the logical device with a new value.
     *
     * @param name the name of the device
     * @param newValue the value
     */
    public void trigger(String name, int newValue) {
        checkName(name);
        // Values are limited to 0..getMaxValue. Both bounds log a failed TRIGGER entry before
        // throwing, and in that case nothing is stored or switched.
        if (newValue < 0) {
            controlLogger.info(LogbookLogger.EventType.TRIGGER,
                    LogOutcome.F,
                    "Invalid value {}:{}",
                    name,
                    newValue);
            throw new InvalidServiceArgumentException("The the minimum value for this device is 0",
                    Response.Status.BAD_REQUEST);
        }
        LogicalDevice device = devices.get(name);
        if (newValue > getMaxValue(device)) {
            controlLogger.info(LogbookLogger.EventType.TRIGGER,
                    LogOutcome.F,
                    "Invalid value {}:{}",
                    name,
                    newValue);
            throw new InvalidServiceArgumentException("The value exceeds the maximum value for this device",
                    Response.Status.BAD_REQUEST);
        }
        // The new value is stored before the relays are driven.
        deviceValueStorage.setLogicalDeviceValue(device.getSlot(), newValue);
        switch (device.getDeviceType()) {
            case ON_OFF:
                triggerOnOffDevice(device, newValue);
                break;
            case STEP:
                triggerStepDevice(device, newValue);
                break;
            case COMBINATION:
                triggerCombinationDevice(device, newValue);
                break;
            default:
                break;
        }
        controlLogger.info(LogbookLogger.EventType.TRIGGER,
                LogOutcome.S,
                "{}:{}",
                name,
                newValue);
        // Operating hours are updated with the new value, and the device is saved only when they
        // changed.
        if (device.updateOperatingHours(newValue)) {
            daoFactory.getLogicalDeviceDao().save(device);
        }
        eventBus.post(new LogicalDeviceChangedEvent());
    }

    /**
     * ON_OFF sends the same value, 0 or 1, to every relay of the device.
     */
    private void triggerOnOffDevice(LogicalDevice device, int newValue) {
        for (String relayName : device.getHardwareDevices()) {
            relayService.triggerRelay(relayName, newValue);
        }
    }

    /**
     * Exactly one relay is on: relay index newValue. Example: value 2 with 4 relays switches
     * relays 0, 1 and 3 off, then relay 2 on. Value 0 turns relay 0 on, not all off. The off calls
     * are issued before the on call.
     */
    private void triggerStepDevice(LogicalDevice device, int newValue) {
        List<String> hwDevices = device.getHardwareDevices();
        for (int i = 0; i < hwDevices.size(); ++i) {
            if (i != newValue) {
                relayService.triggerRelay(hwDevices.get(i), 0);
            }
        }
        relayService.triggerRelay(hwDevices.get(newValue), 1);
    }

    /**
     * Entry newValue of the combinations lists one on/off flag per relay, by position. Only as
     * many relays as the entry has flags are switched.
     */
    private void triggerCombinationDevice(LogicalDevice device, int newValue) {
        List<String> hwDevices = device.getHardwareDevices();
        List<Boolean> combination = device.getCombinations().get(newValue);
        for (int i = 0; i < combination.size(); ++i) {
            relayService.triggerRelay(hwDevices.get(i), combination.get(i) ? 1 : 0);
        }
    }

    public void resetOperatingHours(String name) {
        checkName(name);
        LogicalDevice device = devices.get(name);
        device.setOperatingHours(Duration.ofSeconds(0));
        daoFactory.getLogicalDeviceDao().save(device);
    }

    /**
     * Check if a specific value is allowed to be used for the specified device.
     *
     * @param name the name of the device to use
     * @param newValue the value to use
     * @return true, if the value would be allowed for this device
     */
    public boolean isValueAllowed(String name, int newValue) {
        // Same range as trigger, but without logging or throwing.
        checkName(name);
        LogicalDevice device = devices.get(name);
        return (newValue >= 0 && newValue <= getMaxValue(device));
    }

    public void setCurrentProfileResolver(CurrentProfileResolver resolver) {
        currentProfileResolver = resolver;
    }

    /**
     * Trigger the start up values for all defined devices.
     *
     * @return a list with the actual state of all devices
     */
    public List<LogicalDeviceInfo> resetDevices() {
        // Unlike startUp, every device is reset here, including devices with control profiles.
        for (LogicalDevice device : devices.values()) {
            trigger(device.getDeviceName(), device.getStartUpValue());
        }
        return listInfos();
    }

    public Set<String> getDeviceControlProfiles(String name) {
        checkName(name);
        return devices.get(name).getControlProfiles();
    }

    public String getDeviceOfflineProfile(String name) {
        checkName(name);
        return devices.get(name).getOfflineProfile();
    }

    public ObeliskAstroConfig getDeviceAstroConfig(String name) {
        checkName(name);
        return devices.get(name).getAstroConfig();
    }

    public ObeliskProgramFunction getDeviceProgramFunction(String name) {
        checkName(name);
        return devices.get(name).getProgramFunction();
    }

    public void setDeviceProgram(String name, Set<String> profileNames, ObeliskProgramFunction programFunction, ObeliskAstroConfig astroConfig, String offlineProfile) {
        checkName(name);
        LogicalDevice device = devices.get(name);
        // The control profile set is replaced in place, not swapped for the given set.
        device.getControlProfiles().clear();
        device.getControlProfiles().addAll(profileNames);
        device.setAstroConfig(astroConfig);
        device.setProgramFunction(programFunction);
        device.setOfflineProfile(offlineProfile);
        daoFactory.getLogicalDeviceDao().save(device);
    }

    public DirectControlProfile getDeviceEmergencyProfileInfo(String name) {
        checkName(name);
        return devices.get(name).getEmergencyControlProfile();
    }

    public void setDeviceEmergencyProfileInfo(String name, DirectControlProfile directControlProfile) {
        checkName(name);
        LogicalDevice device = devices.get(name);
        device.setEmergencyControlProfile(directControlProfile);
        daoFactory.getLogicalDeviceDao().save(device);
    }

    private void getProfilesFromDb() {
        // Collectors.toMap throws IllegalStateException if two stored devices share a name.
        devices = daoFactory
                .getLogicalDeviceDao()
                .list()
                .stream()
                .collect(Collectors.toMap(LogicalDevice::getDeviceName, d -> d));
    }

    private static LogicalDeviceProfile deviceToProfile(LogicalDevice dbDevice) {
        LogicalDeviceProfile profile = new LogicalDeviceProfile();
        profile.deviceName = dbDevice.getDeviceName();
        profile.deviceType = dbDevice.getDeviceType();
        profile.startUpValue = dbDevice.getStartUpValue();
        profile.serviceInterval = dbDevice.getServiceInterval();
        profile.getDevices().addAll(dbDevice.getHardwareDevices());
        profile.getCombinations().addAll(dbDevice.getCombinations());
        return profile;
    }

    private static LogicalDevice profileToDevice(LogicalDeviceProfile profile) {
        LogicalDevice device = new LogicalDevice(profile.deviceName, profile.deviceType);
        device.setCombinations(profile.getCombinations());
        device.setHardwareDevices(profile.getDevices());
        device.setStartUpValue(profile.startUpValue);
        device.setServiceInterval(profile.serviceInterval);
        return device;
    }

    /**
     * Building the info also updates operating hours and may persist the device as a side effect.
     */
    private LogicalDeviceInfo deviceToInfo(LogicalDevice device) {
        int value = getValue(device.getDeviceName());
        if (device.updateOperatingHours(value)) {
            daoFactory.getLogicalDeviceDao().save(device);
        }
        LogicalDeviceInfo deviceInfo = new LogicalDeviceInfo(device.getDeviceName(), value, relayService.getList(device.getHardwareDevices()),
                device.getOperatingHours(), device.getServiceInterval(), device.getDeviceType(), device.getCombinations());
        // A profile name is only set after a resolver was installed and it finds a profile for the
        // system's local time.
        if (currentProfileResolver != null) {
            Optional<String> controlProfile = currentProfileResolver.getCurrentProfileNameForDevice(device.getDeviceName(),
                    systemConfigurationService.localDateTime());
            controlProfile.ifPresent(deviceInfo::setProfileName);
        }
        return deviceInfo;
    }

    private int getMaxValue(LogicalDevice device) {
        switch (device.getDeviceType()) {
            case ON_OFF:
                return 1;
            case STEP:
                return MAX_VALUE_STEP;
            // Values run from 0 to the number of combinations minus one. Example: 3 combinations
            // allow 0..2. With no combinations the maximum is -1, so every value is rejected.
            case COMBINATION:
                return device.getCombinations().size() - 1;
            default:
                throw new IllegalArgumentException("Invalid device type");
        }
    }

    private void checkName(String name) {
        if (!devices.containsKey(name)) {
            throw new NotFoundException("No logical device with name " + name + " available");
        }
    }

    /**
     * Performs the same range checks as trigger, but stores and switches nothing.
     */
    public void checkValue(String name, int value) {
        checkName(name);
        if (value < 0) {
            controlLogger.info(LogbookLogger.EventType.TRIGGER,
                    LogOutcome.F,
                    "Invalid value {}:{}",
                    name,
                    value);
            throw new InvalidServiceArgumentException("The the minimum value for this device is 0",
                    Response.Status.BAD_REQUEST);
        }
        LogicalDevice device = devices.get(name);
        if (value > getMaxValue(device)) {
            controlLogger.info(LogbookLogger.EventType.TRIGGER,
                    LogOutcome.F,
                    "Invalid value {}:{}",
                    name,
                    value);
            throw new InvalidServiceArgumentException("The value exceeds the maximum value for this device",
                    Response.Status.BAD_REQUEST);
        }
    }

    public Map<String, Boolean> checkAllProfiles() {
        return daoFactory.getLogicalDeviceDao().checkFiles();
    }

    @Override
    public Result executeSelfTest() {
        Result result = new Result("LogicalDevice");
        // Adds one message per profile file that is not readable. An empty message list means the
        // test passed.
        checkAllProfiles().forEach((profile, isOk) -> {
            if (!isOk) {
                result.getMessages().add(String.format("The file for profile %s not readable", profile));
            }
        });
        return result;
    }
}
