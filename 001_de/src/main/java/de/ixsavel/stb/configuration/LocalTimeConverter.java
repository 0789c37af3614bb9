/*
 * Parses ISO text such as 04:00 into a LocalTime; text that does not parse throws
 * DateTimeParseException.
 */
package de.ixsavel.stb.configuration;

import java.lang.reflect.Method;
import java.time.LocalTime;

import org.aeonbits.owner.Converter;

public class LocalTimeConverter implements Converter {
    @Override
    public Object convert(Method method, String input) {
        return LocalTime.parse(input);
    }
}
