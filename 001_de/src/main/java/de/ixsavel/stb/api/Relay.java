/*
 * Relay state for the API: a name and an integer value, fixed at construction since there are no
 * setters. LogicalDeviceInfo therefore builds new Relay objects instead of changing existing ones,
 * and it only ever uses 0 or 1 as the value.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Diese Struktur beschreibt den aktuellen Status eines Relais")
public class Relay {

    @NotNull
    private String name;

    @NotNull
    private int value;


    public Relay(final String name, final int value) {
        this.name = name;
        this.value = value;
    }

    @JsonProperty
    @ApiModelProperty(value = "Der Relaisname. Dieser ist innerhalb der STB eindeutig und fest vorkonfiguriert", example = "S2")
    public String getName() {
        return name;
    }

    @JsonProperty
    @ApiModelProperty(value = "Der aktuelle Wert für dieses Relais (`0-OFF, 1-ON`)", example = "1")
    public int getValue() {
        return value;
    }


}
