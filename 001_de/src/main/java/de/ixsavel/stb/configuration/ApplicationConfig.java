/*
 * Declares the application's typed settings, read through the OWNER library. Each method maps a
 * property key to a value, converting text to int, File, URI, Duration, enums and so on, and falls
 * back to the annotated default when no source defines the key. The four sources are merged, and
 * defaults refer to other keys with ${...}, so changing home.path moves every path built on
 * data.path. instance() hands out one cached proxy that is hot-reloaded every two seconds, while
 * saveSetting writes a key to the extra properties file and reloads at once. Relay and LED
 * settings are looked up per name through separate interfaces.
 */
package de.ixsavel.stb.configuration;

import com.google.common.io.Files;

import de.ixsavel.stb.api.Version;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalTime;
import java.util.List;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;
import org.aeonbits.owner.Reloadable;
import org.aeonbits.owner.converters.DurationConverter;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;

@Config.HotReload(2)
@Config.LoadPolicy(Config.LoadType.MERGE)
@Config.Sources({"file:${stb-application-extra.config.path}/stb-application.properties", "file:${stb-application.config.path}/stb-application.properties", "file:./stb-application.properties", "classpath:stb-application.properties"})
public interface ApplicationConfig extends Accessible, Reloadable {

    @DefaultValue("localhost")
    @Key("server.host")
    public String serverHost();

    @DefaultValue("8090")
    @Key("server.port")
    public int serverPort();

    @DefaultValue("127.0.0.1")
    @Key("ntp.host")
    public String ntpHost();

    @DefaultValue("10123")
    @Key("ntp.port")
    public int ntpPort();

    @DefaultValue("http://${server.host}:${server.port}/")
    @Key("server.baseuri")
    public URI baseURI();

    @DefaultValue("/sys")
    @Key("sys.base.path")
    public String sysBasePath();

    @DefaultValue("/home/stbuser")
    @Key("home.path")
    public String homePath();

    // Trace: home.path /home/stbuser gives data.path /home/stbuser/stb-data, so this defaults to
    // /home/stbuser/stb-data/db/stbdata.
    @DefaultValue("${data.path}/db/stbdata")
    @Key("database.path")
    public String dbPath();

    // The text must match an enum constant name, STANDARD or OBELISK.
    @DefaultValue("STANDARD")
    @Key("control.mode")
    ControlProfileMode controlProfileMode();

    @DefaultValue("KEEP")
    @Key("relays.shutdown")
    RelaysShutdownValue relayShutdownValue();

    @DefaultValue("${data.path}/systemConfigs")
    @Key("systemConfig.path")
    public String systemConfigPath();

    @DefaultValue("${data.path}/conf")
    @Key("config.path")
    public String configPath();

    @DefaultValue("${data.path}/profiles")
    @Key("profile.path")
    public String profilePath();

    // Built on profile.path, so with defaults this is
    // /home/stbuser/stb-data/profiles/updateProfile; the next three keys follow the same pattern.
    @DefaultValue("${profile.path}/updateProfile")
    @Key("updateProfile.path")
    public String updateProfilePath();

    @DefaultValue("${profile.path}/communicationProfile")
    @Key("communicationProfile.path")
    public String communicationProfilePath();

    @DefaultValue("${profile.path}/obeliskControlProfile")
    @Key("obeliskControlProfile.path")
    public String obeliskControlProfilePath();

    @DefaultValue("${profile.path}/controlProfile")
    @Key("controlProfile.path")
    public String controlProfilePath();

    @DefaultValue("${profile.path}/logicalDevice")
    @Key("logicalDevice.path")
    public String logicalDevicePath();

    @DefaultValue("${home.path}/stb-data")
    @Key("data.path")
    public String dataPath();

    // Split on commas into four names by default. Each name is the part RelayConfig puts into its
    // keys, so S1 selects relays.S1.on.path.
    @DefaultValue("S1,S2,W1,W2")
    @Key("relays.names")
    public String[] relays();

    @DefaultValue("60")
    @Key("relays.refresh")
    public int relayRefresh();

    // Uses the same comma split. LedConfig resolves led.<name>.path for a name, and led.tls and
    // led.relay below name single LEDs by default.
    @DefaultValue("LED301,LED302,LED303,LED304")
    @Key("led.names")
    public String[] leds();

    @DefaultValue("LED304")
    @Key("led.tls")
    public String ledTls();

    @DefaultValue("LED303")
    @Key("led.relay")
    public String ledRelay();

    // With sys.base.path /sys this is /sys/bus/i2c/devices/2-0050/eeprom. Overriding sys.base.path
    // moves this file and the hardware files below together.
    @DefaultValue("${sys.base.path}/bus/i2c/devices/2-0050/eeprom")
    @Key("eeprom.path")
    public File eeprom();

    @DefaultValue("0")
    @Key("eeprom.startindex")
    public int eepromStartIndex();

    @DefaultValue("${data.path}/certs")
    @Key("cert.path")
    public String certPath();

    @DefaultValue("stb2017")
    @Key("cert.store.password")
    public String certStorePassword();

    @DefaultValue("false")
    @Key("cert.smgw.authenticate")
    public boolean certSmgwAuthenticate();

    @DefaultValue("false")
    @Key("cert.smgw.detect")
    public boolean certSmgwAllowDetect();

    // Persists the flag through saveSetting, so certSmgwAllowDetect() reports the new value after
    // the reload done there.
    public default void setCertSmgwAllowDetect(boolean allowDetect) {
        saveSetting("cert.smgw.detect", Boolean.toString(allowDetect));
    }

    @DefaultValue("${cert.path}/keystoreSTB.p12")
    @Key("cert.keystore.stb.path")
    File keyStoreSTB();

    @DefaultValue("${cert.path}/keystoreSMGW.p12")
    @Key("cert.keystore.smgw.path")
    File keyStoreSMGW();

    @DefaultValue("${cert.path}/keystoreSIGN.p12")
    @Key("cert.keystore.sign.path")
    File keyStoreSIGN();

    @Separator(";")
    @DefaultValue("TLSv1.2")
    @Key("tls.protocolls")
    public String[] tlsProtocols();

    // Split on semicolons, the default yields four cipher suite names in this order.
    @Separator(";")
    @DefaultValue("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256;TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256;TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256;TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")
    @Key("tls.cipherSuites")
    public List<String> cipherSuites();

    @DefaultValue("C=DE,O=ExampleOrg,OU=STB,CN=")
    @Key("cert.gen.subject")
    public String certSubject();

    @DefaultValue("brainpoolP384r1")
    @Key("cert.gen.ecparam")
    public String certECParam();

    @DefaultValue("SHA256withECDSA")
    @Key("cert.gen.signature")
    public String certSignature();

    @DefaultValue("3")
    @Key("cert.gen.validyears")
    public int certValidYears();

    @DefaultValue("false")
    @Key("cert.tls.check.enabled")
    public boolean certTlsCheckEnabled();

    // DurationConverter reads "10 d" as ten days.
    @DefaultValue("10 d")
    @Key("cert.tls.renewlimit")
    @ConverterClass(DurationConverter.class)
    public Duration certTlsRenewLimit();

    // Parsed by LocalTimeConverter, so the text must be an ISO time such as 04:00 or 04:00:30.
    @DefaultValue("04:00")
    @Key("cert.tls.check.time")
    @ConverterClass(LocalTimeConverter.class)
    public LocalTime certTlsCheckTime();

    @DefaultValue("secp384r1")
    @Key("cert.tls.gen.ecparam")
    public String certTlsECParam();

    @DefaultValue("C=DE,O=ExampleOrg,CN=")
    @Key("cert.tls.gen.subject")
    public String certTlsSubject();

    // No default is given, so a value only comes from a source that sets this key.
    @Key("cert.tls.gen.server")
    public URL tlsCertServerUrl();

    // VersionConverter turns 0.0.0 into Version(0, 0, 0), so values need three dot-separated
    // integers.
    @DefaultValue("0.0.0")
    @Key("fw.version")
    @ConverterClass(VersionConverter.class)
    Version fwVersion();

    @DefaultValue("${sys.base.path}/devices/system/cpu/cpufreq/policy0/scaling_governor")
    @Key("scalingGovernor.path")
    File scalingGovernorFile();

    @DefaultValue("${sys.base.path}/bus/iio/devices/iio:device0/in_voltage5_raw")
    @Key("hwversion.path")
    File hwVersionFile();

    @DefaultValue("${sys.base.path}/bus/iio/devices/iio:device0/in_voltage7_raw")
    @Key("temperature.path")
    File temperatureFile();

    @DefaultValue("${sys.base.path}/bus/iio/devices/iio:device0/in_voltage2_raw")
    @Key("voltage.path")
    File voltageFile();

    @DefaultValue("${data.path}/conf/serial.txt")
    @Key("serial.path")
    File serialNoFile();

    @DefaultValue("${data.path}/nakStatus/status")
    @Key("nak.path")
    File nakStatusFile();

    @DefaultValue("${home.path}/stb-application/bin/setDate.sh")
    @Key("setdate.path")
    String setDateCommand();

    @DefaultValue("${home.path}/stb-application/bin/getPackageInfo.sh")
    @Key("packageinfo.path")
    String getPackageInfoCommand();

    @DefaultValue("${home.path}/stb-application/bin/getKernelInfo.sh")
    @Key("kernelinfo.path")
    String getKernelInfoCommand();

    @DefaultValue("${data.path}/conf/interfaces")
    @Key("netconfig.path")
    File netConfigFile();

    @DefaultValue("/tmp/updateInterfacesTrigger")
    @Key("netconfig.trigger.path")
    File netConfigUpdateTrigger();

    @DefaultValue("${data.path}/conf/ntp.conf")
    @Key("ntpconfig.path")
    File ntpConfigFile();

    @DefaultValue("${data.path}/conf/chrony.conf")
    @Key("chronyconfig.path")
    File chronyConfigFile();

    @DefaultValue("/tmp/updateNtpTrigger")
    @Key("ntpconfig.trigger.path")
    File ntpConfigUpdateTrigger();

    @DefaultValue("/tmp/updateNotifierTrigger")
    @Key("notifier.trigger.path")
    File notifierConfigUpdateTrigger();

    @DefaultValue("${data.path}/update")
    @Key("update.path")
    String updatePath();

    @DefaultValue("/tmp/packagesInstallAllTrigger")
    @Key("update.trigger.path")
    File updateTrigger();

    @DefaultValue("/tmp/systemrRebootTrigger")
    @Key("reboot.trigger.path")
    File rebootTrigger();

    @DefaultValue("/tmp/systemStopTrigger")
    @Key("stop.trigger.path")
    File stopTrigger();

    @DefaultValue("1")
    @Key("database.tracelevel")
    public int dbTracelevel();

    // Both variables expand, giving
    // jdbc:h2:file:/home/stbuser/stb-data/db/logbooks;TRACE_LEVEL_FILE=1 by default, so
    // database.tracelevel sets H2's file trace level.
    @DefaultValue("jdbc:h2:file:${data.path}/db/logbooks;TRACE_LEVEL_FILE=${database.tracelevel}")
    @Key("logging.jdbc.url")
    public String logbookJdbcUrl();

    @DefaultValue("2500")
    @Key("logging.maxEntries")
    public int logbookMaxEntries();

    @DefaultValue("false")
    @Key("iec61850.enabled")
    boolean iecEnabled();

    @DefaultValue("${data.path}/conf/stb.icd")
    @Key("iec61850.icdFile")
    String iecIcdFilePath();

    @DefaultValue("10002")
    @Key("iec61850.serverPort")
    int iecServerPort();

    @DefaultValue("true")
    @Key("validation.simple.control")
    public boolean simpleValidationControl();

    @DefaultValue("30")
    @Key("events.delay")
    public long eventDelay();

    @DefaultValue("300")
    @Key("selftest.delay")
    public long selfTestDelay();

    // ConfigCache keeps one instance per class, so every caller shares it and sees the same
    // reloads. The system properties passed on first creation let the ${...} parts of the source
    // paths resolve from JVM -D settings.
    public static ApplicationConfig instance() {
        return ConfigCache.getOrCreate(ApplicationConfig.class, System.getProperties());
    }

    // Unlike instance(), this builds a fresh RelayConfig on each call rather than reusing a cached
    // one.
    public default RelayConfig getRelayConfig(String relayName) {
        return RelayConfig.instance(relayName);
    }

    public default LedConfig getLedConfig(String ledName) {
        return LedConfig.instance(ledName);
    }

    // Returns the first line of the serial file, or N/A when it cannot be read; the three methods
    // below do the same for their sysfs files.
    public default String serialNumber() {
        return firstLineFromFile(serialNoFile());
    }

    public default String hwVersion() {
        return firstLineFromFile(hwVersionFile());
    }

    public default String temperatureValue() {
        return firstLineFromFile(temperatureFile());
    }

    public default String voltageValue() {
        return firstLineFromFile(voltageFile());
    }

    // Guava returns null for an empty file, so callers can get null as well as N/A. N/A is
    // returned for any IOException, such as a missing file.
    public default String firstLineFromFile(File f) {
        try {
            return Files.readFirstLine(f, Charset.defaultCharset());
        } catch (IOException e) {
            return "N/A";
        }
    }

    public default void saveSetting(String key, String value) {
        // The target directory comes from the stb-application-extra.config.path system property
        // and falls back to /home/stbuser/stb-data/conf, which matches the default config.path.
        File cfgFile = Paths.get(System.getProperties().getProperty("stb-application-extra.config.path", "/home/stbuser/stb-data/conf"), "stb-application.properties")
                .toFile();
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(config);
        // The existing file is loaded first so that the layout keeps other keys and comments when
        // the file is rewritten. A file that cannot be read is left as it is, without the new key.
        if (cfgFile.exists()) {
            try (FileReader fr = new FileReader(cfgFile)) {
                layout.load(fr);
            } catch (ConfigurationException | IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
        // setProperty replaces any earlier value of the key, so repeated saves keep one entry.
        config.setProperty(key, value);
        // FileWriter truncates the file before the layout writes all keys back. If this step
        // fails, the reload below still runs and reads whatever was left.
        try (FileWriter fw = new FileWriter(cfgFile)) {
            layout.save(fw);
        } catch (ConfigurationException | IOException ex) {
            ex.printStackTrace();
        }
        // reload() re-reads every source, so the getters return the saved value now instead of
        // after the next hot-reload check.
        reload();
    }
}
