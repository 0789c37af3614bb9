/*
 * Base for update state events, carrying only the name of the update profile concerned.
 */
package de.ixsavel.stb.events.update;

public class UpdateStateEvent {
    private String updateProfileName;

    public UpdateStateEvent(String updateProfileName) {
        this.updateProfileName = updateProfileName;
    }

    public String getUpdateProfileName() {
        return updateProfileName;
    }
}
