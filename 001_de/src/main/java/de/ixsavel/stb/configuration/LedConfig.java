/*
 * Gives per-LED settings: instance() fills the LED name into the key, so LED304 reads
 * led.LED304.path. Each call creates a new, uncached instance. It merges three sources, without
 * the extra path or hot reload that ApplicationConfig uses.
 */
package de.ixsavel.stb.configuration;

import com.google.common.collect.ImmutableMap;

import java.io.File;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigFactory;

@Config.LoadPolicy(Config.LoadType.MERGE)
@Config.Sources({"file:${stb-application.config.path}/stb-application.properties", "file:./stb-application.properties", "classpath:stb-application.properties"})
public interface LedConfig extends Accessible {

    @Key("led.${ledName}.path")
    public File switchFile();

    public static LedConfig instance(String ledName) {
        return ConfigFactory.create(LedConfig.class, ImmutableMap.of("ledName", ledName), System.getProperties());
    }
}
