/*
 * Immutable pair of name and version of one installed firmware component, exchanged as JSON.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A firmware component (an installed package) with its version.
 */
@ApiModel(description = "Eine Firmware-Komponente mit ihrer Version")
public class FwComponent {

    @JsonProperty
    @ApiModelProperty(value = "Der Name der Komponente", example = "stb-application")
    private final String name;

    @JsonProperty
    @ApiModelProperty(value = "Die Version der Komponente", example = "1.2.0-1")
    private final String version;

    /**
     * JsonCreator makes Jackson build the object through this constructor, as the final fields
     * cannot be set afterwards; a property missing from the JSON arrives as null.
     */
    @JsonCreator
    public FwComponent(@JsonProperty("name") String name, @JsonProperty("version") String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Joins name and version with a colon, for example "stb-application:1.2.0-1".
     */
    @Override
    public String toString() {
        return name + ":" + version;
    }
}
