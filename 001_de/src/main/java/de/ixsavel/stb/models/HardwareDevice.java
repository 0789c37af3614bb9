/*
 * A named device whose value is set through an asynchronous trigger; refresh does nothing by
 * default.
 */
package de.ixsavel.stb.models;

import java.util.concurrent.CompletableFuture;

public interface HardwareDevice {

    String getName();

    int getValue();

    CompletableFuture trigger(int newValue);

    default void refresh() {

    }
}
