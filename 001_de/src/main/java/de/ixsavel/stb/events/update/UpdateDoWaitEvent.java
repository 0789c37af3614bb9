/*
 * Update state event telling the named update profile's process to wait.
 */
package de.ixsavel.stb.events.update;

public class UpdateDoWaitEvent extends UpdateStateEvent {
    public UpdateDoWaitEvent(String updateProfileName) {
        super(updateProfileName);
    }
}
