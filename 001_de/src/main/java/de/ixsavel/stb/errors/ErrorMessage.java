package de.ixsavel.stb.errors;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The JSON body of an error answer: the HTTP status code, a message and the single errors.
 */
public class ErrorMessage {
    @JsonProperty
    private final int code;
    @JsonProperty
    private final String message;
    @JsonProperty
    private final List<String> errors;

    public ErrorMessage(int code, String message, List<String> errors) {
        this.code = code;
        this.message = message;
        this.errors = errors;
    }
}
