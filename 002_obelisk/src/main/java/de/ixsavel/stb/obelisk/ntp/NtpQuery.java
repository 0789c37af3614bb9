/*
 * Runs the configured ntpq or chronyc command and returns its standard output as lines. Failures
 * are logged, never thrown, so callers get an empty or partial list instead.
 */
package de.ixsavel.stb.obelisk.ntp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtpQuery {
  private static final Logger logger = LoggerFactory.getLogger(NtpCheck.class);

  private NtpCheckConfig checkConfig;

  public NtpQuery(NtpCheckConfig checkConfig) {
    this.checkConfig = checkConfig;
  }

  public List<String> readNtpState() {
    String queryCommand = checkConfig.queryCommand();
    logger.debug("Reading the ntp state using the command {}", queryCommand);
    List<String> queryOut = new ArrayList<>();
    try {
      // exec(String) splits the command at whitespace without a shell, so arguments cannot be
      // quoted.
      final Process process = Runtime.getRuntime().exec(queryCommand);
      // Blocks until the command exits; its output is read only after that.
      int processResult = process.waitFor();
      // The process's streams are closed again, also when reading fails.
      try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
           InputStream stdError = process.getErrorStream(); OutputStream stdIn = process.getOutputStream()) {
        String s;
        while ((s = stdInput.readLine()) != null) {
          queryOut.add(s);
        }
      }
      logger.debug("Set ntp query result {}, output {}", processResult, queryOut);

      // A non-zero exit is only logged; any lines already read are still returned.
      if (processResult != 0) {
        logger.error("Could not get the ntp query information. Return value={}", processResult);
      }
    } catch (IOException | InterruptedException e) {
      logger.error("Could not call the command to get the ntp query information.", e);
      // An interrupt is kept for the caller.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
    }
    // Never null. The list is empty when the command could not be started.
    return queryOut;
  }
}
