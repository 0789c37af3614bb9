/*
 * Reads and stores system settings through the system configuration DAO, and turns some of them
 * into files on disk. Network and NTP settings are saved first, then rendered through lazily
 * loaded FreeMarker templates into configuration files, and finally an empty trigger file is
 * created. Notifier settings get only the trigger file. Time zone settings fall back to the JVM
 * default zone and, when changed, post a recalculation event on the shared EventBus. Reboot and
 * stop requests are also expressed by creating trigger files, and each file failure is logged and
 * rethrown as InvalidServiceArgumentException.
 */
package de.ixsavel.stb.services;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.api.NetworkConfiguration;
import de.ixsavel.stb.api.NotifierConfiguration;
import de.ixsavel.stb.api.NtpConfiguration;
import de.ixsavel.stb.api.TimezoneConfiguration;
import de.ixsavel.stb.api.UpdateManifest;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.dao.DaoFactory;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.events.profile.ControlRecalculateEvent;
import de.ixsavel.stb.services.logbook.LogbookLogger;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConfigurationService {

    /**
     * Logbook entries written here record the outcome of each configuration change, S on the
     * success paths and F on the failure paths, separately from the diagnostic slf4j logger below.
     */
    private static final LogbookLogger systemLogger = LogbookLoggerFactory.getInstance().getSystemLogger(LogbookLogger.SubjectIdentity.CONFIGURATION);
    private static final Logger logger = LoggerFactory.getLogger(SystemConfigurationService.class);

    private DaoFactory daoFactory;
    /**
     * The three templates are loaded by their getters on first use and kept for later calls; until
     * then they are null.
     */
    private Template ntpConfTemplate;
    private Template chronyConfTemplate;
    private Template networkConfTemplate;
    private ApplicationConfig applicationConfig;
    private EventBus eventBus;

    @Inject
    public SystemConfigurationService(ApplicationConfig applicationConfig, DaoFactory daoFactory, EventBus eventBus) {
        this.applicationConfig = applicationConfig;
        this.daoFactory = daoFactory;
        this.eventBus = eventBus;
    }

    /**
     * Loads config/interfaces.ftl from the classpath root once and caches it. If loading throws,
     * the error is logged and the assertion fails when assertions are enabled; otherwise the field
     * stays null, so the next call tries to load it again.
     */
    private Template getNetworkConfigurationTemplate() {
        if (networkConfTemplate == null) {
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_26);
            cfg.setClassForTemplateLoading(NetworkConfiguration.class, "/");
            try {
                networkConfTemplate = cfg.getTemplate("config/interfaces.ftl");
            } catch (IOException e) {
                logger.error("Missing template", e);
                assert false;
            }
        }
        return networkConfTemplate;
    }

    /**
     * Same caching scheme as the network template, resolving config/chrony.conf.ftl through the
     * class of NtpConfiguration.
     */
    private Template getChronyConfigurationTemplate() {
        if (chronyConfTemplate == null) {
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_26);
            cfg.setClassForTemplateLoading(NtpConfiguration.class, "/");
            try {
                chronyConfTemplate = cfg.getTemplate("config/chrony.conf.ftl");
            } catch (IOException e) {
                logger.error("Missing template", e);
                assert false;
            }
        }
        return chronyConfTemplate;
    }

    /**
     * Loads config/ntp.conf.ftl; setNtpConfiguration renders both this template and the chrony
     * template from the same NtpConfiguration object.
     */
    private Template getNtpConfigurationTemplate() {
        if (ntpConfTemplate == null) {
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_26);
            cfg.setClassForTemplateLoading(NtpConfiguration.class, "/");
            try {
                ntpConfTemplate = cfg.getTemplate("config/ntp.conf.ftl");
            } catch (IOException e) {
                logger.error("Missing template", e);
                assert false;
            }
        }
        return ntpConfTemplate;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return daoFactory.getSystemConfigurationDao().getNetworkConfiguration();
    }

    /**
     * The DAO store happens before any file is touched. If rendering or trigger creation fails,
     * the exception is thrown while the stored value already holds the new configuration.
     */
    public void setNetworkConfiguration(NetworkConfiguration configuration) {
        daoFactory.getSystemConfigurationDao().setNetworkConfiguration(configuration);

        // write the network configuration file from the template
        try (FileWriter fileWriter = new FileWriter(applicationConfig.netConfigFile())) {
            getNetworkConfigurationTemplate().process(configuration, fileWriter);
        } catch (TemplateException | IOException e) {
            logger.error("Could not create the network configuration file {}", applicationConfig.netConfigFile(), e);
            systemLogger.error(LogbookLogger.EventType.NETWORK,LogOutcome.F,"Creating network configuration file {}",applicationConfig.netConfigFile());
            throw new InvalidServiceArgumentException("Error creating the new network configuration");
        }

        // create the network configuration update trigger file
        try (FileWriter fileWriter = new FileWriter(applicationConfig.netConfigUpdateTrigger())) {
            systemLogger.info(LogbookLogger.EventType.NETWORK,LogOutcome.S, "Updating network configuration", applicationConfig.netConfigUpdateTrigger());
        } catch (IOException e) {
            logger.error("Could not create the network configuration trigger file {}", applicationConfig.netConfigUpdateTrigger(), e);
            systemLogger.error(LogbookLogger.EventType.NETWORK,LogOutcome.F,"Creating network configuration file trigger{}",applicationConfig.netConfigUpdateTrigger());
            throw new InvalidServiceArgumentException("Error creating the new network configuration");
        }
    }

    public NotifierConfiguration getNotifierConfiguration() {
        return daoFactory.getSystemConfigurationDao().getNotifierConfiguration();
    }

    /**
     * Unlike network and NTP settings, no file is rendered here; storing the value is followed
     * only by creating the notifier trigger file.
     */
    public void setNotifierConfiguration(NotifierConfiguration configuration) {
        daoFactory.getSystemConfigurationDao().setNotifierConfiguration(configuration);

        try (FileWriter fileWriter = new FileWriter(applicationConfig.notifierConfigUpdateTrigger())) {
            systemLogger.info(LogbookLogger.EventType.NETWORK,LogOutcome.S, "Updating notifier configuration", applicationConfig.notifierConfigUpdateTrigger());
        } catch (IOException e) {
            logger.error("Could not create the notifier configuration trigger file {}", applicationConfig.notifierConfigUpdateTrigger(), e);
            systemLogger.error(LogbookLogger.EventType.NETWORK,LogOutcome.F,"Creating notifier configuration file trigger{}",applicationConfig.notifierConfigUpdateTrigger());
            throw new InvalidServiceArgumentException("Error creating the new notifier configuration");
        }
    }

    public NtpConfiguration getNtpConfiguration() {
        return daoFactory.getSystemConfigurationDao().getNtpConfiguration();
    }

    /**
     * Three steps run in order, and each failure throws at once: the NTP file, then the chrony
     * file, then the trigger. So the trigger exists only when both configuration files were
     * written, while a failure in the chrony step leaves the newly written NTP file in place.
     */
    public void setNtpConfiguration(NtpConfiguration configuration) {
        daoFactory.getSystemConfigurationDao().setNtpConfiguration(configuration);

        // write the ntp and chrony configuration files from the templates
        try (FileWriter fileWriter = new FileWriter(applicationConfig.ntpConfigFile())) {
            logger.debug("Will write NTP to {}", fileWriter);
            getNtpConfigurationTemplate().process(configuration, fileWriter);
        } catch (TemplateException | IOException e) {
            logger.error("Could not create the ntp configuration file {}", applicationConfig.ntpConfigFile(), e);
            systemLogger.error(LogbookLogger.EventType.NETWORK,LogOutcome.F,"Creating ntp configuration file {}",applicationConfig.ntpConfigFile());
            throw new InvalidServiceArgumentException("Error creating the new ntp configuration");
        }

        // Same write-and-render step as above, but with the chrony template and the chrony path.
        try (FileWriter fileWriter = new FileWriter(applicationConfig.chronyConfigFile())) {
            logger.debug("Will write Chrony to {}", fileWriter);
            getChronyConfigurationTemplate().process(configuration, fileWriter);
        } catch (TemplateException | IOException e) {
            logger.error("Could not create the ntp configuration file {}", applicationConfig.chronyConfigFile(), e);
            systemLogger.error(LogbookLogger.EventType.NETWORK,LogOutcome.F,"Creating ntp configuration file {}",applicationConfig.chronyConfigFile());
            throw new InvalidServiceArgumentException("Error creating the new ntp configuration");
        }

        try (FileWriter fileWriter = new FileWriter(applicationConfig.ntpConfigUpdateTrigger())) {
            systemLogger.info(LogbookLogger.EventType.NETWORK,LogOutcome.S, "Updating ntp configuration", applicationConfig.ntpConfigUpdateTrigger());
        } catch (IOException e) {
            logger.error("Could not create the ntp configuration trigger file {}", applicationConfig.ntpConfigUpdateTrigger(), e);
            systemLogger.error(LogbookLogger.EventType.NETWORK,LogOutcome.F,"Creating ntp configuration file trigger{}",applicationConfig.ntpConfigUpdateTrigger());
            throw new InvalidServiceArgumentException("Error creating the new ntp configuration");
        }

    }

    public UpdateManifest getUpdateManifest() {
        return daoFactory.getSystemConfigurationDao().getUpdateManifest();
    }

    /**
     * The manifest is only stored here; no file or trigger is produced. SystemInfoService reads it
     * back to report the firmware type and version.
     */
    public void setUpdateManifest(UpdateManifest configuration) {
        daoFactory.getSystemConfigurationDao().setUpdateManifest(configuration);
    }

    //get TimeZone Configuration
    public TimezoneConfiguration getTimezoneConfiguration() {
        // When nothing is stored, a configuration is built from the JVM default zone id with both
        // numeric fields set to 0, so this method never returns null.
        TimezoneConfiguration configuration = daoFactory.getSystemConfigurationDao().getTimezoneConfiguration();
        if(configuration == null){
            configuration = new TimezoneConfiguration(ZoneId.systemDefault().getId(),0,0);
        }
        return configuration;
    }

    //set TimeZone Configuration
    public void setTimezoneConfiguration(TimezoneConfiguration configuration) {
        daoFactory.getSystemConfigurationDao().setTimezoneConfiguration(configuration);
        // The event is posted after the new value is stored, so a subscriber that reads the time
        // zone while handling it sees the new setting.
        eventBus.post(new ControlRecalculateEvent());
    }

    //get TimeZone
    public ZoneId getTimeZone() {
        // getTimezoneConfiguration already substitutes the JVM default zone when nothing is
        // stored.
        TimezoneConfiguration cfg = getTimezoneConfiguration();
        if(cfg != null){
            return cfg.getTimeZone();
        }
        return ZoneId.systemDefault();
    }

    /**
     * Returns the current wall-clock time in the configured zone with the zone dropped. For
     * example, at 10:00 UTC with a zone of UTC+02:00, this returns 12:00 of the same day.
     */
    public LocalDateTime localDateTime() {
        return ZonedDateTime.now(getTimeZone()).toLocalDateTime();
    }

    public void setObeliskInformation(Map<String, String> informationData) {
        daoFactory.getSystemConfigurationDao().setObeliskInformation(informationData);
    }

    public Map<String, String> getObeliskInformation() {
        return daoFactory.getSystemConfigurationDao().getObeliskInformation();
    }

    /**
     * Creating the empty reboot trigger file is the whole effect. A failure is logged only to
     * slf4j, not to the logbook, and then rethrown.
     */
    public void systemReboot() {
        // create the reboot trigger file
        try (FileWriter fileWriter = new FileWriter(applicationConfig.rebootTrigger())) {
            logger.info("Initiate the system reboot");
        } catch (IOException e) {
            logger.error("Could not create the system reboot trigger file {}", applicationConfig.rebootTrigger(), e);
            throw new InvalidServiceArgumentException("Error initiating the system reboot");
        }
    }

    /**
     * Same pattern as systemReboot, using the stop trigger path.
     */
    public void systemStop() {
        // create the stop trigger file
        try (FileWriter fileWriter = new FileWriter(applicationConfig.stopTrigger())) {
            logger.info("Initiate the system stop");
        } catch (IOException e) {
            logger.error("Could not create the system stop trigger file {}", applicationConfig.stopTrigger(), e);
            throw new InvalidServiceArgumentException("Error initiating the system stop");
        }
    }
}
