/*
 * Typed configuration read through the OWNER library. With LoadType.FIRST only the first source
 * that exists is used: first a properties file in the directory given by the
 * stb-obelisk.config.path system property, then the classpath copy. Keys missing from that source
 * take their DefaultValue.
 */
package de.ixsavel.stb.obelisk.ntp;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

@Config.LoadPolicy(Config.LoadType.FIRST)
@Config.Sources({
    "file:${stb-obelisk.config.path}/stb-ntp-check.properties",
    "classpath:stb-ntp-check.properties"})
public interface NtpCheckConfig extends Accessible {

  static NtpCheckConfig instance() {
    // System properties are passed in so that the source path can expand. The cache returns the
    // same instance on later calls.
    return ConfigCache.getOrCreate(NtpCheckConfig.class, System.getProperties());
  }

  @DefaultValue("/sys")
  @Key("sys.base.path")
  String sysBasePath();

  // With the defaults this expands to /sys/class/leds/W2-S1/trigger.
  @DefaultValue("${sys.base.path}/class/leds/W2-S1/trigger")
  @Key("led.path")
  File ledSwitchFile();

  @DefaultValue("/usr/bin/ntpq -nc peers")
  @Key("query.cmd.ntp")
  String ntpQueryCommand();

  @DefaultValue("/usr/bin/chronyc -c sources")
  @Key("query.cmd.chrony")
  String chronyQueryCommand();

  default String queryCommand() {
    if (useNtp()) {
      return ntpQueryCommand();
    }
    return chronyQueryCommand();
  }

  @DefaultValue("false")
  @Key("assume.ntp")
  boolean assumeNtp();

  // This also decides which output format NtpState parses, through the flag handed to its
  // constructor.
  default boolean useNtp() {
    if (assumeNtp()) {
      return true;
    }
    File ntpd = new File("/usr/sbin/ntpd");
    return ntpd.exists();
  }

  @DefaultValue("64")
  @Key("defaultPoll.value")
  int defaultPoll();

  @DefaultValue("2")
  @Key("maxWhen.value")
  long periodValue();

  @DefaultValue("DAYS")
  @Key("maxWhen.unit")
  TimeUnit periodUnit();

  // For example, 2 DAYS gives 172,800,000 ms, which is a 48-hour Duration.
  default Duration period() {
    return Duration.ofMillis(periodUnit().toMillis(periodValue()));
  }
}
