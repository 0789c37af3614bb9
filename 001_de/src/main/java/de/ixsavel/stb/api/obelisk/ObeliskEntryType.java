package de.ixsavel.stb.api.obelisk;

/**
 * Dieses Enumeration beschreibt die Art eines Schalteintrags
 */
public enum ObeliskEntryType {
    STANDARD,
    /**
     * Only PULSE makes times() return an end as well.
     */
    PULSE,
    /**
     * Uses fixEndTime and fixEndDays.
     */
    FIX,
}
