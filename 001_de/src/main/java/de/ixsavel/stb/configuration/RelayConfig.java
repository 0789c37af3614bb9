/*
 * Gives per-relay settings: instance() fills the relay name into each key, so S1 reads
 * relays.S1.on.path, relays.S1.off.path and relays.S1.led.names. Each call creates a new, uncached
 * instance. It merges three sources, without the extra path or hot reload that ApplicationConfig
 * uses.
 */
package de.ixsavel.stb.configuration;

import com.google.common.collect.ImmutableMap;

import java.io.File;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigFactory;

@Config.LoadPolicy(Config.LoadType.MERGE)
@Config.Sources({"file:${stb-application.config.path}/stb-application.properties", "file:./stb-application.properties", "classpath:stb-application.properties"})
public interface RelayConfig extends Accessible {

    @Key("relays.${relayName}.on.path")
    public File switchToOnFile();

    @Key("relays.${relayName}.off.path")
    public File switchToOffFile();

    // Comma-separated like the other name lists.
    @Key("relays.${relayName}.led.names")
    public String[] ledNames();

    public static RelayConfig instance(String relayName) {
        return ConfigFactory.create(RelayConfig.class, ImmutableMap.of("relayName", relayName), System.getProperties());
    }
}
