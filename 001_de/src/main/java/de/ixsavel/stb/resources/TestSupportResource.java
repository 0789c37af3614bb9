package de.ixsavel.stb.resources;

import ch.qos.logback.classic.Level;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.io.ByteStreams;

import de.ixsavel.stb.api.LogicalDeviceInfo;
import de.ixsavel.stb.api.Relay;
import de.ixsavel.stb.api.SystemDate;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.events.profile.ControlRecalculateEvent;
import de.ixsavel.stb.services.CommunicationProfileService;
import de.ixsavel.stb.services.ControlProfileUtil;
import de.ixsavel.stb.services.FlowControlService;
import de.ixsavel.stb.services.LedService;
import de.ixsavel.stb.services.LogicalDeviceService;
import de.ixsavel.stb.services.RelayService;
import de.ixsavel.stb.services.SystemConfigurationService;
import de.ixsavel.stb.services.UpdateProfileService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource to support the test operations
 *
 */
@Api(value = "Testsupport")
@Path("/testsupport")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class TestSupportResource
{
    private static final Logger logger = LoggerFactory.getLogger(TestSupportResource.class);
    private LogicalDeviceService logicalDeviceService;
    private ControlProfileUtil controlProfileUtil;
    private CommunicationProfileService communicationProfileService;
    private UpdateProfileService updateProfileService;
    private FlowControlService flowControlService;
    private SystemConfigurationService systemConfigurationService;
    private RelayService relayService;
    private LedService ledService;
    private ApplicationConfig applicationConfig;
    private EventBus eventBus;

    @Context
    private UriInfo uriInfo;

    /**
     * Constructor with injection for general system services
     * 
     * @param logicalDeviceService
     *            Injected logical device service
     * @param controlProfileUtil
     *            Injected control profile service
     * @param communicationProfileService
     *            Injected communicationprofile service
     * @param updateProfileService
     *            Injected update profile service
     * @param flowControlService
     *            Injected flow control service
     * @param systemConfigurationService
     *            Injected configuration service
     * @param relayService
     *            Injected relay service
     * @param ledService 
     *            Injected led service
     * @param applicationConfig
     *            Injected configuration
     * @param eventBus
     *            Injected event bus
     */
    @Inject
    public TestSupportResource(LogicalDeviceService logicalDeviceService, ControlProfileUtil controlProfileUtil,
            CommunicationProfileService communicationProfileService, UpdateProfileService updateProfileService,
            FlowControlService flowControlService, SystemConfigurationService systemConfigurationService,
            RelayService relayService, LedService ledService, ApplicationConfig applicationConfig, EventBus eventBus)
    {
        this.logicalDeviceService = logicalDeviceService;
        this.controlProfileUtil = controlProfileUtil;
        this.communicationProfileService = communicationProfileService;
        this.updateProfileService = updateProfileService;
        this.flowControlService = flowControlService;
        this.systemConfigurationService = systemConfigurationService;
        this.relayService = relayService;
        this.ledService = ledService;
        this.applicationConfig = applicationConfig;
        this.eventBus = eventBus;
    }

    /**
     * Liefert die aktuelle Systemzeit
     *
     * @responseMessage 200
     *            Die aktuelle Systemzeit
     * @responseMessage 500
     *            Ein interner Fehler ist aufgetreten
     * @return Current system time
     */
    @GET
    @Path("datetime")
    @ApiOperation(value = "Systemzeit lesen", notes = "Diese Funktion liefert die aktuelle Systemzeit", tags = {
        "Testsupport" }, response = SystemDate.class)
    public SystemDate getSystemTime()
    {
        return new SystemDate();
    }

    /**
     * Setzt eine neue Systemzeit
     *
     * @param systemDate
     *            The new system date
     * @responseMessage 200
     *            Die aktuelle Systemzeit
     * @responseMessage 500
     *            Ein interner Fehler ist aufgetreten
     * @return Current system time
     * @throws IOException
     *             System execution failed
     * @throws InterruptedException
     *             Execution was interrupted
     */
    @POST
    @Path("datetime")
    @ApiOperation(value = "Systemzeit setzten", notes = "Diese Funktion setzt die aktuelle Systemzeit", tags = {
        "Testsupport" }, response = SystemDate.class)
    public SystemDate setSystemTime(@ApiParam @Valid @NotNull SystemDate systemDate)
        throws IOException, InterruptedException
    {
        ZonedDateTime newDateTimeUtc = systemDate.getSystemDate().withZoneSameInstant(ZoneId.of("Z"));

        logger.info("Set system date to UTC datetime {}", newDateTimeUtc.toLocalDateTime());

        // DateTime should not be before 1970-01-01
        if (newDateTimeUtc.toLocalDate().isBefore(LocalDate.ofEpochDay(0)))
        {
            throw new InvalidServiceArgumentException(String.format("The given date time is before %s",
                    ZonedDateTime.of(LocalDate.ofEpochDay(0).atStartOfDay(), ZoneId.of("Z"))), Response.Status.BAD_REQUEST);
        }

        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(applicationConfig.setDateCommand(), newDateTimeUtc.toLocalDateTime().toString());
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();
        int processResult = process.waitFor();
        String ouput = new String(ByteStreams.toByteArray(process.getInputStream()), StandardCharsets.UTF_8);
        logger.debug("Set date result {}, output {}", processResult, ouput);
        if (processResult != 0)
        {
            logger.error("Could not set the date. result {}, output {}", processResult, ouput);
            throw new InvalidServiceArgumentException("Could not set the date. Return value=" + processResult);
        }

        eventBus.post(new ControlRecalculateEvent());
        return new SystemDate();
    }

    /**
     * Setzt alle logischen Geräte auf ihren Startwert zurück.
     *
     * @responseMessage 200 Die aktuelle Liste wurde zurückgegeben
     * @responseMessage 500 Ein interner Fehler ist aufgetreten
     * @return Liste aller logischen Geräte
     */
    @GET
    @Path("reset-devices")
    @ApiOperation(value = "Geräte zurücksetzten", notes = "Diese Funktion setzt alle gespeicherten logischen Geräte auf ihren Startwert zurück. Wenn kein Startwert gegeben war, dann wird 0 als Wert angenommen.", tags = {
            "Testsupport" }, response = LogicalDeviceInfo.class, responseContainer = "List")
    public List<LogicalDeviceInfo> resetLogicalDevices()
    {
        return logicalDeviceService.resetDevices();
    }

    /**
     * Get the list of relays
     *
     * @responseMessage 200 Die aktuelle Liste der Relais wurde zurückgegeben
     * @responseMessage 500 Ein interner Fehler ist aufgetreten
     * @return Liste der Relais
     */
    @GET
    @Path("relays")
    @ApiOperation(value = "Relaisliste", notes = "Diese Funktion liefert die vorhandenen Relais zurück.", tags = {
            "Testsupport" }, response = Relay.class, responseContainer = "List")
    public List<Relay> relays()
    {
        return relayService.getAll();
    }

    /**
     * Triggers the given relay
     *
     * @param name
     *            The name of the relay
     * @param value
     *            The new value
     *
     * @responseMessage 200 Das angegebene Relais wurde erfolgreich geschaltet
     * @responseMessage 500 Ein interner Fehler ist aufgetreten
     */
    @GET
    @Path("trigger-relay/{name}/{value}")
    @ApiOperation(value = "Relais ansteuern", notes = "Diese Funktion schaltet Relais.", tags = {
            "Testsupport" })
    public void triggerRelay(@ApiParam("Der Name des Relais") @PathParam("name") String name,
            @ApiParam(value = "Der Wert, der gesetzt werden soll", allowableValues = "0,1") @PathParam("value") int value)
    {
        relayService.triggerRelay(name, value);
    }

    /**
     * Sets all relays to the given value
     *
     * @param value
     *            The new relay value
     *
     * @responseMessage 200 Alle Relais wurden erfolgreich geschaltet
     * @responseMessage 500 Ein interner Fehler ist aufgetreten
     */
    @GET
    @Path("trigger-relays/{value}")
    @ApiOperation(value = "Alle Relais gleichzeitig ansteuern", notes = "Diese Funktion schaltet Relais.", tags = {
            "Testsupport" })
    public void triggerRelays(@ApiParam(value = "Der Wert, der gesetzt werden soll", allowableValues = "0,1") @PathParam("value") int value)
    {
        relayService.triggerAllRelays(value);
    }

    /**
     * Get the list of leds
     *
     * @responseMessage 200 Die aktuelle Liste der Leds wurde zurückgegeben
     * @responseMessage 500 Ein interner Fehler ist aufgetreten
     * @return Liste der Leds
     */
    @GET
    @Path("leds")
    @ApiOperation(value = "LED Liste", notes = "Diese Funktion liefert die Namen der vorhandenen LEDs zurück.", tags = {
            "Testsupport" }, response = String.class, responseContainer = "List")
    public List<String> ledNames()
    {
        return Arrays.asList(applicationConfig.leds());
    }

    /**
     * Triggers the given led
     *
     * @param name
     *            The name of the led
     * @param value
     *            The new value
     *
     * @responseMessage 200 Die angegebene LEd wurde erfolgreich geschaltet
     * @responseMessage 500 Ein interner Fehler ist aufgetreten
     * @return Response
     */
    @GET
    @Path("trigger-led/{name}/{value}")
    @ApiOperation(value = "LED ansteuern", notes = "Diese Funktion schaltet die angegebene LED", tags = {
        "Testsupport" })
    public Response triggerLed(@ApiParam("Der Name der LED") @PathParam("name") String name,
            @ApiParam(value = "Der Wert, der gesetzt werden soll", allowableValues = "OFF,ON,BLINK") @PathParam("value") String value)
    {
        switch (value)
        {
            case "ON":
                ledService.on(name);
                break;
            case "OFF":
                ledService.off(name);
                break;
            case "BLINK":
                ledService.blink(name);
                break;
            default:
        }
        return Response.ok().build();
    }

    /**
     * Gibt einfach den übergebenen Wert zurück. Kann verwendet werden, um
     * Schnittstelle zu testen
     *
     * @param text
     *            Text der zurückgeliefert werden soll
     *
     * @responseMessage 200 Optionen erfolgreich geliefert
     * @responseMessage 500 Ein interner Fehler ist aufgetreten
     * @return Map mit dem eingegebenen Wert (map{ key:"text", value: text} )
     */
    @GET
    @Path("echo/{text}")
    @ApiOperation(value = "Echo für Schittstellentest", tags = {
        "Testsupport" }, responseContainer = "Map")
    public Map echo(@ApiParam("Der Wert, der zurückgeliefert werden soll") @PathParam("text") String text)
    {
        return ImmutableMap.of("text", text);
    }

    /**
     * Sets the given logging level for the application logger
     *
     * @param levelName
     *            The new logging level. One of ERROR, WARNING, INFO or DEBUG
     * @return  Always {@link Response#ok()}
     */
    @GET
    @Path("loglevel/{level}")
    @ApiOperation(value = "Loglevel setzen", tags = {
        "Testsupport" })
    public Response setLogLevel(@ApiParam(value = "Der Wert, der gesetzt werden soll", allowableValues = "ERROR,WARNING,INFO,DEBUG") @PathParam("level") String levelName)
    {
        ch.qos.logback.classic.Logger applicationLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("de.ixsavel.stb");
        // Logback names this level WARN
        Level level = Level.toLevel("WARNING".equalsIgnoreCase(levelName) ? "WARN" : levelName);
        applicationLogger.setLevel(level);
        return Response.ok().build();
    }

    /**
     * Deletes all defined profiles
     *
     * @param all
     *            If true, then all profile types will be deleted
     * @responseMessage 200 Auf alles Profile wurden erfolgreich gelöscht
     * @responseMessage 500 Ein interner Fehler ist aufgetreten
     * @return Always {@link Response#ok()}
     */
    @GET
    @Path("delete-profiles")
    @ApiOperation(value = "Profile löschen", notes = "Diese Funktion löscht alle gespeicherten Profile (Geräteprofile, Schaltprofile, Schaltprogramme). Alle Relais werden auf 0 zurückgesetzt.", tags = "Testsupport")
    public Response deleteProfiles(@ApiParam("Wenn true, dann werden auch noch die Kommunikations- und Updateprofile gelöscht.") @QueryParam("all") boolean all)
    {
        logger.info("Start deleting all the logical devices");
        logicalDeviceService.deleteAllProfiles();
        logger.info("Start deleting all the control profiles");
        controlProfileUtil.deleteAllProfiles();
        relayService.triggerAllRelays(0);
        if (all)
        {
            logger.info("Start deleting all the communication profiles");
            communicationProfileService.deleteAllProfiles();
            logger.info("Start deleting all the update profiles");
            updateProfileService.deleteAllProfiles();
        }

        return Response.ok().build();
    }

    /**
     * Checks all defined profiles and reports their errors
     *
     * @return Map with checked errors
     */
    @GET
    @Path("check-profiles")
    @ApiOperation(value = "Profile prüfne", notes = "Diese Funktion überprüft alle gespeicherten Profile (Geräteprofile, Schaltprofile, Schaltprogramme)", tags = "Testsupport", response = Map.class)
    public Map<String, Map<String, Boolean>> checkProfiles()
    {
        Map<String, Map<String, Boolean>> result = new HashMap<>();
        result.put("devices", logicalDeviceService.checkAllProfiles());
        result.put("communication", communicationProfileService.checkAllProfiles());
        result.put("control", controlProfileUtil.checkAllProfiles());
        return result;
    }

    /**
     * Initiates a system reboot
     *
     * @param data
     *            Data to initiate the reboot
     */
    @POST
    @Path("reboot")
    @ApiOperation(value = "Systemneustart", notes = "Diese Funktion inititiert einen Systemneustart. Im JSON muss hierzu der Parameter ´reboot´ auf ´true´ gesetzt sein", tags = "Testsupport")
    public Response rebootSystem(@ApiParam @Valid @NotNull Map<String, Boolean> data)
    {
        if (data.getOrDefault("reboot", false))
        {
            logger.debug("Initiate a system reboot");
            systemConfigurationService.systemReboot();
        }

        return Response.ok().build();
    }

    /**
     * Simulated data of one profile
     */
    public static class SimData
    {
        /** Start datetime for this interval in miliseconds */
        @JsonProperty("time")
        public long epochMiliseconds;

        /** Real value for this time interval */
        public int value;

        /** Value that should be displayed */
        @JsonProperty("value-str")
        public String displayValue;
        
        /** Next time to get a real new value in miliseconds */
        @JsonProperty("next")
        public long nextEpochMiliseconds;

        /** Start datetime for this interval (display value) */
        @JsonProperty("time-str")
        public String timeValue;

        /** Next datetime as string value */
        @JsonProperty("next-str")
        public String nextTimeValue;

        /**
         * Constructor that sets all values based on given data
         *
         * @param time
         *            Start time for this data
         * @param value
         *            Flow control value for this interval
         * @param nextCheck 
         *            Next time to calculate the new value, when it could be changed
         */
        public SimData(ZonedDateTime time, int value, ZonedDateTime nextCheck)
        {
            this(time, value, value, nextCheck);
        }

        /**
         * Constructor that sets all values based on given data
         *
         * @param time
         *            Start time for this data
         * @param value Flow control value for this interval
         * @param dispValue Value that should be displayed for the formated string
         * @param nextCheck 
         *            Next time to calculate the new value, when it could be changed
         */
        public SimData(ZonedDateTime time, int value, int dispValue, ZonedDateTime nextCheck)
        {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
            this.epochMiliseconds = time.toEpochSecond() * 1000L;
            this.nextEpochMiliseconds = nextCheck.toEpochSecond() * 1000L;

            this.value = value;
            this.displayValue = dispValue > 0 ? "AN" : "AUS";
            this.timeValue = time.format(dateTimeFormatter);
            this.nextTimeValue = nextCheck.format(dateTimeFormatter);
        }
    }

    /**
     * Simulate the data for the given logical device
     *
     * @param name
     *            The name of the logical device
     * @param from
     *            Present date and time when to start the simulation
     * @param hours
     *            The number of hours to simulate
     * @param resolution
     *            The resolution to use for simulation
     * @return Return simulated data for the given logical device
     */
    @GET
    @Path("device-values/{name}")
    @ApiOperation(value = "Gerätewerte simulieren", notes = "Diese Funktion simuliert die Werte für das angegebene logische Gerät.", tags = "Testsupport", response = List.class, hidden = true)
    public List<SimData> deviceValues(@ApiParam @PathParam("name") @NotEmpty String name,
        @ApiParam @QueryParam("from") String from, @ApiParam @DefaultValue("24") @QueryParam("hours") int hours,
        @ApiParam @DefaultValue("5") @QueryParam("resolution") int resolution)
    {
        if (resolution < 0)
        {
            throw new InvalidServiceArgumentException("Invalid resolution", Response.Status.BAD_REQUEST);
        }
        LocalDateTime dateTime = LocalDate.now().atStartOfDay();
        if (!Strings.isNullOrEmpty(from))
        {
            DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                    .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                    .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm"))
                    .optionalStart().appendPattern("yyyy-MM-dd").optionalEnd().toFormatter();
            TemporalQuery<TemporalAccessor> localDateTimeQuery = new LocalDateTimeQuery();
            try {
                dateTime = (LocalDateTime) formatter.parse(from, localDateTimeQuery);
            }
            catch(DateTimeParseException ex)
            {
                throw new InvalidServiceArgumentException("Invalid from date", Response.Status.BAD_REQUEST);
            }
        }
        ZoneId zoneId = systemConfigurationService.getTimeZone();

        ZonedDateTime zonedDateTime = dateTime.atZone(zoneId);
        ZonedDateTime zonedEndDateTime = zonedDateTime.plusHours(hours);

        List<SimData> result = new ArrayList<>();

        int lastValue = flowControlService.getValueForDeviceForDateTime(name, zonedDateTime);
        while (zonedDateTime.compareTo(zonedEndDateTime) <= 0)//= 'until the end of the period'
        {
            int value = flowControlService.getValueForDeviceForDateTime(name, zonedDateTime);
            ZonedDateTime nextCheckZoned = flowControlService.getNextCheckForDateTime(name, zonedDateTime);

            if (resolution == 0 && lastValue != value)
            {
                result.add(new SimData(zonedDateTime, lastValue, value, nextCheckZoned));
            }
            lastValue = value;
            result.add(new SimData(zonedDateTime, value, nextCheckZoned));

            if (resolution == 0)
            {
                zonedDateTime = nextCheckZoned;
            }
            else
            {
                zonedDateTime = zonedDateTime.plusMinutes(resolution);
            }
        }

        if (resolution == 0)
        {
            int value = flowControlService.getValueForDeviceForDateTime(name, zonedEndDateTime);
            ZonedDateTime nextCheckZoned = flowControlService.getNextCheckForDateTime(name, zonedEndDateTime);
            if (lastValue != value)
            {
                result.add(new SimData(zonedEndDateTime, lastValue, value, nextCheckZoned));
            }
            result.add(new SimData(zonedEndDateTime, value, nextCheckZoned));
        }

        return result;
    }

    class LocalDateTimeQuery implements TemporalQuery<TemporalAccessor> {
        @Override
        public TemporalAccessor queryFrom(TemporalAccessor temporal) {
            LocalDate date = temporal.isSupported(ChronoField.EPOCH_DAY) ? LocalDate
              .ofEpochDay(temporal.getLong(ChronoField.EPOCH_DAY)) : LocalDate.now();
            LocalTime time = temporal.isSupported(ChronoField.NANO_OF_DAY) ? LocalTime
              .ofNanoOfDay(temporal.getLong(ChronoField.NANO_OF_DAY)) : LocalTime.MIN;
            return LocalDateTime.of(date, time);
        }
    }

}
