/*
 * Asks for an update of an update profile with a comm profile, plus any number of download
 * entries. toString lists every entry.
 */
package de.ixsavel.stb.events.update;

import java.util.Arrays;

public class UpdateRequestEvent {
    private String updateProfile;
    private String commProfile;
    private UpdateDownloadEntry[] downloadEntries;

    /**
     * Called with no entries, the varargs array is empty. A passed-in array is kept without
     * copying, so later changes to it show through.
     */
    public UpdateRequestEvent(String updateProfile, String commProfile, UpdateDownloadEntry... downloadEntries) {
        this.updateProfile = updateProfile;
        this.commProfile = commProfile;
        this.downloadEntries = downloadEntries;
    }

    @Override
    public String toString() {
        return "UpdateRequestEvent{" +
            "updateProfile='" + updateProfile + '\'' +
            ", commProfile='" + commProfile + '\'' +
            ", downloadEntries=" + Arrays.toString(downloadEntries) +
            '}';
    }

    public String getUpdateProfile() {
        return updateProfile;
    }

    public String getCommProfile() {
        return commProfile;
    }

    /**
     * Returns the stored array itself, so changes made through it alter this event.
     */
    public UpdateDownloadEntry[] getDownloadEntries() {
        return downloadEntries;
    }
}
