/*
 * Records the update profile and comm profile of a finished update. It does not extend
 * UpdateStateEvent, and both names are set only by the constructor and read through getters.
 */
package de.ixsavel.stb.events.update;

public class UpdateCompleteEvent {
    private String updateProfile;
    private String commProfile;

    public UpdateCompleteEvent(String updateProfile, String commProfile) {
        this.updateProfile = updateProfile;
        this.commProfile = commProfile;
    }

    @Override
    public String toString() {
        return "UpdateRequestEvent{" +
            "updateProfile='" + updateProfile + '\'' +
            ", commProfile='" + commProfile +
            '}';
    }

    public String getUpdateProfile() {
        return updateProfile;
    }

    public String getCommProfile() {
        return commProfile;
    }
}
