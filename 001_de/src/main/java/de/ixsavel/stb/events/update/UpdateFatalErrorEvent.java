/*
 * Update state event for the named profile that also carries the fatal error's reason text.
 */
package de.ixsavel.stb.events.update;

public class UpdateFatalErrorEvent extends UpdateStateEvent {
    private String reason;

    public UpdateFatalErrorEvent(String updateProfileName, String reason) {
        super(updateProfileName);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
