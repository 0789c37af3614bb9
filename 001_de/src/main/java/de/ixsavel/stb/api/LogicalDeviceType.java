/*
 * Chooses how LogicalDeviceInfo.updateValue turns a device value into relay states.
 */
package de.ixsavel.stb.api;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "The types of logical devies, that are available")
public enum LogicalDeviceType {
    ON_OFF, STEP, COMBINATION
}
