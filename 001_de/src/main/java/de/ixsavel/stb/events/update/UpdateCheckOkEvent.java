/*
 * Update state event marking a successful check for the named update profile.
 */
package de.ixsavel.stb.events.update;

public class UpdateCheckOkEvent extends UpdateStateEvent {
    public UpdateCheckOkEvent(String updateProfileName) {
        super(updateProfileName);
    }
}
