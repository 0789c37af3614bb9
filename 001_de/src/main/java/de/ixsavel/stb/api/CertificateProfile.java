/*
 * Carries one certificate through the REST API as JSON: its alias, its CertificateType, the DER
 * certificate in Base64 and, for the STB type, the PKCS#8 private key in Base64. Bean validation
 * rejects a missing alias, type or certificate, while keyData has no constraint and may be absent.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Datenstruktur für ein Zertifikat im Keystore seines Typs.
 */
@ApiModel(description = "Diese Struktur beschreibt ein Zertifikat")
public class CertificateProfile {

    @JsonProperty
    @ApiModelProperty(value = "Der eindeutige Alias des Zertifikats", example = "smgw1")
    @NotNull
    @NotBlank
    public String alias;

    @JsonProperty
    @ApiModelProperty(value = "Der Typ des Zertifikats", example = "SMGW")
    @NotNull
    public CertificateType type;

    @JsonProperty
    @ApiModelProperty(value = "Das Zertifikat (DER, Base64 encoded)")
    @NotNull
    @NotBlank
    public String certData;

    @JsonProperty
    @ApiModelProperty(value = "Der private Schlüssel (PKCS#8, Base64 encoded), nur für den Typ STB")
    public String keyData;

    /**
     * The no-argument constructor lets Jackson create the object first and then fill the public
     * fields one by one.
     */
    public CertificateProfile() {
        // for Jackson
    }
}
