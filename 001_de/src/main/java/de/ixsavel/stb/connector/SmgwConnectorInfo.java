/*
 * Lets callers ask whether the connector currently has a connected SMGW link.
 */
package de.ixsavel.stb.connector;

public interface SmgwConnectorInfo {
    boolean isConnected();
}
