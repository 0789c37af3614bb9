/*
 * Turns dotted text into a Version; for example 1.2.3 gives Version(1, 2, 3).
 */
package de.ixsavel.stb.configuration;

import de.ixsavel.stb.api.Version;

import java.lang.reflect.Method;

import org.aeonbits.owner.Converter;

public class VersionConverter implements Converter {

    @Override
    public Object convert(Method method, String input) {
        String[] components = input.split("\\.", 3);
        return new Version(Integer.valueOf(components[0]), Integer.valueOf(components[1]), Integer.valueOf(components[2]));
    }

}
