package de.ixsavel.stb.api;

/**
 * Each type has its own key store: SMGW and SIGNROOT hold certificates, STB holds keys.
 */
public enum CertificateType {
    SMGW, STB, SIGNROOT
}
