/*
 * Keeps one control program per logical device in memory and works out which control profile and
 * output value apply to a device at a given moment. Programs are built in the constructor from the
 * logical device service, including any stored emergency profile, and later kept in line with
 * device events from the shared Guava event bus. Profile and program edits are checked against
 * device value limits and for distinct priorities among active profiles before they are stored,
 * and most changes post an event so listeners recalculate. Resolution tries emergency, then
 * direct, then the offline profile while disconnected, and only then the highest-priority active
 * scheduled profile; value and next-check lookups then walk that profile's entries, stepping back
 * a day at a time when needed.
 */
package de.ixsavel.stb.services;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.ixsavel.stb.api.ControlProfile;
import de.ixsavel.stb.api.ControlProfileCalendar;
import de.ixsavel.stb.api.ControlProfileEntry;
import de.ixsavel.stb.api.ControlProfilePulse;
import de.ixsavel.stb.api.OccurrencePer;
import de.ixsavel.stb.api.OccurrenceType;
import de.ixsavel.stb.api.PulseType;
import de.ixsavel.stb.api.StandardControlProgram;
import de.ixsavel.stb.api.obelisk.ObeliskProgramFunction;
import de.ixsavel.stb.connector.SmgwConnectorInfo;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.SmgwCommunicationEvent;
import de.ixsavel.stb.events.profile.ControlProfileEvent;
import de.ixsavel.stb.events.profile.ControlProgramEvent;
import de.ixsavel.stb.events.profile.ControlRecalculateEvent;
import de.ixsavel.stb.events.profile.LogicalDeviceEvent;
import de.ixsavel.stb.models.DirectControlProfile;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardFlowControlService implements CurrentProfileResolver, FlowControlService, SelfTest {

	private static final Logger logger = LoggerFactory.getLogger(StandardFlowControlService.class);

	/**
	 * Names and priorities for the in-memory synthetic profiles; both sit just below
	 * Integer.MAX_VALUE so they outrank stored profiles, with emergency one step above direct.
	 */
	private static final String EMERGENCY_PROFILE_NAME = "EMERGENCY";
	private static final int EMERGENCY_PROFILE_PRIO = Integer.MAX_VALUE - 1;
	private static final String DIRECT_PROFILE_NAME = "DIRECT";
	private static final int DIRECT_PROFILE_PRIO = Integer.MAX_VALUE - 2;

	private LogicalDeviceService logicalDeviceService;
	private StandardControlProfileService controlProfileService;
	private EventBus eventBus;
	private SystemConfigurationService systemConfigurationService;

	/**
	 * Programs keyed by device name: getProgram and device events add entries, saveProgram
	 * replaces them and device deletion removes them.
	 */
	private Map<String, StandardControlProgram> programms;
	private SmgwConnectorInfo smgwConnectorInfo;

	public StandardFlowControlService(LogicalDeviceService logicalDeviceService,
																		StandardControlProfileService controlProfileService, EventBus eventBus,
																		SystemConfigurationService systemConfigurationService, SmgwConnectorInfo smgwConnectorInfo) {
		this.logicalDeviceService = logicalDeviceService;
		this.controlProfileService = controlProfileService;
		this.eventBus = eventBus;
		this.systemConfigurationService = systemConfigurationService;

		// One program per listed device; Collectors.toMap without a merge function throws
		// IllegalStateException if two listed profiles share a device name.
		programms = logicalDeviceService.listProfiles().stream().map(p -> p.deviceName).map(s -> {
			StandardControlProgram program = new StandardControlProgram(s);
			program.getProfileNames().addAll(logicalDeviceService.getDeviceControlProfiles(s));
			program.offlineProfile = logicalDeviceService.getDeviceOfflineProfile(s);
			DirectControlProfile directControlProfileData = logicalDeviceService.getDeviceEmergencyProfileInfo(s);
			if (directControlProfileData != null) {
				// Rebuilds the emergency profile from the info that emergencyDevice stores; direct
				// profiles are never stored there, so every program starts without one.
				program.emergencyProfile = buildDirectProfile((directControlProfileData));
			}
			return program;
		}).collect(Collectors.toMap(p -> p.deviceName, p -> p));
		this.smgwConnectorInfo = smgwConnectorInfo;

		// Registered last, so the @Subscribe handlers only ever see fully assigned fields.
		eventBus.register(this);
	}

	/**
	 * A connection change alters whether the offline profile applies, so every communication event
	 * asks listeners to recalculate.
	 */
	@Subscribe
	public void handleSmgwCommunicationEvent(SmgwCommunicationEvent event) {
		logger.info("{} - conn status {}", event, smgwConnectorInfo.isConnected());
		eventBus.post(new ControlRecalculateEvent());
	}

	/**
	 * The synthetic profiles are filtered out by priority, not by name, so any stored profile
	 * carrying one of those two priorities is hidden as well.
	 */
	public List<ControlProfile> listProfiles() {
		return controlProfileService.listProfiles().stream().filter(
						controlProfile -> controlProfile.priority != EMERGENCY_PROFILE_PRIO && controlProfile.priority != DIRECT_PROFILE_PRIO)
				.collect(Collectors.toList());
	}

	public ControlProfile getProfile(String name) {
		return controlProfileService.getProfile(name);
	}

	public boolean saveProfile(ControlProfile profile) {
		// Programs that reference the profile by name; a profile in no program gives an empty
		// list, and allMatch below is then true, so no device check runs.
		List<StandardControlProgram> programsForProfile = programms.values().stream()
				.filter(controlProgram -> controlProgram.getProfileNames().contains(profile.name))
				.collect(Collectors.toList());
		int profileMaxValue = profile.maxValue();
		if (!programsForProfile.stream().allMatch(controlProgram -> {
					boolean allowed = logicalDeviceService.isValueAllowed(controlProgram.deviceName, profileMaxValue);
					if (!allowed) {
						logger.info("The maximum value {} for the profile {} is not allowed for the device {}", profileMaxValue, profile,
								controlProgram.deviceName);
					}
					return allowed;
				}
		)) {
			throw new InvalidServiceArgumentException("The maximum value for the control profile doesn't fit to a related device",
					Response.Status.BAD_REQUEST);
		}

		// Active stored profiles that share a program with this one; the name test in the next
		// check keeps this profile's own stored copy from clashing with itself. Example: program
		// holds A and active B, both priority 5, and A is saved with priority 5, so the save is
		// rejected.
		List<ControlProfile> profiles =
				programsForProfile.stream().flatMap(controlProgram -> controlProgram.getProfileNames().stream())
						.distinct().map(s -> controlProfileService.getProfile(s)).filter(Objects::nonNull)
						.filter(controlProfile -> controlProfile.active).collect(Collectors.toList());
		if (profiles.stream().anyMatch(
				controlProfile -> controlProfile.priority == profile.priority && !controlProfile.name.equals(profile.name))) {
			throw new InvalidServiceArgumentException("Same priorities for profiles in program", Response.Status.BAD_REQUEST);
		}

		// The event is posted only after storage succeeds; the return value is whatever the
		// profile service reports as created.
		boolean created = controlProfileService.saveProfile(profile);

		eventBus.post(new ControlProfileEvent(EventType.SAVED, profile.name));
		return created;
	}

	public void deleteProfile(String name) {
		controlProfileService.deleteProfile(name);
		// Removes the name from every program, clears the offline profile that pointed to it and
		// stores each program that held it, as saveProgram stores it.
		programms.values().forEach(controlProgram -> {
			boolean held = controlProgram.getProfileNames().remove(name);
			if (controlProgram.hasOfflineProfile() && controlProgram.offlineProfile.equals(name)) {
				controlProgram.offlineProfile = null;
				held = true;
			}
			// Only programs that actually referenced the deleted name are written back, so
			// unrelated devices are left untouched.
			if (held) {
				logicalDeviceService.setDeviceProgram(controlProgram.deviceName, controlProgram.getProfileNames(),
						ObeliskProgramFunction.TIME, null, controlProgram.offlineProfile);
			}
		});

		eventBus.post(new ControlProfileEvent(EventType.DELETED, name));
	}

	public ControlProfile activateProfile(String name, boolean active) {
		// The profile must exist; the result is dereferenced with no null check.
		ControlProfile profile = getProfile(name);

		profile.active = active;

		List<StandardControlProgram> programsForProfile = programms.values().stream()
				.filter(controlProgram -> controlProgram.getProfileNames().contains(profile.name))
				.collect(Collectors.toList());

		// Other active profiles in the same programs, with this profile excluded by name so its
		// stored copy never counts as a clash.
		List<ControlProfile> profiles =
				programsForProfile.stream().flatMap(controlProgram -> controlProgram.getProfileNames().stream())
						.distinct().map(s -> controlProfileService.getProfile(s)).filter(Objects::nonNull)
						.filter(controlProfile -> controlProfile.active && !controlProfile.name.equals(name))
						.collect(Collectors.toList());

		if (profiles.stream().anyMatch(controlProfile -> controlProfile.priority == profile.priority)) {
			throw new InvalidServiceArgumentException("Same priorities for profiles in program", Response.Status.BAD_REQUEST);
		}

		controlProfileService.saveProfile(profile);

		eventBus.post(new ControlProfileEvent(EventType.SAVED, profile.name));
		return profile;
	}

	public List<StandardControlProgram> listPrograms() {
		// Returns a new list ordered by device name, since the map itself has no defined order.
		return programms.values().stream().sorted(Comparator.comparing(o -> o.deviceName))
				.collect(Collectors.toList());
	}

	public StandardControlProgram getProgram(String deviceName) {
		// An unknown device gets an empty program that is stored both in the device service and
		// here, so this method never returns null.
		if (!programms.containsKey(deviceName)) {
			StandardControlProgram program = new StandardControlProgram();

			program.deviceName = deviceName;

			logicalDeviceService
					.setDeviceProgram(program.deviceName, program.getProfileNames(), ObeliskProgramFunction.TIME, null, null);
			programms.put(deviceName, program);
		}
		return programms.get(deviceName);
	}

	public void saveProgram(StandardControlProgram program) {
		if (!programms.containsKey(program.deviceName)) {
			throw new NotFoundException("Unknown device " + program.deviceName);
		}
		// Runs before validation and before the put below, so the incoming object is prepared from
		// the program it is about to replace.
		program.fillTransientValues(programms.get(program.deviceName));

		if (!controlProfileService.existProfiles(program.getProfileNames())) {
			throw new InvalidServiceArgumentException("At least one control profile is unknown", Response.Status.BAD_REQUEST);
		}
		// The offline profile is checked separately because it is held outside the profile name
		// list.
		if (program.hasOfflineProfile() && !controlProfileService.existProfiles(Collections.singleton(program.offlineProfile))) {
			throw new InvalidServiceArgumentException("The offline profile is unknown", Response.Status.BAD_REQUEST);
		}
		List<ControlProfile> profiles = program.getProfileNames().stream().map(s -> controlProfileService.getProfile(s))
				.filter(Objects::nonNull).collect(Collectors.toList());
		if (profiles.stream().anyMatch(
				controlProfile -> !logicalDeviceService.isValueAllowed(program.deviceName, controlProfile.maxValue()))) {
			throw new InvalidServiceArgumentException("At least one control profile entry value doesn't fit to the device",
					Response.Status.BAD_REQUEST);
		}
		// Groups active profiles by priority; any group of two or more is rejected. Example:
		// active A and B at priority 3 form one group of two, which fails, while an inactive C at
		// 3 is ignored.
		if (profiles.stream().filter(controlProfile -> controlProfile.active).collect(Collectors.groupingBy(o -> o.priority))
				.values().stream().anyMatch(l -> l.size() > 1)) {
			throw new InvalidServiceArgumentException("Same priorities for profiles in program", Response.Status.BAD_REQUEST);
		}
		// The map is updated before the device service is written, using the same TIME function
		// and null argument as deleteProfile and getProgram.
		programms.put(program.deviceName, program);

		logicalDeviceService.setDeviceProgram(program.deviceName, program.getProfileNames(), ObeliskProgramFunction.TIME, null,
				program.offlineProfile);

		eventBus.post(new ControlProgramEvent(EventType.SAVED, program.deviceName));
	}

	@Override
	public Optional<String> getCurrentProfileNameForDevice(String deviceName, LocalDateTime dateTime) {
		// A profile with a null name yields an empty result rather than an Optional holding null.
		return getCurrentProfileForDevice(deviceName, dateTime).flatMap(controlProfile -> Optional.ofNullable(controlProfile.name));
	}

	Optional<ControlProfile> getCurrentProfileForDevice(String deviceName, LocalDateTime dateTime) {
		StandardControlProgram program;
		try {
			// getProgram creates missing programs, so an unknown device name resolves against an
			// empty program rather than failing.
			program = getProgram(deviceName);
		} catch (NotFoundException ex) {
			logger.warn("Could not get the program for the device {}", deviceName);
			return Optional.empty();
		}
		logger.debug("Check program {}", program);

		// A non-pulse emergency profile applies at any time. A pulse one applies only from its
		// start up to but not including start plus duration; for example, start 10:00:00 with 600
		// seconds covers 10:00:00 to 10:09:59. Outside that window resolution falls through to the
		// next layer, and the expired profile stays set.
		if (program.hasEmergencyProfile()) {
			ControlProfileCalendar calendar = program.emergencyProfile.getCalendars().get(0);
			ControlProfileEntry entry = program.emergencyProfile.getEntries().get(0);

			if (entry.pulseConfig.getType() != PulseType.PULSE) {
				return Optional.of(program.emergencyProfile);
			} else {
				// The calendar holds the start year in its occurrence field, as buildDirectProfile
				// writes it, which lets the exact start date be rebuilt here.
				LocalDate profileStartDate =
						LocalDate.of(calendar.getOccurrence(), calendar.getMonth(), calendar.getDay());
				LocalDateTime profileStart = profileStartDate.atTime(entry.localTime());
				LocalDateTime profileEnd = profileStart.plusSeconds(entry.pulseConfig.getDuration());

				if ((dateTime.compareTo(profileStart) >= 0) && dateTime.isBefore(profileEnd)) {
					return Optional.of(program.emergencyProfile);
				}
			}
		}

		// Same window rule as the emergency block, but reached only when no emergency profile
		// applies.
		if (program.hasDirectProfile()) {
			ControlProfileCalendar calendar = program.directProfile.getCalendars().get(0);
			ControlProfileEntry entry = program.directProfile.getEntries().get(0);

			if (entry.pulseConfig.getType() != PulseType.PULSE) {
				return Optional.of(program.directProfile);
			} else {
				LocalDate profileStartDate =
						LocalDate.of(calendar.getOccurrence(), calendar.getMonth(), calendar.getDay());
				LocalDateTime profileStart = profileStartDate.atTime(entry.localTime());
				LocalDateTime profileEnd = profileStart.plusSeconds(entry.pulseConfig.getDuration());

				if ((dateTime.compareTo(profileStart) >= 0) && dateTime.isBefore(profileEnd)) {
					return Optional.of(program.directProfile);
				}
			}
		}
		// The offline profile is used only while the connector reports no connection; if its
		// stored profile is missing, resolution falls through to the schedule.
		if (!smgwConnectorInfo.isConnected() && program.hasOfflineProfile()) {
			ControlProfile controlProfile = controlProfileService.getProfile(program.offlineProfile);
			if (controlProfile != null) {
				return Optional.of(controlProfile);
			}
		}

		// Highest priority wins among active profiles whose calendars match the date;
		// Stream.sorted is stable on this ordered stream, so equal priorities keep list order and
		// findFirst takes the earlier name. With no match the result is empty.
		return program.getProfileNames().stream().map(s -> controlProfileService.getProfile(s)).filter(Objects::nonNull)
				.filter(controlProfile -> isControlProfileAvailable(controlProfile, dateTime.toLocalDate()))
				.sorted(Comparator.comparing((ControlProfile o) -> o.priority).reversed()).findFirst();
	}

	public void operateDevice(String deviceName, int value, Optional<Integer> pulseTime) {
		// The configured system local time becomes the start of the direct profile.
		operateDevice(deviceName, value, pulseTime, systemConfigurationService.localDateTime());
	}

	public void operateDevice(String deviceName, int value, Optional<Integer> pulseTime, LocalDateTime start) {
		// The value is checked before any state changes. The new direct profile replaces the
		// previous one in memory only.
		logicalDeviceService.checkValue(deviceName, value);

		StandardControlProgram program = getProgram(deviceName);
		program.directProfile = buildDirectProfile(false, value, pulseTime, start);

		eventBus.post(new ControlRecalculateEvent());
	}

	public void operateDeviceOff(String deviceName) {
		// Only the direct profile is cleared; an emergency profile stays in force.
		StandardControlProgram program = getProgram(deviceName);
		program.directProfile = null;

		eventBus.post(new ControlRecalculateEvent());
	}

	public void emergencyDevice(String deviceName, int value, Optional<Integer> pulseTime) {
		emergencyDevice(deviceName, value, pulseTime, systemConfigurationService.localDateTime());
	}

	public void emergencyDevice(String deviceName, int value, Optional<Integer> pulseTime, LocalDateTime start) {
		logicalDeviceService.checkValue(deviceName, value);

		StandardControlProgram program = getProgram(deviceName);
		// An absent pulse time is stored as null, and buildDirectProfile(DirectControlProfile)
		// turns it back into an empty Optional.
		DirectControlProfile directControlProfile = new DirectControlProfile(true, value, pulseTime.orElse(null), start);
		program.emergencyProfile = buildDirectProfile(directControlProfile);
		// Storing the info lets the constructor rebuild this emergency profile later.
		logicalDeviceService.setDeviceEmergencyProfileInfo(deviceName, directControlProfile);

		eventBus.post(new ControlRecalculateEvent());
	}

	public void emergencyDeviceOff(String deviceName) {
		StandardControlProgram program = getProgram(deviceName);

		// Stored info is cleared only when an emergency profile is held in memory.
		if (program.emergencyProfile != null) {
			logicalDeviceService.setDeviceEmergencyProfileInfo(deviceName, null);
		}
		program.emergencyProfile = null;
		eventBus.post(new ControlRecalculateEvent());
	}

	@Subscribe
	void logicalDeviceChanged(LogicalDeviceEvent event) {
		// Keeps the map in line with the device list; a new device gets an empty program, and for
		// any other event type an existing program is kept as it is.
		if (event.getType() == EventType.DELETED) {
			if (programms.containsKey(event.getName())) {
				programms.remove(event.getName());
			}
		} else {
			if (!programms.containsKey(event.getName())) {
				programms.put(event.getName(), new StandardControlProgram(event.getName()));
			}
		}
	}

	/**
	 * Inactive profiles are never available, and a profile with no calendars never matches.
	 */
	private static boolean isControlProfileAvailable(ControlProfile controlProfile, LocalDate localDate) {
		return controlProfile.active && controlProfile.getCalendars().stream()
				.anyMatch(calendar -> calendar.matches(localDate));
	}

	private static ControlProfile buildDirectProfile(DirectControlProfile directControlProfile) {
		return buildDirectProfile(directControlProfile.isEmergency(), directControlProfile.getValue(),
				Optional.ofNullable(directControlProfile.getPulseTime()), directControlProfile.getStart());
	}

	/**
	 * Builds a one-entry, one-calendar profile: the entry fires at the start's time of day and the
	 * calendar is pinned to the start date by storing the year as its occurrence. Example: start
	 * 14:30:15 with a pulse of 60 gives a PULSE entry at 14:30:15 lasting 60 seconds; without a
	 * pulse the type stays at the ControlProfilePulse default, and resolution treats any non-PULSE
	 * type as always in force.
	 */
	private static ControlProfile buildDirectProfile(boolean emergency, int value, Optional<Integer> pulseTime,
																									 LocalDateTime start) {
		ControlProfile profile = new ControlProfile();

		profile.active = true;
		if (emergency) {
			profile.name = EMERGENCY_PROFILE_NAME;
			profile.priority = EMERGENCY_PROFILE_PRIO;
		} else {
			profile.name = DIRECT_PROFILE_NAME;
			profile.priority = DIRECT_PROFILE_PRIO;
			profile.priority = DIRECT_PROFILE_PRIO;
		}

		ControlProfileEntry entry = new ControlProfileEntry();
		entry.value = value;
		// Only hour, minute and second are kept; nanoseconds of the start are dropped.
		LocalTime startTime = start.toLocalTime();
		entry.hour = startTime.getHour();
		entry.minute = startTime.getMinute();
		entry.second = startTime.getSecond();
		entry.pulseConfig = new ControlProfilePulse();
		pulseTime.ifPresent(integer -> {
			entry.pulseConfig.setType(PulseType.PULSE);
			entry.pulseConfig.setDuration(integer);
		});
		profile.getEntries().add(entry);

		LocalDate startDate = start.toLocalDate();
		ControlProfileCalendar calendar = new ControlProfileCalendar();
		calendar.setOccurrencePer(OccurrencePer.YEAR);
		calendar.setOccurrenceType(OccurrenceType.TIME);
		calendar.setDay(startDate.getDayOfMonth());
		calendar.setMonth(startDate.getMonth());
		calendar.setOccurrence(startDate.getYear());
		profile.getCalendars().add(calendar);
		return profile;
	}


	public int getValueForDeviceForCurrentDateTime(String deviceName) {
		// Now in the configured zone, not the JVM default.
		ZonedDateTime timeToCheck = ZonedDateTime.now(systemConfigurationService.getTimeZone());
		return getValueForDeviceForDateTime(deviceName, timeToCheck);
	}

	@Override
	public int getValueForDeviceForDateTime(String deviceName, ZonedDateTime zonedDateTime) {
		// The zone is dropped and all further work uses local time; the recursion starts at depth
		// 0 with every entry type allowed and the requested time as the original time.
		LocalDateTime dateTime = zonedDateTime.toLocalDateTime();
		return getValueForDeviceForDateTime(deviceName, dateTime, dateTime, false, 0);
	}

	/**
	 * This private method get for a given date the corresponding device value.
	 *
	 * @param deviceName   the device name
	 * @param dateTime     the next time to check
	 * @param orgDateTime  the original start date/time
	 * @param persitOnly   only persist profile entries are valid now
	 * @param depth        depth to check
	 * @return the device value
	 */
	private int getValueForDeviceForDateTime(String deviceName, LocalDateTime dateTime, LocalDateTime orgDateTime,
																																			 boolean persitOnly, int depth) {
		logger.debug("Get the value for the device {} at the date/time {} depth={}", deviceName, dateTime, depth);

		LocalDate checkDate = dateTime.toLocalDate();
		LocalTime checkTime = dateTime.toLocalTime();
		Optional<ControlProfile> profile = getCurrentProfileForDevice(deviceName, dateTime);
		logger.debug("Found a matching profile {} for the date {}", profile, checkDate);

		// The device start-up value is the result whenever no profile applies, no entry is found,
		// or the depth limit is reached.
		int value = logicalDeviceService.getProfile(deviceName).startUpValue;

		// DayOfWeek has seven values, so the search steps back at most seven times before giving
		// up.
		if (depth >= DayOfWeek.values().length) {
			logger.debug("Checked one week, return the current device value");
			return value;
		}

		if (profile.isPresent()) {
			ControlProfile controlProfile = profile.get();
			// Entries at or before the time of day; once persitOnly is set, only PERSISTENT
			// entries count, so earlier pulses are skipped.
			List<ControlProfileEntry> entriesBefore =
					controlProfile.getSortedEntries().stream().filter(
									entry -> (!persitOnly || (entry.pulseConfig.getType() == PulseType.PERSISTENT))
											&& (entry.localTime().compareTo(checkTime) <= 0))
							.collect(Collectors.toList());
			if (entriesBefore.isEmpty()) {
				logger.debug("No entry before in this profile, check the previous day");
				// Continues at 23:59:59 of the previous day with the profile resolved again for
				// that date. Example: asked at 06:00 when the first entry is 08:00, the next call
				// checks the previous day at 23:59:59 with depth 1.
				value = getValueForDeviceForDateTime(deviceName, checkDate.atStartOfDay().minusSeconds(1), orgDateTime,
						persitOnly, (depth + 1));
			} else {
				// The latest entry at or before the time of day is the one in force.
				ControlProfileEntry entryBefore = Collections.max(entriesBefore, Comparator.comparing(ControlProfileEntry::localTime));
				logger.debug("Found an entry with an value {}", entryBefore);

				if (entryBefore.pulseConfig.getType() == PulseType.PULSE) {
					// The pulse end is compared with the original requested time, not the
					// stepped-back time, so a pulse from the previous evening still counts.
					// Example: a pulse at 23:50 lasting 1200 seconds ends at 00:10, so a request
					// at 00:05 reaches it through the step back and gets its value.
					LocalDateTime pulseEndTime = checkDate.atTime(entryBefore.localTime())
							.plusSeconds(entryBefore.pulseConfig.getDuration());
					if (orgDateTime.isBefore(pulseEndTime)) {
						logger.debug("Still in pulse");
						value = entryBefore.value;
					} else {
						logger.debug("Time is after pulse ended, check for the value before the pulse");
						// Looks one second before the pulse starts and only at persistent entries,
						// to find the level the pulse returned to.
						value = getValueForDeviceForDateTime(deviceName, checkDate.atTime(entryBefore.localTime())
								.minusSeconds(1), orgDateTime, true, (depth + 1));
					}
				} else {
					value = entryBefore.value;
				}
			}
		}
		return value;
	}

	@Override
	public ZonedDateTime getNextCheckForDateTime(String deviceName, ZonedDateTime dateTime) {
		// The local result is placed back in the zone of the input.
		return getNextCheckForDateTimeLocal(deviceName, dateTime).atZone(dateTime.getZone());
	}

	@Override
	public LocalDateTime getNextCheckForDateTimeLocal(String deviceName, ZonedDateTime zonedDateTime) {
		// The next check is the earliest of three candidates: next midnight, the nearest pulse
		// end, and the next entry today. Example: at 13:00, with a pulse ending 13:30 and the next
		// entry at 15:00, the result is 13:30.
		LocalDateTime dateTime = zonedDateTime.toLocalDateTime();
		logger.debug("Get the next check for the device {} at the date/time {}", deviceName, dateTime);

		Optional<ControlProfile> profile = getCurrentProfileForDevice(deviceName, dateTime);
		logger.debug("Found a matching profile {}", profile);

		Optional<LocalDateTime> pulseEntryBefore = getNearestPulseEntryEndTime(deviceName, dateTime, profile);

		// Next midnight is the default, so calendars are evaluated again when the date changes.
		LocalDateTime result = dateTime.toLocalDate().plusDays(1).atStartOfDay();
		if (pulseEntryBefore.isPresent() && pulseEntryBefore.get().isBefore(result)) {
			result = pulseEntryBefore.get();
		}

		if (profile.isPresent()) {
			ControlProfile controlProfile = profile.get();
			// The earliest entry time that getEntriesAfter returns for the current time of day,
			// placed on today's date.
			Optional<LocalTime> entryAfter = controlProfile.getEntriesAfter(dateTime.toLocalTime()).stream()
					.map(ControlProfileEntry::localTime).min(LocalTime::compareTo);

			if (entryAfter.isPresent()) {
				LocalDateTime afterDateTime = dateTime.toLocalDate().atTime(entryAfter.get());
				if (afterDateTime.isBefore(result)) {
					result = afterDateTime;
				}
			}
		}

		// Applied last so that whichever candidate won is adjusted.
		result = correctForDST(result);

		return result;
	}

	private Optional<LocalDateTime> getNearestPulseEntryEndTime(String deviceName, LocalDateTime dateTime,
																															Optional<ControlProfile> profile) {
		List<LocalDateTime> entries = new ArrayList<>();
		// End times of pulse entries in today's profile that started before the given time.
		profile.ifPresent(controlProfile -> entries.addAll(controlProfile.getEntriesBefore(dateTime.toLocalTime()).stream()
				.filter(entry -> entry.pulseConfig.getType() == PulseType.PULSE).map(
						entry -> dateTime.toLocalDate().atTime(entry.localTime()).plusSeconds(entry.pulseConfig.getDuration()))
				.collect(Collectors.toList())));

		// The previous day is checked at 23:59:59, so pulses that started yesterday and run past
		// midnight are also found. Example: yesterday 23:40 plus 1800 seconds ends today at 00:10,
		// which is returned for a request at 00:05.
		LocalDateTime dateTimeDayBefore = dateTime.toLocalDate().atStartOfDay().minusSeconds(1);
		Optional<ControlProfile> profileDayBefore = getCurrentProfileForDevice(deviceName, dateTimeDayBefore);
		profileDayBefore.ifPresent(controlProfile -> entries.addAll(
				controlProfile.getEntriesBefore(dateTimeDayBefore.toLocalTime()).stream()
						.filter(entry -> entry.pulseConfig.getType() == PulseType.PULSE).map(
								entry -> dateTimeDayBefore.toLocalDate().atTime(entry.localTime())
										.plusSeconds(entry.pulseConfig.getDuration()))
						.collect(Collectors.toList())));

		// Only end times strictly after the given time count; if none remain the result is empty.
		return entries.stream().filter(localDateTime -> localDateTime.isAfter(dateTime)).min(LocalDateTime::compareTo);
	}

	private LocalDateTime correctForDST(LocalDateTime result) {
		ZoneId zoneId = systemConfigurationService.getTimeZone();
		// getTransition returns a transition only when the local time falls in a gap or an
		// overlap, and null otherwise.
		ZoneOffsetTransition transition = zoneId.getRules().getTransition(result);

		// A time inside a spring gap is moved back to the gap's start; for a gap from 02:00 to
		// 03:00, 02:30 becomes 02:00. In an overlap the before-time is the later local time, so
		// the result stays as it is.
		if ((transition != null) && transition.getDateTimeBefore().isBefore(result)) {
			return transition.getDateTimeBefore();
		}
		return result;
	}

	@Override
	public SelfTest.Result executeSelfTest() {
		SelfTest.Result result = new SelfTest.Result("FlowControl");

		// Adds one message for each program profile name that the profile service does not know;
		// the result carries no other finding.
		programms.forEach(
				(device, controlProgram) -> controlProgram.getProfileNames().forEach(profile -> {
					if (!controlProfileService.existProfile(profile)) {
						result.getMessages().add(String.format("The profile %s in program %s does not exist", profile, device));
					}
				}));

		return result;
	}

}
