/*
 * Connection stages stored per channel under the tlsStateKey attribute; both clients report
 * connected only in DATA.
 */
package de.ixsavel.stb.connector;

public enum Socks5TlsState {
    IDLE(-1),
    HANDSHAKE(1),
    NEGOTIATION(2),
    CONNECTING(3),
    DATA(3),
    CLOSING(4);

    private int value;

    Socks5TlsState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
