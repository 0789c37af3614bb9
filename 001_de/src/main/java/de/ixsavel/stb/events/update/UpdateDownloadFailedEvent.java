/*
 * Update state event marking a failed download for the named update profile.
 */
package de.ixsavel.stb.events.update;

public class UpdateDownloadFailedEvent extends UpdateStateEvent{
    public UpdateDownloadFailedEvent(String updateProfileName) {
        super(updateProfileName);
    }
}
