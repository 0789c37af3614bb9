/*
 * Holds the settings for a periodic request to a URL. These are thresholds for failed and
 * successful attempts, a normal interval, and a shorter interval range for use when no connection
 * is counted, each with its own time unit. Only url has no default and is required.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

@ApiModel
public class NotifierConfiguration {

    @ApiModelProperty("Die URL, die der Notifier für seinen Request aufruft.")
    @NotNull
    @JsonProperty
    public URL url;
    @ApiModelProperty("Die Anzahl der Fehlversuche, nach denen die Verbindung als nicht vorhanden gewertet wird.")
    @JsonProperty
    public int maxFailedRequests = 3;
    @ApiModelProperty("Die Anzahl der OK-Versuche, nach denen die Verbindung als vorhanden gewertet wird.")
    @JsonProperty
    public int reqOkRequests = 3;
    @ApiModelProperty("Die Anzahl der Zeiteinheiten, zwischen zwei Requests.")
    @JsonProperty
    public int periodValue = 6;
    @ApiModelProperty("Zeiteinheit: HOURS, MINUTES, SECONDS")
    @JsonProperty
    public TimeUnit periodUnit = TimeUnit.HOURS;

    @ApiModelProperty("Die Mindestanzahl der Zeiteinheiten, zwischen zwei Requests, wenn keine Verbindung besteht.")
    @JsonProperty
    public int shortPeriodValueMin = 10;
    @ApiModelProperty("Die Höchstanzahl der Zeiteinheiten, zwischen zwei Requests, wenn keine Verbindung besteht.")
    @JsonProperty
    public int shortPeriodValueMax = 90;
    @ApiModelProperty("Zeiteinheit: HOURS, MINUTES, SECONDS")
    @JsonProperty
    public TimeUnit shortPeriodUnit = TimeUnit.SECONDS;


}
