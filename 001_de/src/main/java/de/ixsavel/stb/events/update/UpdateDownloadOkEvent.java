/*
 * Update state event marking a successful download for the named update profile.
 */
package de.ixsavel.stb.events.update;

public class UpdateDownloadOkEvent extends UpdateStateEvent {
    public UpdateDownloadOkEvent(String updateProfileName) {
        super(updateProfileName);
    }
}
