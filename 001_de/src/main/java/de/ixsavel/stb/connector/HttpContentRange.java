/*
 * Parses an HTTP Content-Range header value into nullable start, end and total length. It returns
 * empty when the value is null or empty, or when it matches neither accepted form.
 */
package de.ixsavel.stb.connector;

import com.google.common.base.Strings;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpContentRange {

    private Long start;
    private Long end;
    private Long length;


    private static Pattern full = Pattern.compile("^bytes (\\d+)-(\\d+)\\/(\\d+|\\*)");
    private static Pattern sizeOnly = Pattern.compile("^bytes \\*\\/(\\d+|\\*)");

    private HttpContentRange(Long start, Long end, Long length) {
        this.start = start;
        this.end = end;
        this.length = length;
    }

    public static Optional<HttpContentRange> parse(String headerString) {

        if (Strings.isNullOrEmpty(headerString)) {
            return Optional.empty();
        }

        HttpContentRange contentRange = null;

        Matcher matcher = full.matcher(headerString);
        if (matcher.matches()) {
            // A digit run too long for a long makes parseLong throw NumberFormatException instead
            // of producing an empty result.
            contentRange = new HttpContentRange(
                    Long.parseLong(matcher.group(1)),
                    Long.parseLong(matcher.group(2)),
                    matcher.group(3).equals("*") ? null : Long.parseLong(matcher.group(3))
            );
        }

        matcher = sizeOnly.matcher(headerString);
        if (matcher.matches()) {
            contentRange = new HttpContentRange(
                    null,
                    null,
                    matcher.group(1).equals("*") ? null : Long.parseLong(matcher.group(1))
            );
        }

        return Optional.ofNullable(contentRange);
    }

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }

    public Long getLength() {
        return length;
    }
}
