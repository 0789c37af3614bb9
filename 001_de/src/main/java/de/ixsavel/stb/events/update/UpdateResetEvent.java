/*
 * Update state event asking the named update profile's state to reset.
 */
package de.ixsavel.stb.events.update;

public class UpdateResetEvent extends UpdateStateEvent {
    public UpdateResetEvent(String updateProfileName) {
        super(updateProfileName);
    }
}
