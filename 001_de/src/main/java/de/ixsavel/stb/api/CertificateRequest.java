/*
 * Carries a certificate signing request as JSON: the alias of the key it was made for and the
 * PKCS#10 request, DER in Base64. Neither field has a validation constraint, so both may arrive
 * null.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Ein Certificate Signing Request für einen STB-Schlüssel.
 */
@ApiModel(description = "Diese Struktur enthält einen Certificate Signing Request")
public class CertificateRequest {

    @JsonProperty
    @ApiModelProperty(value = "Der Alias des Schlüssels", example = "stb1")
    public String alias;

    @JsonProperty
    @ApiModelProperty(value = "Der Request (PKCS#10 DER, Base64 encoded)")
    public String certReqData;

    public CertificateRequest() {
        // for Jackson
    }
}
