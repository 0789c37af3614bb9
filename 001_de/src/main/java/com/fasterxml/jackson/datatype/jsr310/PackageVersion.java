package com.fasterxml.jackson.datatype.jsr310;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

/** Similar to core components, this package also exposes Version information */
public final class PackageVersion implements Versioned {
    /**
     * Parsed once at class load; "2.8.4" gives major 2, minor 8 and patch level 4.
     */
    public final static Version VERSION = VersionUtil.parseVersion("2.8.4", "com.fasterxml.jackson.datatype", "jackson-datatype-jsr310");

    @Override
    public Version version() {
        return VERSION;
    }
}
