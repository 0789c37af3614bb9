/*
 * Update state event marking the start of an update for the named profile.
 */
package de.ixsavel.stb.events.update;

public class UpdateStartEvent extends UpdateStateEvent {
    public UpdateStartEvent(String updateProfileName) {
        super(updateProfileName);
    }
}
