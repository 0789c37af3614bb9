/*
 * Holds the settings for one connection to the SMGW or an update server: name and purpose, the
 * aliases of the SMGW and local TLS certificates, the target URI, the retry settings and the SMGW
 * address and port. Jackson reads and writes the private fields directly through JsonProperty, and
 * bean validation checks the annotated ones. Only the two certificate aliases have setters; every
 * other field is set only by deserialization or its initializer.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Datenstruktur für Kommunikationsprofile. Wird für das Anlegen und Bereitstellen der Profile via
 * REST verwendet und als JSON-Datei unter dem Profilnamen gespeichert.
 */
@ApiModel(description = "Diese Struktur beschreibt die Verbindung zum SMGW bzw. zum Update-Server")
public class CommunicationProfile {

    /**
     * The pattern allows letters, digits, dots, hyphens and underscores and forbids a leading dot,
     * so a name used as a file name cannot be "..", hidden or hold a slash; for example "comCLSA"
     * passes and ".hidden" or "a/b" fail.
     */
    @JsonProperty
    @ApiModelProperty(value = "Der eindeutige Bezeichner des Kommunikationsprofils", example = "comCLSA")
    @NotNull
    @NotBlank
    @Pattern(regexp = "^(?!\\.)[\\p{Alnum}.\\-_]+$", flags = {Pattern.Flag.UNICODE_CASE})
    private String name;

    @JsonProperty
    @ApiModelProperty(value = "Der Verwendungszweck des Profils", example = "HKS3")
    @NotNull
    private PurposeType purpose;

    @JsonProperty
    @ApiModelProperty(value = "Alias des SMGW TLS-Zertifikats", example = "smgw1")
    private String smgwTlsCert;

    @JsonProperty
    @ApiModelProperty(value = "Alias des lokalen (STB) TLS-Zertifikats mit Schlüssel", example = "stb1")
    private String localTlsCert;

    @JsonProperty
    @ApiModelProperty(value = "Das SMGW-Zertifikat wird unter allen gespeicherten SMGW-Zertifikaten gesucht")
    private boolean autoDetectSmgwTlsCert;

    @JsonProperty
    @ApiModelProperty(value = "URI des EMT bzw. des Update-Servers (Host und Port sind das Ziel des SOCKS CONNECT)",
            example = "https://emt.example:443/update")
    @NotNull
    @NotBlank
    private String emtId;

    /**
     * The initializer is the default when the JSON omits the field; Min(1) rules out a zero or
     * negative wait.
     */
    @JsonProperty
    @ApiModelProperty(value = "Wartezeit zwischen Verbindungsversuchen in Sekunden", example = "30")
    @Min(1)
    private int conRetryWait = 30;

    /**
     * Min(0) allows a profile with no retries at all; the default is 3.
     */
    @JsonProperty
    @ApiModelProperty(value = "Anzahl der Verbindungsversuche", example = "3")
    @Min(0)
    private int conRetries = 3;

    @JsonProperty
    @ApiModelProperty(value = "Die IP-Adresse des SMGW", example = "192.168.137.1")
    private String gwIpAddress;

    /**
     * The port has neither a default nor a constraint, so an omitted port reads as 0.
     */
    @JsonProperty
    @ApiModelProperty(value = "Der Port des SMGW", example = "7001")
    private int gwIpPort;

    public String getName() {
        return name;
    }

    public PurposeType getPurpose() {
        return purpose;
    }

    public String getSmgwTlsCert() {
        return smgwTlsCert;
    }

    public void setSmgwTlsCert(String smgwTlsCert) {
        this.smgwTlsCert = smgwTlsCert;
    }

    public String getLocalTlsCert() {
        return localTlsCert;
    }

    public void setLocalTlsCert(String localTlsCert) {
        this.localTlsCert = localTlsCert;
    }

    public boolean getAutoDetectSmgwTlsCert() {
        return autoDetectSmgwTlsCert;
    }

    public String getEmtId() {
        return emtId;
    }

    public int getConRetryWait() {
        return conRetryWait;
    }

    public int getConRetries() {
        return conRetries;
    }

    public String getGwIpAddress() {
        return gwIpAddress;
    }

    public int getGwIpPort() {
        return gwIpPort;
    }

    /**
     * Only name and purpose are shown, so certificate aliases and addresses stay out of log lines.
     */
    @Override
    public String toString() {
        return "CommunicationProfile{" + "name='" + name + '\'' + ", purpose=" + purpose + '}';
    }
}
