/*
 * Decides which value each logical device should have at a given moment, and when that device next
 * needs to be checked. The value comes from per-device control programs that combine named
 * schedule profiles, an in-memory direct or emergency override and, for programs whose function is
 * not TIME, morning and evening points from the astro service. The constructor builds the program
 * map from the device service and then registers on the event bus. Profile and program edits are
 * validated against device limits and priority clashes, stored through the profile and device
 * services, and then announced as events. Value lookup checks the emergency override first, then
 * the direct override, then the highest-priority matching named profile.
 */
package de.ixsavel.stb.services.obelisk;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.ixsavel.stb.api.obelisk.ObeliskAstroConfig;
import de.ixsavel.stb.api.obelisk.ObeliskAstroMode;
import de.ixsavel.stb.api.obelisk.ObeliskControlProfile;
import de.ixsavel.stb.api.obelisk.ObeliskControlProfileEntry;
import de.ixsavel.stb.api.obelisk.ObeliskControlProgram;
import de.ixsavel.stb.api.obelisk.ObeliskEntryType;
import de.ixsavel.stb.api.obelisk.ObeliskProgramFunction;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.profile.ControlProfileEvent;
import de.ixsavel.stb.events.profile.ControlProgramEvent;
import de.ixsavel.stb.events.profile.ControlRecalculateEvent;
import de.ixsavel.stb.events.profile.LogicalDeviceEvent;
import de.ixsavel.stb.services.CurrentProfileResolver;
import de.ixsavel.stb.services.FlowControlService;
import de.ixsavel.stb.services.LogicalDeviceService;
import de.ixsavel.stb.services.SelfTest;
import de.ixsavel.stb.services.SystemConfigurationService;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State is shared between the public calls and the event handler through the programms map and the
 * overrides held on its programs; no method here synchronizes access to it.
 */
public class ObeliskFlowControlService implements CurrentProfileResolver, FlowControlService, SelfTest {

  private static final Logger logger = LoggerFactory.getLogger(ObeliskFlowControlService.class);

  private LogicalDeviceService logicalDeviceService;

  private ObeliskControlProfileService controlProfileService;

  private EventBus eventBus;

  private ObeliskAstroService astroService;

  private SystemConfigurationService systemConfigurationService;

  /**
   * Control Programs for devices.
   */
  private Map<String, ObeliskControlProgram> programms;

  /**
   * Constructs a new control service from the LogicalDeviceService.
   */
  public ObeliskFlowControlService(LogicalDeviceService logicalDeviceService,
      ObeliskControlProfileService controlProfileService, EventBus eventBus,
      SystemConfigurationService systemConfigurationService) {
    this.logicalDeviceService = logicalDeviceService;
    this.controlProfileService = controlProfileService;
    this.eventBus = eventBus;
    this.systemConfigurationService = systemConfigurationService;

    this.astroService = new ObeliskAstroService(systemConfigurationService);

    // Built once from the device service's profiles; Collectors.toMap throws IllegalStateException
    // if two device profiles carry the same device name.
    programms = logicalDeviceService.listProfiles().stream()
        .map(p -> p.deviceName)
        .map(s -> {
          ObeliskControlProgram program = new ObeliskControlProgram(s);
          program.getProfileNames()
              .addAll(logicalDeviceService.getDeviceControlProfiles(s));
          program.astroConfig = logicalDeviceService.getDeviceAstroConfig(s);
          program.programFunction = logicalDeviceService.getDeviceProgramFunction(s);
          return program;
        })
        .collect(Collectors.toMap(p -> p.deviceName, p -> p));

    // Registering last means the subscriber below only ever sees a fully built map; Guava's
    // EventBus also finds package-private @Subscribe methods such as logicalDeviceChanged.
    eventBus.register(this);
  }

  public List<ObeliskControlProfile> listProfiles() {
    return controlProfileService.listProfiles();
  }

  public ObeliskControlProfile getProfile(String name) {
    return controlProfileService.getProfile(name);
  }

  public boolean saveProfile(ObeliskControlProfile profile) {
    // Every program that references the profile by name must accept its maximum value before
    // anything is stored; if no program references it, allMatch on the empty stream passes.
    List<ObeliskControlProgram> programsForProfile = programms.values()
        .stream()
        .filter(controlProgram -> controlProgram.getProfileNames().contains(profile.name))
        .collect(Collectors.toList());
    int profileMaxValue = profile.maxValue();
    if (!programsForProfile.stream()
        .allMatch(controlProgram -> {
          boolean allowed = logicalDeviceService.isValueAllowed(controlProgram.deviceName, profileMaxValue);
          if (! allowed) {
            logger.info("The maximum value {} for the profile {} is not allowed for the device {}", profileMaxValue, profile, controlProgram.deviceName);
          }
          return allowed;
        })) {
      throw new InvalidServiceArgumentException("The maximum value for the control profile "
          + "doesn't fit to a related device", Response.Status.BAD_REQUEST);
    }
    // The clash check covers the active profiles of every program that shares this profile. The
    // stored copy with the same name is excluded so that re-saving a profile does not clash with
    // itself.
    List<ObeliskControlProfile> profiles = programsForProfile.stream()
        .flatMap(controlProgram -> controlProgram.getProfileNames().stream())
        .distinct()
        .map(s -> controlProfileService.getProfile(s))
        .filter(Objects::nonNull)
        .filter(controlProfile -> controlProfile.active)
        .collect(Collectors.toList());
    if (profiles.stream()
        .anyMatch(
            controlProfile -> controlProfile.priority == profile.priority
                && !controlProfile.name.equals(profile.name))) {
      throw new InvalidServiceArgumentException("Same priorities for profiles in program",
          Response.Status.BAD_REQUEST);
    }
    // The return value is whatever the profile service reports as created; the event is posted
    // only after the store succeeds.
    boolean created = controlProfileService.saveProfile(profile);
    eventBus.post(new ControlProfileEvent(EventType.SAVED, profile.name));
    return created;
  }

  public void deleteProfile(String name) {
    controlProfileService.deleteProfile(name);
    // Each program that held the name is stored again, as saveProgram stores it.
    programms.values().forEach(controlProgram -> {
      // List.remove returns true only when the name was present, so programs that never used the
      // profile are not rewritten.
      if (controlProgram.getProfileNames().remove(name)) {
        logicalDeviceService.setDeviceProgram(controlProgram.deviceName, controlProgram.getProfileNames(), controlProgram.programFunction, controlProgram.astroConfig, null);
      }
    });
    eventBus.post(new ControlProfileEvent(EventType.DELETED, name));

  }

  public ObeliskControlProfile activateProfile(String name, boolean active) {
    ObeliskControlProfile profile = getProfile(name);
    profile.active = active;
    List<ObeliskControlProgram> programsForProfile = programms.values()
        .stream()
        .filter(controlProgram -> controlProgram.getProfileNames().contains(profile.name))
        .collect(Collectors.toList());
    // The profile being changed is excluded by name, so it is compared only with the other active
    // profiles of the programs that use it. For example, with A active at priority 5 and B at
    // priority 5 in the same program, activating B throws.
    List<ObeliskControlProfile> profiles = programsForProfile.stream()
        .flatMap(controlProgram -> controlProgram.getProfileNames().stream())
        .distinct()
        .map(s -> controlProfileService.getProfile(s))
        .filter(Objects::nonNull)
        .filter(controlProfile -> controlProfile.active && !controlProfile.name.equals(name))
        .collect(Collectors.toList());
    if (profiles.stream()
        .anyMatch(controlProfile -> controlProfile.priority == profile.priority)) {
      throw new InvalidServiceArgumentException("Same priorities for profiles in program",
          Response.Status.BAD_REQUEST);
    }
    // Storing and posting happen only after the priority check passes.
    controlProfileService.saveProfile(profile);
    eventBus.post(new ControlProfileEvent(EventType.SAVED, profile.name));
    return profile;
  }

  /**
   * Lists all control programs for known devices.
   *
   * @return a list of ControlPrograms
   */
  public List<ObeliskControlProgram> listPrograms() {
    // Returns a new list sorted by device name, so callers get a stable order regardless of the
    // map's iteration order.
    return programms.values()
        .stream()
        .sorted(Comparator.comparing(o -> o.deviceName))
        .collect(Collectors.toList());
  }

  /**
   * Returns the control program for a device. It creates an empty to a new
   * device.
   *
   * @param deviceName the device to get the control program for
   * @return the control program
   */
  public ObeliskControlProgram getProgram(String deviceName) {
    // An unknown name is not rejected. A program with no profiles and the TIME function is
    // persisted and cached, so any lookup through this method also registers the device.
    if (!programms.containsKey(deviceName)) {
      ObeliskControlProgram program = new ObeliskControlProgram();
      program.deviceName = deviceName;
      logicalDeviceService.setDeviceProgram(program.deviceName, program.getProfileNames(), ObeliskProgramFunction.TIME, null, null);
      programms.put(deviceName, program);
    }
    return programms.get(deviceName);
  }

  public void saveProgram(ObeliskControlProgram program) {
    // Unlike getProgram, saving requires that the device is already known.
    if (!programms.containsKey(program.deviceName)) {
      throw new NotFoundException("Unknown device " + program.deviceName);
    }
    // The stored program is handed to fillTransientValues before the incoming object replaces it
    // in the map.
    program.fillTransientValues(programms.get(program.deviceName));
    // Unknown profile names are rejected before the profiles are resolved, so the later checks
    // only see existing profiles.
    if (!controlProfileService.existProfiles(program.getProfileNames())) {
      throw new InvalidServiceArgumentException("At least one control profile is unknown",
          Response.Status.BAD_REQUEST);
    }
    List<ObeliskControlProfile> profiles = program.getProfileNames()
        .stream()
        .map(s -> controlProfileService.getProfile(s))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (profiles
        .stream()
        .anyMatch(
            controlProfile -> !logicalDeviceService
                .isValueAllowed(program.deviceName, controlProfile.maxValue()))) {
      throw new InvalidServiceArgumentException(
          "At least one control profile entry value doesn't fit to the device",
          Response.Status.BAD_REQUEST);
    }
    // Only active profiles take part in this check. For example, active priorities 3, 3 and 7
    // produce a group of two for priority 3 and are rejected, while an inactive third profile at 3
    // would be allowed.
    if (profiles.stream()
        .filter(controlProfile -> controlProfile.active)
        .collect(Collectors.groupingBy(o -> o.priority))
        .values()
        .stream()
        .anyMatch(l -> l.size() > 1)) {
      throw new InvalidServiceArgumentException("Same priorities for profiles in program",
          Response.Status.BAD_REQUEST);
    }
    // The map, then the device service, then the event: listeners reacting to the event see the
    // new program.
    programms.put(program.deviceName, program);
    logicalDeviceService.setDeviceProgram(program.deviceName, program.getProfileNames(), program.programFunction, program.astroConfig, null);
    eventBus.post(new ControlProgramEvent(EventType.SAVED, program.deviceName));
  }

  @Override
  public Optional<String> getCurrentProfileNameForDevice(String deviceName,
      LocalDateTime dateTime) {
    // The result is empty when no profile applies or when the chosen profile has a null name.
    return getCurrentProfileForDevice(deviceName, dateTime)
        .flatMap(controlProfile -> Optional.ofNullable(controlProfile.name));
  }

  /**
   * Returns the current active control profile for a device named deviceName
   * at the given dateTime.
   *
   * @param deviceName the device name to get the current profile for
   * @param dateTime   the date/time to get the current fitting profile for
   * @return an Optional of an control profile
   */
  Optional<ObeliskControlProfile> getCurrentProfileForDevice(String deviceName,
      LocalDateTime dateTime) {
    ObeliskControlProgram program;
    try {
      program = getProgram(deviceName);
    } catch (NotFoundException ex) {
      return Optional.empty();
    }
    // Overrides win over the schedule; an override pulse outside its window falls through to the
    // next step instead of ending the search.
    if (program.hasEmergencyProfile()) {
      // Only the first entry is read; overrides built by buildDirectProfile always have exactly
      // one entry and one weekday.
      ObeliskControlProfileEntry entry = program.emergencyProfile.getEntries().get(0);
      if (entry.type != ObeliskEntryType.PULSE) {
        return Optional.of(program.emergencyProfile);
      } else {
        // Check if pulse expired
        DayOfWeek dayOfWeek = entry.getWeekDays().get(0);
        // A pulse starts on the latest day, today included, with the entry's weekday, at the
        // entry's time, and lasts pulseDuration seconds; it applies from its start, inclusive,
        // to its end, exclusive. Example: a pulse set on Wednesday at 23:59:30 for 60 seconds,
        // checked on Thursday at 00:00:10, runs from Wednesday 23:59:30 to Thursday 00:00:30, so
        // it still applies across midnight. An expired pulse is not cleared; it is only skipped
        // here.
        LocalDate profileStartDate = dateTime.toLocalDate()
            .with(TemporalAdjusters.previousOrSame(dayOfWeek));
        LocalDateTime profileStart = profileStartDate.atTime(entry.localTime());
        LocalDateTime profileEnd = profileStart.plusSeconds(entry.pulseDuration);
        if ((dateTime.compareTo(profileStart) >= 0) && dateTime.isBefore(profileEnd)) {
          return Optional.of(program.emergencyProfile);
        }
      }
    }

    // The direct override follows the same rules as the emergency one, including the pulse window.
    if (program.hasDirectProfile()) {
      ObeliskControlProfileEntry entry = program.directProfile.getEntries().get(0);
      if (entry.type != ObeliskEntryType.PULSE) {
        return Optional.of(program.directProfile);
      } else {
        // Check if pulse expired
        DayOfWeek dayOfWeek = entry.getWeekDays().get(0);
        LocalDate profileStartDate = dateTime.toLocalDate()
            .with(TemporalAdjusters.previousOrSame(dayOfWeek));
        LocalDateTime profileStart = profileStartDate.atTime(entry.localTime());
        LocalDateTime profileEnd = profileStart.plusSeconds(entry.pulseDuration);
        if ((dateTime.compareTo(profileStart) >= 0) && dateTime.isBefore(profileEnd)) {
          return Optional.of(program.directProfile);
        }
      }
    }

    // Names that do not resolve are dropped, and the profile's own matches decides whether it
    // applies. The highest priority wins, so with matching priorities 2 and 9 the profile at 9 is
    // returned; if none matches, the result is empty.
    return program.getProfileNames()
        .stream()
        .map(s -> controlProfileService.getProfileUnchecked(s))
        .filter(Objects::nonNull)
        .filter(controlProfile -> controlProfile.matches(dateTime))
        .sorted(Comparator.comparing(o -> o.priority, Comparator.reverseOrder()))
        .findFirst();
  }

  /**
   * Returns the possible control profiles for a device named deviceName.
   *
   * @param deviceName the device name to get the current profile for
   * @return an List of possible ControlProfiles
   */
  private List<ObeliskControlProfile> getProfilesForDevice(String deviceName) {
    // Collects every profile that can produce a next check time. Overrides are included whether or
    // not a pulse is still in its window, and the order does not matter because callers take the
    // minimum.
    List<ObeliskControlProfile> profiles = new ArrayList<>();
    ObeliskControlProgram program;
    try {
      program = getProgram(deviceName);
    } catch (NotFoundException ex) {
      return profiles;
    }

    // Emergency profile
    if (program.hasEmergencyProfile()) {
      profiles.add(program.emergencyProfile);
    }

    // Direct profile
    if (program.hasDirectProfile()) {
      profiles.add(program.directProfile);
    }

    profiles.addAll(
        program.getProfileNames()
            .stream()
            .map(s -> controlProfileService.getProfileUnchecked(s))
            .filter(Objects::nonNull)
            .filter(controlProfile -> controlProfile.active)
            .collect(Collectors.toList())
    );
    return profiles;
  }

  public void operateDevice(String deviceName, int value, Optional<Integer> pulseTime) {
    operateDevice(deviceName, value, pulseTime, systemConfigurationService.localDateTime());
  }

  public void operateDevice(String deviceName, int value, Optional<Integer> pulseTime,
      LocalDateTime start) {
    // The value is checked before the override is built, so a rejected value leaves any existing
    // override untouched.
    logicalDeviceService.checkValue(deviceName, value);
    ObeliskControlProgram program = getProgram(deviceName);
    // Emergency uses priority Integer.MAX_VALUE - 1 and direct Integer.MAX_VALUE - 2, so emergency
    // ranks above direct. The profile is kept only on the in-memory program and is not passed to
    // setDeviceProgram.
    program.directProfile = buildDirectProfile("DIRECT", Integer.MAX_VALUE - 2, value,
        pulseTime, start);
    // Nothing is recalculated here; the event lets its subscribers re-evaluate devices with the
    // new override in place.
    eventBus.post(new ControlRecalculateEvent());
  }

  public void operateDeviceOff(String deviceName) {
    ObeliskControlProgram program = getProgram(deviceName);
    // Clears only the direct override; an emergency override on the same device stays in force.
    program.directProfile = null;
    eventBus.post(new ControlRecalculateEvent());
  }

  public void emergencyDevice(String deviceName, int value, Optional<Integer> pulseTime) {
    emergencyDevice(deviceName, value, pulseTime, systemConfigurationService.localDateTime());
  }

  public void emergencyDevice(String deviceName, int value, Optional<Integer> pulseTime,
      LocalDateTime start) {
    logicalDeviceService.checkValue(deviceName, value);
    ObeliskControlProgram program = getProgram(deviceName);
    // Replaces any earlier emergency override on this device.
    program.emergencyProfile = buildDirectProfile("EMERGENCY", Integer.MAX_VALUE - 1, value,
        pulseTime, start);
    eventBus.post(new ControlRecalculateEvent());
  }

  public void emergencyDeviceOff(String deviceName) {
    ObeliskControlProgram program = getProgram(deviceName);
    program.emergencyProfile = null;
    eventBus.post(new ControlRecalculateEvent());
  }

  @Subscribe
  void logicalDeviceChanged(LogicalDeviceEvent event) {
    // A deleted device loses its program together with any overrides. Any other event adds an
    // empty program for a new name, without persisting it as getProgram does.
    if (event.getType() == EventType.DELETED) {
      if (programms.containsKey(event.getName())) {
        programms.remove(event.getName());
      }
    } else {
      if (!programms.containsKey(event.getName())) {
        programms.put(event.getName(), new ObeliskControlProgram(event.getName()));
      }
    }
  }

  /**
   * Builds a one-entry override profile whose time is the second of the day of start. Example:
   * start Tuesday 14:30:05 with a pulse of 60 gives time 52205 on TUESDAY only, which the pulse
   * check treats as in force from 14:30:05 up to 14:31:05. Without a pulse the entry is STANDARD
   * on all seven days.
   */
  private static ObeliskControlProfile buildDirectProfile(String name, int priority, int value,
      Optional<Integer> pulseTime, LocalDateTime start) {
    ObeliskControlProfile profile = new ObeliskControlProfile();
    profile.active = true;
    profile.name = name;
    profile.priority = priority;

    ObeliskControlProfileEntry entry = new ObeliskControlProfileEntry();
    entry.type = ObeliskEntryType.STANDARD;
    entry.value = value;
    entry.time = start.toLocalTime().toSecondOfDay();
    if (pulseTime.isPresent()) {
      entry.type = ObeliskEntryType.PULSE;
      entry.pulseDuration = pulseTime.get();
      entry.getWeekDays().add(start.getDayOfWeek());
    } else {
      entry.getWeekDays().addAll(
          Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY,
              DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY));
    }
    profile.getEntries().add(entry);
    return profile;
  }

  public int getValueForDeviceForCurrentDateTime(String deviceName) {
    // Taken in the configured time zone, so the local date and time match the wall clock used by
    // the schedules.
    ZonedDateTime timeToCheck = ZonedDateTime.now(systemConfigurationService.getTimeZone());
    return getValueForDeviceForDateTime(deviceName, timeToCheck);
  }

  @Override
  public int getValueForDeviceForDateTime(String deviceName, ZonedDateTime zonedDateTime) {
    LocalDateTime dateTime = zonedDateTime.toLocalDateTime();
    logger.debug("Get the value for the device {} at the date/time {}", deviceName, dateTime);
    // The device's startUpValue is the result when no astro value applies and no profile is in
    // force.
    int value = logicalDeviceService.getProfile(deviceName).startUpValue;

    Optional<ObeliskControlProfile> profile = getCurrentProfileForDevice(deviceName,
        dateTime);
    logger.debug("Found a matching profile {} for the date {}", profile, dateTime);

    ObeliskControlProgram program = getProgram(deviceName);

    // On the astro path the astro value is computed first and then overridden by a profile: an
    // astro profile's valueForAstro wins unless it is empty, and a non-astro profile's value
    // always wins. Overrides in force never reach this branch.
    if (takesAstroPath(program, profile)) {
      value = astroValueFor(dateTime, program.astroConfig);
      if (profile.isPresent()) {
        ObeliskControlProfile controlProfile = profile.get();
        if (controlProfile.isAstro()) {
          value = controlProfile.valueForAstro(dateTime).orElse(value);
        } else {
          value = controlProfile.value(zonedDateTime);
        }
      }
    } else {
      if (profile.isPresent()) {
        ObeliskControlProfile controlProfile = profile.get();
        value = controlProfile.value(zonedDateTime);
      }
    }
    return value;
  }

  /**
   * Astro values are used only for a non-TIME program while neither the direct nor the emergency
   * profile is in force; an expired pulse is not, so the astro path is taken again.
   */
  private static boolean takesAstroPath(ObeliskControlProgram program,
      Optional<ObeliskControlProfile> profileInForce) {
    // For example, a non-TIME program whose direct pulse has expired gets a named profile or
    // nothing here, so it returns to astro values.
    return program.programFunction != ObeliskProgramFunction.TIME
        && !profileInForce.filter(p -> p == program.directProfile || p == program.emergencyProfile).isPresent();
  }

  private int astroValueFor(LocalDateTime dateTime, ObeliskAstroConfig astroConfig) {
    ObeliskAstroService.Result result = this.astroService.calculatePoints(dateTime, astroConfig);
    LocalDateTime morning = result.getMorning();
    LocalDateTime evening = result.getEvening();
    // Day runs from morning inclusive to evening exclusive: with morning 06:00 and evening 20:00,
    // 06:00 counts as day and 20:00 as night.
    boolean isDay = (dateTime.isEqual(morning) || dateTime.isAfter(morning)) && dateTime.isBefore(evening);
    int value = 0;
    // Each mode maps day or night to 1 or 0; a mode with no case here leaves the value at 0.
    switch (astroConfig.getAstroMode()) {
      case PULSE:
        value = getAstroPulseValue(dateTime, astroConfig, morning, evening);
        break;
      case EVENING_OFF_MORNING_ON:
        value = BooleanUtils.toInteger(isDay);
        break;
      case EVENING_ON_MORNING_OFF:
        value = BooleanUtils.toInteger(!isDay);
        break;
    }
    return value;
  }

  private int getAstroPulseValue(LocalDateTime dateTime, ObeliskAstroConfig astroConfig, LocalDateTime morning, LocalDateTime evening) {
    // Each pulse lasts getPulseDuration seconds from its point, start inclusive and end exclusive.
    // For example, evening 19:42:00 with 120 seconds gives 1 from 19:42:00 up to, but not
    // including, 19:44:00.
    boolean inMorningPulse = dateTime.compareTo(morning) >= 0 && dateTime.isBefore(morning.plusSeconds(astroConfig.getPulseDuration()));
    boolean inEveningPulse = dateTime.compareTo(evening) >= 0 && dateTime.isBefore(evening.plusSeconds(astroConfig.getPulseDuration()));
    int value = 0;
    switch (astroConfig.getAstroPulseMode()) {
      case MORNING:
        value = BooleanUtils.toInteger(inMorningPulse);
        break;
      case EVENING:
        value = BooleanUtils.toInteger(inEveningPulse);
        break;
      case EVENING_MORNING:
        value = BooleanUtils.toInteger(inMorningPulse || inEveningPulse);
        break;
    }
    return value;
  }

  @Override
  public ZonedDateTime getNextCheckForDateTime(String deviceName, ZonedDateTime zonedDateTime) {
    LocalDateTime dateTime = zonedDateTime.toLocalDateTime();
    logger.debug("Get the next check for the device {} at the date/time {}", deviceName, dateTime);
    // Overrides are included even when their pulse is over, so their own next check still takes
    // part in the minimum.
    List<ObeliskControlProfile> profiles = getProfilesForDevice(deviceName);

    ObeliskControlProgram program = this.getProgram(deviceName);

    List<ZonedDateTime> times;

    // The same path as in getValueForDeviceForDateTime, so the next check is computed on the path
    // that decides the value.
    if (takesAstroPath(program, getCurrentProfileForDevice(deviceName, dateTime))) {
      // Astro profiles compute their next check on local time, which is then placed in the
      // caller's zone. The program's own next astro point is added, so a change of the astro value
      // is not missed.
      times = profiles.stream().map(obeliskControlProfile -> obeliskControlProfile.isAstro()
              ? obeliskControlProfile.nextCheckAstro(dateTime).atZone(zonedDateTime.getZone())
              : obeliskControlProfile.nextCheck(zonedDateTime))
              .collect(Collectors.toList());
      times.add(astroNextCheckFor(dateTime, program.astroConfig).atZone(zonedDateTime.getZone()));
    } else {
      times = profiles.stream().map(obeliskControlProfile -> obeliskControlProfile.nextCheck(zonedDateTime)).collect(Collectors.toList());
    }

    // The earliest candidate wins. With no candidates the next check is midnight at the start of
    // the following day in the same zone; for example, a call at 15:00 yields 00:00 of the next
    // day.
    return times.stream().min(ChronoZonedDateTime::compareTo)
            .orElse(dateTime.toLocalDate().plusDays(1).atStartOfDay().atZone(zonedDateTime.getZone()));
  }

  @Override
  public LocalDateTime getNextCheckForDateTimeLocal(String deviceName, ZonedDateTime zonedDateTime) {
    return getNextCheckForDateTime(deviceName, zonedDateTime).toLocalDateTime();
  }

  /**
   * Returns the next moment at which the astro value can change: the morning and evening points,
   * and for pulses also their end times.
   */
  private LocalDateTime astroNextCheckFor(LocalDateTime dateTime, ObeliskAstroConfig astroConfig) {
    ObeliskAstroService.Result result = this.astroService.calculatePoints(dateTime, astroConfig);
    LocalDateTime morning = result.getMorning();
    LocalDateTime evening = result.getEvening();
    List<LocalDateTime> dateTimes = new ArrayList<>();
    if (astroConfig.getAstroMode() == ObeliskAstroMode.PULSE) {
      switch (astroConfig.getAstroPulseMode()) {
        case MORNING:
          dateTimes.add(morning);
          dateTimes.add(morning.plusSeconds(astroConfig.getPulseDuration()));
          break;
        case EVENING:
          dateTimes.add(evening);
          dateTimes.add(evening.plusSeconds(astroConfig.getPulseDuration()));
          break;
        case EVENING_MORNING:
          dateTimes.add(morning);
          dateTimes.add(evening);
          dateTimes.add(morning.plusSeconds(astroConfig.getPulseDuration()));
          dateTimes.add(evening.plusSeconds(astroConfig.getPulseDuration()));
          break;
      }
    } else {
      dateTimes.addAll(Arrays.asList(morning, evening));
    }
    // Only points strictly after dateTime count. For example, with morning 06:10 and evening 19:50
    // in a non-pulse mode, a call at 20:00 finds none and returns the next midnight, when the
    // following day's points are computed.
    return dateTimes.stream().filter(dateTime::isBefore)
            .min(LocalDateTime::compareTo)
            .orElse(dateTime.toLocalDate().plusDays(1).atStartOfDay());
  }

  @Override
  public SelfTest.Result executeSelfTest() {
    // Each profile name referenced by any program that the profile service does not know adds one
    // message; a result with no messages means every reference resolved.
    Result result = new Result("ObeliskFlowControl");
    programms.forEach((device, obeliskControlProgram) -> {
      obeliskControlProgram.getProfileNames().forEach(profile -> {
        if (! controlProfileService.existProfile(profile)) {
          result.getMessages().add(String.format("The profile %s in program %s does not exist", profile, device));
        }
      });
    });
    return result;
  }
}
