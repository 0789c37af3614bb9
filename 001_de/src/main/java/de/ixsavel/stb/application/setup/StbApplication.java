/*
 * Builds the Jersey ResourceConfig for the device: setup creates every service by hand in
 * dependency order, connects them through one asynchronous EventBus, and picks either the STANDARD
 * or the Obelisk control-profile services from the configuration. registerAll then adds the REST
 * resources and an HK2 binder, so resources receive those exact service instances by injection.
 * The starter then calls servicesToManage to get the lifecycle services, and it calls started once
 * they are healthy. Fields stay null until setup runs; the control-profile pair of the mode not
 * chosen stays null, and so does the IEC 61850 server when that feature is off.
 */
package de.ixsavel.stb.application.setup;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.jaxrs.base.JsonMappingExceptionMapper;
import com.fasterxml.jackson.jaxrs.base.JsonParseExceptionMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Service;

import de.ixsavel.stb.application.CORSResponseFilter;
import de.ixsavel.stb.application.CustomLoggingFilter;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.configuration.ControlProfileMode;
import de.ixsavel.stb.connector.SmgwConnector;
import de.ixsavel.stb.dao.DaoFactory;
import de.ixsavel.stb.dao.DaoFactoryImpl;
import de.ixsavel.stb.models.DeviceValueStorage;
import de.ixsavel.stb.resources.CertificatesResource;
import de.ixsavel.stb.resources.LogbookResource;
import de.ixsavel.stb.resources.SwaggerResource;
import de.ixsavel.stb.resources.SystemInformationResource;
import de.ixsavel.stb.resources.TestSupportResource;
import de.ixsavel.stb.resources.UpdateResource;
import de.ixsavel.stb.resources.config.CommConfigResource;
import de.ixsavel.stb.resources.config.DeviceConfigResource;
import de.ixsavel.stb.resources.config.SystemConfigResource;
import de.ixsavel.stb.resources.control.ControlActionResource;
import de.ixsavel.stb.resources.control.ControlProfileResource;
import de.ixsavel.stb.resources.control.ControlProgramResource;
import de.ixsavel.stb.resources.obelisk.control.ObeliskControlActionResource;
import de.ixsavel.stb.resources.obelisk.control.ObeliskControlInfoResource;
import de.ixsavel.stb.resources.obelisk.control.ObeliskControlNotifierResource;
import de.ixsavel.stb.resources.obelisk.control.ObeliskControlProfileResource;
import de.ixsavel.stb.resources.obelisk.control.ObeliskControlProgramResource;
import de.ixsavel.stb.resources.tlsclient.TlsCertificateResource;
import de.ixsavel.stb.services.CertificateManager;
import de.ixsavel.stb.services.CommunicationProfileService;
import de.ixsavel.stb.services.ControlProfileUtil;
import de.ixsavel.stb.services.EEPROMStorage;
import de.ixsavel.stb.services.FlowControlScheduleService;
import de.ixsavel.stb.services.FlowControlService;
import de.ixsavel.stb.services.LedService;
import de.ixsavel.stb.services.LogbookService;
import de.ixsavel.stb.services.LogicalDeviceService;
import de.ixsavel.stb.services.RelayService;
import de.ixsavel.stb.services.SelfTest;
import de.ixsavel.stb.services.SelfTestService;
import de.ixsavel.stb.services.StandardControlProfileService;
import de.ixsavel.stb.services.StandardFlowControlService;
import de.ixsavel.stb.services.SystemConfigurationService;
import de.ixsavel.stb.services.SystemInfoService;
import de.ixsavel.stb.services.TlsPkiManager;
import de.ixsavel.stb.services.UpdateProfileService;
import de.ixsavel.stb.services.iec61850.Iec61850Server;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;
import de.ixsavel.stb.services.logbook.StbLogbookLoggerFactoryStrategy;
import de.ixsavel.stb.services.obelisk.ObeliskControlProfileService;
import de.ixsavel.stb.services.obelisk.ObeliskFlowControlService;
import de.ixsavel.stb.services.update.UpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.validation.ValidationFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StbApplication extends ResourceConfig {

	private static final Logger logger = LoggerFactory.getLogger(StbApplication.class);

	/**
	 * 512 * 1024 = 524288 bytes: responses up to this size are buffered, so Jersey can send a
	 * Content-Length header instead of chunked output.
	 */
	private static final int OUTBOUND_CONTENT_LENGTH_BUFFER = 512 * 1024;

	/**
	 * The configuration is read when the object is constructed, so setup and registerAll both see
	 * the same instance.
	 */
	private ApplicationConfig applicationConfig = ApplicationConfig.instance();

	private DaoFactoryImpl daoFactory;
	private LogbookService logbookService;

	private EEPROMStorage eepromStorage;
	private LedService ledService;
	private RelayService relayService;
	private LogicalDeviceService logicalDeviceService;

	private ObjectMapper objectMapper;
	private SystemInfoService systemInfoService;
	private CommunicationProfileService communicationProfileService;
	private CertificateManager certificateManager;
	private SmgwConnector smgwConnector;
	private UpdateService updateService;

	private EventBus eventBus;
	private UpdateProfileService updateProfileService;
	private SystemConfigurationService systemConfigurationService;

	private StandardControlProfileService standardControlProfileService;
	private ObeliskControlProfileService obeliskControlProfileService;
	private StandardFlowControlService standardFlowControlService;
	private ObeliskFlowControlService obeliskFlowControlService;
	private FlowControlScheduleService flowControlScheduleService;
	private TlsPkiManager tlsPkiManager;
	private Iec61850Server iec61850Server;
	private SelfTestService selfTestService;

	public StbApplication() {
		super();
	}

	public void setup() {
		// The production path passes false, so the global logbook logger strategy is switched to
		// write through this application's LogbookService.
		setup(false);
	}

	/**
	 * Creates and wires all services by hand and registers resources and bindings.
	 * @param forTest if true, the logbook logger strategy is left unchanged
	 */
	public void setup(boolean forTest) {
		logger.info("Start setup the application");

		// The mapper comes first because DaoFactoryImpl and UpdateService take it in their
		// constructors, and the binder exposes it for injection.
		objectMapper = createDefaultMapper();

		// Events are dispatched on one executor thread instead of the poster's thread, so
		// subscribers registered below are never called concurrently by this bus.
		eventBus = new AsyncEventBus("eventbus", Executors.newSingleThreadExecutor());

		logger.info("Initialize the LED service");
		ledService = new LedService(applicationConfig);
		// The LEDs blink and updates are locked for the whole startup; started() unlocks them once
		// all services are healthy.
		ledService.allBlink();
		ledService.lockUpdate();

		logger.info("Initialize the database");
		daoFactory = new DaoFactoryImpl(applicationConfig, objectMapper);

		logger.info("Initialize the logbook service");
		logbookService = new LogbookService(applicationConfig, daoFactory);
		// With forTest true, the global LogbookLoggerFactory keeps whatever strategy it already
		// had.
		if (!forTest) {
			LogbookLoggerFactory.getInstance().setStrategy(
					new StbLogbookLoggerFactoryStrategy(logbookService));
		}

		logger.info("Initialize the SystemConfiguration service");
		systemConfigurationService = new SystemConfigurationService(applicationConfig, daoFactory,
				eventBus);

		logger.info("Check the eeprom");
		eepromStorage = new EEPROMStorage(applicationConfig);
		logger.info("Content eeprom {}", eepromStorage);

		logger.info("Initialize the Relay service");
		relayService = new RelayService(applicationConfig, ledService, eepromStorage);

		logger.info("Initialize the Device service");
		logicalDeviceService = new LogicalDeviceService(relayService, daoFactory, eepromStorage,
				eventBus, systemConfigurationService);
		// register subscribes the object's @Subscribe methods. Services created before the bus
		// wiring, such as SystemConfigurationService, can then post events that these subscribers
		// receive.
		eventBus.register(logicalDeviceService);

		logger.info("Initialize the certificate manager");
		certificateManager = new CertificateManager(applicationConfig);

		logger.info("Initialize the CommunicationProfile service");
		communicationProfileService = new CommunicationProfileService(daoFactory,
				certificateManager, eventBus);

		logger.info("Initialize the UpdateProfileService service");
		updateProfileService = new UpdateProfileService(daoFactory, communicationProfileService,
				eventBus);

		logger.info("Initialize the UpdateProfileService service");
		updateService = new UpdateService(applicationConfig, updateProfileService, certificateManager,
				objectMapper, eventBus, systemConfigurationService);
		eventBus.register(updateService);

		logger.info("Initialize the SMGW connector");
		smgwConnector = new SmgwConnector(certificateManager, communicationProfileService,
				applicationConfig, eventBus, ledService);
		eventBus.register(smgwConnector);

		// Only one branch runs, so only one pair of control-profile services is ever built. Later
		// code must treat the other pair's fields as null.
		FlowControlService flowControlService;
		if (applicationConfig.controlProfileMode() == ControlProfileMode.STANDARD) {
			logger.info("Initialize the StandardControlProfile service");
			standardControlProfileService = new StandardControlProfileService(daoFactory);

			logger.info("Initialize the StandardFlowControlService service");
			standardFlowControlService = new StandardFlowControlService(logicalDeviceService,
					standardControlProfileService, eventBus, systemConfigurationService,
					smgwConnector);
			eventBus.register(standardFlowControlService);
			// The device service needs the flow control service, which itself takes the device
			// service in its constructor. The link is therefore made with a setter after both
			// exist.
			logicalDeviceService.setCurrentProfileResolver(standardFlowControlService);

			flowControlService = standardFlowControlService;
		} else {
			logger.info("Initialize the ObeliskControlProfileService service");
			obeliskControlProfileService = new ObeliskControlProfileService(daoFactory);

			logger.info("Initialize the ObeliskFlowControlService service");
			obeliskFlowControlService = new ObeliskFlowControlService(logicalDeviceService,
					obeliskControlProfileService, eventBus, systemConfigurationService);
			logicalDeviceService.setCurrentProfileResolver(obeliskFlowControlService);

			flowControlService = obeliskFlowControlService;
		}

		logger.info("Initialize the FlowControlScheduleService service");
		// The schedule service works on whichever FlowControlService the branch above selected.
		flowControlScheduleService = new FlowControlScheduleService(flowControlService,
				logicalDeviceService, systemConfigurationService, applicationConfig);
		eventBus.register(flowControlScheduleService);

		logger.info("Initialize the TlsPkiManager service");
		this.tlsPkiManager = new TlsPkiManager(applicationConfig, certificateManager,
				systemConfigurationService);

		logger.info("Initialize the SelfTest service");
		// The array names the services of both modes. Filtering out nulls keeps only those
		// actually built: in STANDARD mode, for example, four of the six entries remain, since the
		// two Obelisk fields are null.
		SelfTest[] selfTests = new SelfTest[] { obeliskControlProfileService,
			  obeliskFlowControlService, standardFlowControlService,
			  standardControlProfileService, logicalDeviceService, communicationProfileService};
		selfTestService = new SelfTestService(applicationConfig,
				Stream.of(selfTests).filter(Objects::nonNull).collect(Collectors.toList()));

		logger.info("Initialize the SystemInfo service");
		systemInfoService = new SystemInfoService(applicationConfig, systemConfigurationService,
				selfTestService);

		// The IEC 61850 server is created only when enabled, after the SystemInfoService that it
		// reads. servicesToManage adds it under the same condition, otherwise the field stays null.
		if (applicationConfig.iecEnabled()) {
			iec61850Server = new Iec61850Server(logicalDeviceService, flowControlService,
					applicationConfig, systemInfoService);
			eventBus.register(iec61850Server);
		}

		// Resources and bindings are registered last, so that every field the binder reads is
		// already set.
		registerAll();
	}

	/**
	 * The mapper indents its output, writes java.time values as ISO strings rather than numeric
	 * timestamps, and reads an empty string as a null object. It ignores unknown JSON properties,
	 * but rejects numbers for enum fields, so a JSON value of 0 for an enum fails.
	 */
	private static ObjectMapper createDefaultMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		mapper.registerModules(new JavaTimeModule());
		mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, true);
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		return mapper;
	}

	private void registerAll() {
		// The numeric constant above becomes the Jersey buffer property, so the buffering limit is
		// applied to this application.
		property(ServerProperties.OUTBOUND_CONTENT_LENGTH_BUFFER, OUTBOUND_CONTENT_LENGTH_BUFFER);
		// Validation failures include the error entity in the response.
		property(ServerProperties.BV_SEND_ERROR_IN_RESPONSE, true);
		// The server-side logging feature logs at FINEST, the most detailed java.util.logging
		// level.
		property(LoggingFeature.LOGGING_FEATURE_LOGGER_LEVEL_SERVER, "FINEST");
		property(LoggingFeature.LOGGING_FEATURE_LOGGER_LEVEL_SERVER, "FINEST");

		logger.info("Registering all the REST resources");
		register(LoggingFeature.class);
		register(ValidationFeature.class);
		register(CORSResponseFilter.class);
		register(CustomLoggingFilter.class);
		// Registered before the Jackson provider, this ContextResolver supplies the bound
		// ObjectMapper, so REST JSON uses the settings from createDefaultMapper.
		register(StbObjectMapperProvider.class);
		register(JacksonJaxbJsonProvider.class);
		register(JsonParseExceptionMapper.class);
		register(JsonMappingExceptionMapper.class);
		register(new ExceptionMapperBinder(true));
		register(SwaggerResource.class);
		register(TestSupportResource.class);
		// This uses the same mode test as setup, so the resources registered are the ones whose
		// services were built and are bound below.
		if (applicationConfig.controlProfileMode() == ControlProfileMode.STANDARD) {
			register(ControlActionResource.class);
			register(ControlProgramResource.class);
			register(ControlProfileResource.class);
		} else {
			register(ObeliskControlActionResource.class);
			register(ObeliskControlProgramResource.class);
			register(ObeliskControlProfileResource.class);
			register(ObeliskControlInfoResource.class);
			register(ObeliskControlNotifierResource.class);
		}
		register(CommConfigResource.class);
		register(CertificatesResource.class);
		register(LogbookResource.class);
		register(SystemInformationResource.class);
		register(SystemConfigResource.class);
		register(UpdateResource.class);
		register(DeviceConfigResource.class);
		register(TlsCertificateResource.class);

		logger.info("Registering all the services");
		// configure binds the already built instances rather than classes, so every injection
		// point receives the same objects that setup created and wired to the event bus.
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				bind(objectMapper).to(ObjectMapper.class);

				bind(eventBus).to(EventBus.class);
				bind(applicationConfig).to(ApplicationConfig.class);
				bind(daoFactory).to(DaoFactory.class);

				bind(logbookService).to(LogbookService.class);
				bind(ledService).to(LedService.class);
				bind(relayService).to(RelayService.class);
				bind(logicalDeviceService).to(LogicalDeviceService.class);
				// The EEPROM storage is injected through its DeviceValueStorage contract.
				bind(eepromStorage).to(DeviceValueStorage.class);
				bind(systemInfoService).to(SystemInfoService.class);
				bind(systemConfigurationService).to(SystemConfigurationService.class);
				bind(communicationProfileService).to(CommunicationProfileService.class);
				bind(updateProfileService).to(UpdateProfileService.class);
				if (applicationConfig.controlProfileMode() == ControlProfileMode.STANDARD) {
					bind(standardControlProfileService).to(StandardControlProfileService.class);
					bind(standardFlowControlService).to(StandardFlowControlService.class);

					// The same instance is bound under both its concrete type and a shared
					// interface, so mode-neutral resources can inject ControlProfileUtil or
					// FlowControlService.
					bind(standardControlProfileService).to(ControlProfileUtil.class);
					bind(standardFlowControlService).to(FlowControlService.class);
				} else {
					bind(obeliskControlProfileService).to(ObeliskControlProfileService.class);
					bind(obeliskFlowControlService).to(ObeliskFlowControlService.class);

					bind(obeliskControlProfileService).to(ControlProfileUtil.class);
					bind(obeliskFlowControlService).to(FlowControlService.class);
				}
				bind(smgwConnector).to(SmgwConnector.class);
				bind(certificateManager).to(CertificateManager.class);
				bind(tlsPkiManager).to(TlsPkiManager.class);
			}
		});

	}

	/**
	 * Application is started.
	 */
	public void started() {
		// This releases the LED update lock taken in setup, and is meant to be called after all
		// managed services are healthy.
		ledService.unlockUpdate();
	}

	/**
	 * Returns nine services, plus the IEC 61850 server when it is enabled, in a new mutable list.
	 * setup must have run first, otherwise the entries are null.
	 */
	public List<Service> servicesToManage() {
		List<Service> services = new ArrayList<>(Arrays.asList(
				daoFactory, flowControlScheduleService, smgwConnector, updateService,
				logicalDeviceService, relayService, selfTestService,
				logbookService, tlsPkiManager));
		if (applicationConfig.iecEnabled()) {
			services.add(iec61850Server);
		}

		return services;
	}
}
