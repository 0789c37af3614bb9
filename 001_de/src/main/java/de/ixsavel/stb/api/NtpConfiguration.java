/*
 * Holds the NTP settings: whether NTP is used, the server address and an optional port. A single
 * check ties the address to the flag. The port is an Integer so that it can stay null when it is
 * not given.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
public class NtpConfiguration {

    @ApiModelProperty(value = "Legt fest, ob NTP verwendet werden soll oder nicht")
    @JsonProperty
    public boolean useNtp;


    @ApiModelProperty(value = "Die IP-Adresse des NTP-Servers. In Verbindung mit einem `HKS3_NTP` Kommunikationsprofil *muss* die Adresse `127.0.0.1` sein!", example = "192.168.137.1")
    @JsonProperty
    public String ntpServerAddress;

    @ApiModelProperty(value = "Der Port des NTP-Servers. Dieser Wert *darf* nur in Verbindung mit einem `HKS3_NTP` Kommunikationsprofil gesetzt sein!", required = false, example = "10123")
    @JsonProperty
    public Integer ntpServerPort;

    @ValidationMethod(message = "{ntpconfiguration.server.not.empty}")
    @JsonIgnore
    public boolean isServerCorrect() {


        // With NTP off this always passes. With NTP on the address must be set: Guava treats null
        // and the empty string alike as unset, and any other string, even spaces, counts as set.
        return !useNtp || !Strings.isNullOrEmpty(ntpServerAddress);

    }

    public boolean isUseNtp() {
        return useNtp;
    }

    public void setUseNtp(boolean useNtp) {
        this.useNtp = useNtp;
    }

    public String getNtpServerAddress() {
        return ntpServerAddress;
    }

    public void setNtpServerAddress(String ntpServerAddress) {
        this.ntpServerAddress = ntpServerAddress;
    }

    public Integer getNtpServerPort() {
        return ntpServerPort;
    }

    public void setNtpServerPort(Integer ntpServerPort) {
        this.ntpServerPort = ntpServerPort;
    }
}
