/*
 * Update state event marking a failed check for the named update profile.
 */
package de.ixsavel.stb.events.update;

public class UpdateCheckFailedEvent extends UpdateStateEvent {
    public UpdateCheckFailedEvent(String updateProfileName) {
        super(updateProfileName);
    }
}
