/*
 * Holds the network settings for interfaces CLS1 and CLS2 plus a bridge flag. Two checks together
 * accept exactly two shapes: bridge mode with only cls1, or separate mode with both interfaces
 * set.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@ApiModel
public class NetworkConfiguration {

    @ApiModelProperty("Legt fest, ob die Netzwerkschnittstellen im Bridge-Modus betrieben werden sollen oder nicht")
    @JsonProperty
    public boolean useBridge = false;

    @ApiModelProperty("Die Konfiguration für die Schnittstelle CLS1. Im Bridge-Modus wird nur diese Konfiguration verwendet")
    @JsonProperty
    @NotNull
    @Valid
    public InterfaceConfiguration cls1;

    @ApiModelProperty("Die Konfiguration für die Schnittstelle CLS2. Im Bridge-Modus **muss** dieses Attribut `null` sein")
    @JsonProperty
    @Valid
    public InterfaceConfiguration cls2;

    public boolean isUseBridge() {
        return useBridge;
    }

    public InterfaceConfiguration getCls1() {
        return cls1;
    }

    public InterfaceConfiguration getCls2() {
        return cls2;
    }

    @ValidationMethod(message = "{networkconfiguration.cls2.not.empty}")
    @JsonIgnore
    public boolean isCls2NotEmpty() {
        // Passes unless bridge mode is on and cls2 is still set.
        return !useBridge || cls2 == null;
    }

    @ValidationMethod(message = "{networkconfiguration.cls2.empty}")
    @JsonIgnore
    public boolean isCls2IsEmpty() {
        // Passes unless bridge mode is off and cls2 is missing.
        return useBridge || cls2 != null;
    }

    @JsonIgnore
    public boolean isStaticOnly() {
        // cls2 counts as static when it is absent, so in bridge mode only cls1 decides; cls1 must
        // be non-null here.
        return cls1.isStatic() && (cls2 == null || cls2.isStatic());
    }
}
