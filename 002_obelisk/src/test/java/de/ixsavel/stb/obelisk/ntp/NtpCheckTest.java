/*
 * Tests the NTP check tool in two ways, both ending in the LED trigger file under a temporary sys
 * tree. One way runs the tool as a separate JVM, driven by a settings file and a shell script that
 * prints the peers file. The other runs it in-process, overriding NtpQuery.readNtpState to return
 * fixed lines. Further tests call NtpState directly for age parsing, picking the best entry and
 * the smallest poll.
 */
package de.ixsavel.stb.obelisk.ntp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.aeonbits.owner.ConfigFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NtpCheckTest {

  /**
   * This is resolved against the working directory, so the tests must run from a module folder
   * that sits beside the stubs folder.
   */
  private static final String STUB = Paths.get("..", "stubs", "ntp-query.sh").toAbsolutePath().toString();

  @TempDir
  Path dir;

  private Path peers() {
    return dir.resolve("peers.txt");
  }

  private Path led() {
    return dir.resolve("sys/class/leds/W2-S1/trigger");
  }

  private void writeSettings(String extra) throws IOException {
    Files.createDirectories(led().getParent());
    // Both query commands give the peers file as the script's first argument, so a test changes
    // what the tool reads just by rewriting that file.
    Files.writeString(dir.resolve("stb-ntp-check.properties"),
        "sys.base.path=" + dir.resolve("sys") + "\n"
            + "query.cmd.chrony=sh " + STUB + " " + peers() + " -c sources\n"
            + "query.cmd.ntp=sh " + STUB + " " + peers() + " -nc peers\n" + extra);
  }

  private Process startTool(String... args) throws IOException {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    List<String> cmd = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"),
        "-Dstb-obelisk.config.path=" + dir, NtpCheck.class.getName()));
    cmd.addAll(Arrays.asList(args));
    // Output goes to a file instead of a pipe, so the child cannot block on a full pipe that
    // nobody reads.
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
  }

  private String ledState() throws IOException {
    // An unwritten trigger file gives the empty string instead of an exception, so polling may
    // start before the tool's first write.
    return led().toFile().exists() ? Files.readString(led()) : "";
  }

  @Test
  void onceWritesTheLedTriggerFromTheChronySourceTable() throws Exception {
    writeSettings("");
    Files.writeString(peers(), "* 192.0.2.10 .GPS. 1 6 377 23\n");
    Process tool = startTool();
    assertTrue(tool.waitFor(30, TimeUnit.SECONDS));
    assertEquals(0, tool.exitValue());
    assertEquals(NtpCheck.ON, ledState());
  }

  @Test
  void loopFollowsThePeerTableEveryDefaultPoll() throws Exception {
    writeSettings("assume.ntp=true\ndefaultPoll.value=1\n");
    Files.writeString(peers(), "* 192.0.2.10 .GPS. 1 6 377 23\n");
    Process tool = startTool("loop");
    try {
      awaitLed(NtpCheck.ON);
      Files.writeString(peers(), "");
      awaitLed(NtpCheck.OFF);
    } finally {
      // Killing the child in finally means a failed assertion leaves no looping JVM behind.
      tool.destroyForcibly();
    }
  }

  private void awaitLed(String expected) throws Exception {
    // Polls every 100 ms for up to 20 seconds; if the deadline passes, the final assertEquals
    // reports the last state seen.
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (!expected.equals(ledState()) && System.nanoTime() < end) {
      Thread.sleep(100);
    }
    assertEquals(expected, ledState());
  }

  /** Runs one check on the given query output, as main does, and returns the LED state. */
  private String check(boolean ntpFormat, String periodDays, String... lines) throws IOException {
    Files.createDirectories(led().getParent());
    NtpCheckConfig cfg = ConfigFactory.create(NtpCheckConfig.class,
        Map.of("sys.base.path", dir.resolve("sys").toString(), "maxWhen.value", periodDays));
    // No command runs here, but cfg still points the LED write at the temp tree and sets
    // maxWhen.value to periodDays.
    NtpQuery query = new NtpQuery(cfg) {
      @Override
      public List<String> readNtpState() {
        return Arrays.asList(lines);
      }
    };
    new NtpCheck(query, new NtpState(cfg.defaultPoll(), ntpFormat), cfg).run();
    return ledState();
  }

  @Test
  void ledRulesForBothPeerFormats() throws IOException {
    // chrony: a system peer is on, even with an old response
    assertEquals(NtpCheck.ON, check(false, "2", "^,*,192.0.2.10,1,6,377,3d"));
    // chrony: no peer, the best source has an IP and is within the period: on
    assertEquals(NtpCheck.ON, check(false, "2", "^,+,192.0.2.10,1,6,377,47h"));
    // chrony: no peer, the best source is older than the period: blink
    assertEquals(NtpCheck.BLINK, check(false, "2", "^,+,192.0.2.10,1,6,377,3d"));
    // chrony: no source with a valid IP: off
    assertEquals(NtpCheck.OFF, check(false, "2", "^,?,ntp.example,16,6,0,5"));
    // ntpq: the refid column carries the IP; an .INIT. refid is no IP
    assertEquals(NtpCheck.OFF, check(true, "2",
        "     remote           refid      st t when poll reach   delay   offset  jitter",
        "==============================================================================",
        " 192.0.2.10      .INIT.          16 u    -   64     0   0.000    0.000   0.000"));
    // 1500m is 25 hours, older than the 1-day period, and the entry is not the system peer, so the
    // result is BLINK.
    assertEquals(NtpCheck.BLINK, check(true, "1",
        "+192.0.2.11      192.0.2.10       2 u 1500m 1024  377   0.512    0.021   0.034"));
    assertEquals(NtpCheck.ON, check(true, "2",
        "*192.0.2.11      192.0.2.10       2 u   23   64  377   0.512    0.021   0.034"));
    // no peers at all: off
    assertEquals(NtpCheck.OFF, check(true, "2", "No association ID's returned"));
  }

  @Test
  void ageFormsAndTheBestEntry() {
    NtpState chrony = new NtpState(64, false);
    assertEquals(Duration.ofDays(2), chrony.parseEntry("^,+,192.0.2.1,1,6,377,2d").timeSinceLast);
    assertEquals(Duration.ofHours(3), chrony.parseEntry("^,+,192.0.2.1,1,6,377,3h").timeSinceLast);
    assertEquals(Duration.ofMinutes(4), chrony.parseEntry("^,+,192.0.2.1,1,6,377,4m").timeSinceLast);
    assertEquals(Duration.ofSeconds(59), chrony.parseEntry("^,+,192.0.2.1,1,6,377,59").timeSinceLast);
    assertEquals(Duration.ofDays(1000), chrony.parseEntry("^,+,192.0.2.1,1,6,377,-").timeSinceLast);

    NtpState ntp = new NtpState(64, true);
    // The first line's refid is a name, not an IP. Of the other two, 9 minutes is shorter than 2
    // hours, so the "-" entry wins over the "+" entry.
    NtpState.Result best = ntp.evaluateState(Arrays.asList(
        " 192.0.2.3       ntp.example      2 u    5   64  377   0.5   0.0   0.0",
        "+192.0.2.2       192.0.2.9        2 u   2h 1024  377   0.5   0.0   0.0",
        "-192.0.2.4       192.0.2.9        2 u   9m  128  377   0.5   0.0   0.0"));
    assertTrue(best.hasIp);
    assertEquals(Duration.ofMinutes(9), best.timeSinceLast);
  }

  @Test
  void smallestPollOrTheDefault() {
    NtpState chrony = new NtpState(64, false);
    // The poll values are 10 and 6, so the result is 6. An empty list falls back to the
    // constructor's default of 64.
    assertEquals(6, chrony.minPoll(Arrays.asList("^,*,192.0.2.1,1,10,377,2", "^,+,192.0.2.2,1,6,377,2")));
    assertEquals(64, chrony.minPoll(List.of()));
  }
}
