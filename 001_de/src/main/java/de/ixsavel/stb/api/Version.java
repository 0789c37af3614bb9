/*
 * Holds a major.minor.build triple. Jackson reads the private fields through their annotations,
 * and with no setters the values are fixed at construction.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "Diese Struktur beschreibt eine Version semantisch in der major.minor.build")
public class Version {
    @JsonProperty
    private int majorVersion;

    @JsonProperty
    private int minorVersion;

    @JsonProperty
    private int build;

    /**
     * Leaves all parts at 0, giving 0.0.0.
     */
    public Version() {
    }

    public Version(int majorVersion, int minorVersion, int build) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.build = build;
    }

    @Override
    public String toString() {
        // Version(1, 2, 3) prints as "Version{ 1.2.3}", with a space after the brace.
        return String.format("Version{ %d.%d.%d}", this.majorVersion, this.minorVersion, this.build);
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getBuild() {
        return build;
    }
}
