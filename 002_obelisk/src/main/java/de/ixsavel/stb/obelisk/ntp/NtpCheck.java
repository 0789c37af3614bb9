/*
 * Drives a status LED from the state of the local time sync daemon. run asks NtpQuery for peer
 * lines, drops header lines, lets NtpState rate the rest, and writes one of three trigger names to
 * the LED switch file set in NtpCheckConfig. main either runs this once or, given "loop", repeats
 * it through runCheck, which reschedules itself on a fresh Timer every defaultPoll seconds.
 */
package de.ixsavel.stb.obelisk.ntp;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.aeonbits.owner.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtpCheck {
  private static final Logger logger = LoggerFactory.getLogger(NtpCheck.class);

  /**
   * These three strings are written as-is into the LED trigger file, meaning steady on, off and
   * blinking.
   */
  public static final String ON = "default-on";

  public static final String OFF = "none";

  public static final String BLINK = "timer";

  private final NtpQuery ntpQuery;

  private final NtpState ntpState;

  private NtpCheckConfig checkConfig;

  private Timer timer;

  public NtpCheck(NtpQuery ntpQuery, NtpState ntpState, NtpCheckConfig checkConfig) {
    this.ntpQuery = ntpQuery;
    this.ntpState = ntpState;
    this.checkConfig = checkConfig;
    timer = new Timer("ntpCheck");
  }

  public static void main(String[] args) {
    boolean runInLoop = (args.length > 0 && "loop".equals(args[0]));
    NtpCheckConfig checkConfig = NtpCheckConfig.instance();
    if (logger.isDebugEnabled()) {
      logConfiguration(checkConfig);
    }
    NtpQuery ntpQuery = new NtpQuery(checkConfig);
    NtpState ntpState = new NtpState(checkConfig.defaultPoll(), checkConfig.useNtp());
    NtpCheck ntpCheck = new NtpCheck(ntpQuery, ntpState, checkConfig);
    if (runInLoop) {
      ntpCheck.runCheck();
      try {
        // A thread joining itself blocks main until it is interrupted, while the timer thread
        // keeps running the checks.
        Thread.currentThread().join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    } else {
      ntpCheck.run();
    }
    // Needed in both modes, because the non-daemon Timer created in the constructor would
    // otherwise keep the JVM alive.
    System.exit(0);
  }

  private void runCheck() {
    // Each round replaces the timer, so only the task scheduled below is pending. The delay is
    // always defaultPoll, not the value that run returns.
    this.timer.cancel();
    this.timer = new Timer("ntpCheck");
    run();
    Instant nextCheck = Instant.now().plusSeconds(checkConfig.defaultPoll());
    logger.debug("Next check will be at {}", nextCheck);
    this.timer.schedule(new TimerTask() {
      @Override
      public void run() {
        runCheck();
      }
    }, Date.from(nextCheck));
  }

  public int run() {
    logger.debug("Starting the NTP check");
    // drop the header and status lines of the query output
    List<String> peersList =
        ntpQuery.readNtpState().stream().filter(s -> !s.startsWith("     remote") && !s.startsWith("=") && !s.startsWith("No association "))
            .collect(Collectors.toList());
    // The LED stays ON when a system peer is marked. It also stays ON when no peer is marked but
    // the best entry has an IP refid and was heard within the period. With the default two days, a
    // best entry last heard "3d" ago gives BLINK.
    String ledState = ON;
    if (peersList.isEmpty()) {
      logger.debug("No peers configured, turn off the led");
      ledState = OFF;
    } else {
      NtpState.Result result = ntpState.evaluateState(peersList);
      if (!result.isPeer) {
        logger.info("No ntp system peer available");
        if (!result.hasIp) {
          ledState = OFF;
        } else if (result.timeSinceLast.compareTo(checkConfig.period()) > 0) {
          ledState = BLINK;
        }
      }
    }
    logger.debug("Will write {} to {}", ledState, checkConfig.ledSwitchFile());
    try (FileWriter writer = new FileWriter(checkConfig.ledSwitchFile())) {
      writer.write(ledState);
    } catch (IOException e) {
      logger.error("Could not write to a virtual device {}", checkConfig.ledSwitchFile(), e);
    }
    // The smallest poll value among the lines, or defaultPoll when there are none.
    return ntpState.minPoll(peersList);
  }

  private static void logConfiguration(NtpCheckConfig cfg) {
    logger.debug("Configuration is:");
    List<Method> methods = Arrays.stream(NtpCheckConfig.class.getMethods()).sorted(Comparator.comparing(Method::getName))
        .collect(Collectors.toList());
    for (Method method : methods) {
      // Only methods carrying a Key are logged; default helpers such as period have none and are
      // skipped.
      Config.Key key = method.getAnnotation(Config.Key.class);
      try {
        if (key != null) {
          Object result = method.invoke(cfg);
          logger.debug("{}:{}", key.value(), result);
        }
      } catch (Exception e) {
        logger.debug("{}: Error: {}", key.value(), e);
      }
    }
    logger.info("Timezone is {}", ZoneId.systemDefault());
  }
}
