package de.ixsavel.stb.utils.certificates;

/**
 * A certificate could not be verified: no valid path to a trusted root, or a self-signed
 * certificate where none is allowed.
 */
public class CertificateVerificationException extends Exception {
    private static final long serialVersionUID = 1L;

    public CertificateVerificationException(String message) {
        super(message);
    }

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
