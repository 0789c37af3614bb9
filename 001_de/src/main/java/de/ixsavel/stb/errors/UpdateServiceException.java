/*
 * Unchecked exception for update failures, carrying a message and optionally the cause.
 */
package de.ixsavel.stb.errors;

public class UpdateServiceException extends RuntimeException {
    private static final long serialVersionUID = -6968909540976377246L;

    public UpdateServiceException(String message) {
        super(message);
    }

    public UpdateServiceException(String message, Throwable throwable) { super(message, throwable); }
}
