package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.services.update.UpdateState;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Datenstruktur für Update-Profile. Wird für das Anlegen und Bereitstellen der Profile via REST verwendet.
 *
 */
@ApiModel(description = "Diese Struktur beschreibt ein Updatevorgang")
public class UpdateProfile {

    /**
     * Der eindeutige Name des Profils
     */
    @JsonProperty
    @ApiModelProperty(value = "Der eindeutige Bezeichner des Update Profils", example = "update1.0-1.1")
    @NotNull
    @NotBlank
    @Pattern(regexp = "^(?!\\.)[\\p{Alnum}.\\-_]+$", flags = {Pattern.Flag.UNICODE_CASE})
    public String name;

    /**
     * Das für den Download zu verwendende Kommunikationsprofil
     */
    @JsonProperty
    @ApiModelProperty(value = "Referenz auf das für den Download zu verwendende Kommunikationsprofil", example = "comCLSA")
    @NotNull
    @NotBlank
    public String commProfile;

    /**
     * Datum nach dem der Download gestartet werden darf
     */
    @JsonProperty
    @ApiModelProperty(value = "Frühester Zeitpunkt zum Start des Downloads", example = "2017-04-15T01:00:00.000Z")
    @NotNull
    public Date downloadTime;

    /**
     * Datum nach dem das Update durchgeführt werden kann
     */
    @JsonProperty
    @ApiModelProperty(value = "Frühester Zeitpunkt der Aktivierung, jedoch erst nach downloadTime", example = "2017-04-16T01:00:00.000Z")
    @NotNull
    public Date updateTime;

    /**
     * Relativer Pfad zum Download der CMS Signierten manifest.xml Datei.
     */
    @JsonProperty
    @ApiModelProperty(value = "Relativer Pfad zum Download der manifest.xml.cms Datei", example = "/update/1.1/manifest.xml.cms")
    @NotNull
    @NotBlank
    public String manifestPath;

    /**
     * Algorithmus für den manifestDigest
     */
    @JsonProperty
    @ApiModelProperty(value = "Der für das manifestDigest Attribut verwendete Digest-Algorithmus", example = "sha-256")
    @NotNull
    @NotBlank
    public String manifestDigestAlgo;

    /**
     * Digest der manifest.xml
     */
    @JsonProperty
    @ApiModelProperty(value = "Digest (Hash) über den Inhalt der CMS-signierten Manifest.xml Datei. (Base64 encoded)", example = "BgNVBAgMBkhlc3NlbjEMMAoGA1UECgwDTVRHMRIwEAYDVQQLDAlNVEcgRkIgQ0Ex=")
    @NotNull
    @NotBlank
    public String manifestDigest;

    /**
     * Relativer Pfad zum Download der Dateien die im Manifest aufgelistet sind
     */
    @JsonProperty
    @ApiModelProperty(value = "Relativer Pfad zum Download der im Manifest aufgelisteten Dateien", example = "/update/1.1")
    @NotNull
    @NotBlank
    public String filePath;

    /**
     * Maximale Anzahl von Wiederholungen
     */
    @JsonProperty
    @ApiModelProperty(value = "Maximale Zahl von Wiederholungsversuchen der Aktivierung, nachdem eine Aktivierung fehlgeschlagen ist", example = "3")
    @NotNull
    public int updateRetries;

    /**
     * Das Manifest als Datenstruktur
     */
    @JsonProperty
    public UpdateManifest updateManifest;

    /**
     * Aktueller Status
     */
    @JsonProperty
    @ApiModelProperty(value = "Der aktuelle Status für dieses Profil. Dieser Wert ist nur bei lesenden Funktionen gültig, beim Schreiben wird er ignoriert.", example = "UPDATE_OK", readOnly = true)
    public UpdateState updateState = UpdateState.WAITING;

    /**
     * Anzahl bereits durchgeführter Versuche
     */
    @JsonIgnore
    public int updatesTried;

    /**
     * Liefert ob das Update Profil beendet ist unabhaengig ob vielleicht Updates wiederholt werden sollen
     *
     * @return bool
     */
    @JsonIgnore
    public boolean isComplete() {
        // Complete means UPDATE_OK, UPDATE_ERROR or UPDATE_STOPPED. Every other state, including
        // the initial WAITING, counts as still running. This ignores updateRetries and
        // updatesTried, so a profile in UPDATE_ERROR counts as complete even if retries remain. A
        // new final state must be added here, or profiles in that state never count as complete.
        return this.updateState == UpdateState.UPDATE_OK || this.updateState == UpdateState.UPDATE_ERROR || this.updateState == UpdateState.UPDATE_STOPPED;
    }

    @Override
    public String toString() {
        // Only the name and state are printed, so paths, digests and the manifest do not appear in
        // log lines built from this.
        return "UpdateProfile{" +
                "name='" + name + '\'' +
                ", updateState=" + updateState +
                '}';
    }
}
