/*
 * Wraps a point in time for the API. The no-arg constructor keeps the field initializer's value,
 * which is the current time in zone Z (UTC) at creation. The other constructor replaces it with
 * the given value.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.validation.constraints.NotNull;

@ApiModel
public class SystemDate {

    @ApiModelProperty(value = "Die Systemzeit als Zulu-Zeit (entspricht UTC).", example = "2017-04-20T08:51:35.161Z")
    @JsonProperty
    @NotNull
    private ZonedDateTime systemDate = ZonedDateTime.now(ZoneId.of("Z"));

    public SystemDate() {
    }

    public SystemDate(final ZonedDateTime systemDate) {
        this.systemDate = systemDate;
    }

    public ZonedDateTime getSystemDate() {
        return systemDate;
    }

    public void setSystemDate(ZonedDateTime systemDate) {
        this.systemDate = systemDate;
    }
}
