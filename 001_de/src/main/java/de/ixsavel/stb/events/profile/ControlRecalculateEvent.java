/*
 * Data-free signal whose toString always returns its own class name.
 */
package de.ixsavel.stb.events.profile;

public class ControlRecalculateEvent {
    @Override
    public String toString() {
        return "ControlRecalculateEvent";
    }
}
