/*
 * Adds or removes a fixed set of obelisk LED settings in the properties file named by the first
 * argument. The second argument picks the action. The file is loaded if it exists, changed in
 * memory, and then written back whole.
 */
package de.ixsavel.stb.obelisk.cfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Configurator {

  public static void main(String[] args) {
    if (args.length != 2) {
      System.err.println("Missing arguments: usage <JAVA> <configFile> <i|r>");
      return;
    }
    File cfgFile = new File(args[0]);
    // Only "r" removes the settings; "i" or any other text installs them.
    boolean remove = "r".equals(args[1]);
    try {
      updateConfiguration(cfgFile, remove);
    } catch (IOException e) {
      System.err.println("Error updating the configuration " + e.getMessage());
    }
  }

  private static void updateConfiguration(File cfgFile, boolean remove) throws IOException {
    Properties prop = new Properties();
    // A missing file starts as an empty set and is created by the write below.
    if (cfgFile.exists()) {
      try (InputStream input = new FileInputStream(cfgFile)) {
        prop.load(input);
      }
    }
    if (remove) {
      prop.remove("control.mode");
      prop.remove("relays.S2.led.names");
      prop.remove("relays.W2.led.names");
      prop.remove("relays.S1.led.names");
      prop.remove("relays.W1.led.names");
      prop.remove("led.names");
    } else {
      prop.put("control.mode", "OBELISK");
      prop.put("relays.S2.led.names", "LED303");
      prop.put("relays.W2.led.names", "LED303");
      prop.put("relays.S1.led.names", "LED303");
      prop.put("relays.W1.led.names", "LED303");
      prop.put("led.names", "LED303,LED304");
    }
    // The file is rewritten completely, so comments and key order from the loaded file are not
    // kept.
    try (OutputStream output = new FileOutputStream(cfgFile)) {
      prop.store(output, null);
    }
  }
  
}
