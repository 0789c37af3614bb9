package de.ixsavel.stb.api;

/**
 * How an IPv4 address is assigned.
 */
public enum AddressType {
    DHCP, STATIC
}
