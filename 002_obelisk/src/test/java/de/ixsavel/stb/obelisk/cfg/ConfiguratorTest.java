/*
 * Tests Configurator's command-line entry point on a properties file in a JUnit temporary
 * directory. The first test runs main with mode "i" and reads the file back, then adds an
 * unrelated setting and runs mode "r". It checks that the control keys are gone and that the added
 * setting is kept. The second test checks that a path without a mode creates no file.
 */
package de.ixsavel.stb.obelisk.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfiguratorTest {

  @TempDir
  Path dir;

  @Test
  void installCreatesTheFileAndRemoveTakesOnlyTheObeliskSettingsOut() throws IOException {
    File cfg = dir.resolve("stb-application.properties").toFile();

    Configurator.main(new String[] {cfg.getPath(), "i"});
    Properties installed = load(cfg);
    assertEquals("OBELISK", installed.getProperty("control.mode"));
    assertEquals("LED303,LED304", installed.getProperty("led.names"));
    assertEquals("LED303", installed.getProperty("relays.W1.led.names"));

    // The foreign key written between the two runs shows that "r" takes out only the keys that "i"
    // wrote and keeps other content, rather than deleting the file.
    Files.writeString(cfg.toPath(), "server.port=9000\n", java.nio.file.StandardOpenOption.APPEND);
    Configurator.main(new String[] {cfg.getPath(), "r"});
    Properties removed = load(cfg);
    assertFalse(removed.containsKey("control.mode"));
    assertFalse(removed.containsKey("led.names"));
    assertFalse(removed.containsKey("relays.S2.led.names"));
    assertEquals("9000", removed.getProperty("server.port"));
  }

  @Test
  void missingArgumentsLeaveTheFileAlone() {
    File cfg = dir.resolve("none.properties").toFile();
    Configurator.main(new String[] {cfg.getPath()});
    assertTrue(!cfg.exists());
  }

  private static Properties load(File file) throws IOException {
    Properties prop = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      prop.load(in);
    }
    return prop;
  }
}
