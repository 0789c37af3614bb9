/*
 * Keeps the one update profile that is in progress and moves it through its UpdateState values in
 * response to update events from a Guava EventBus. Each subscriber method only picks the
 * UpdateState transition for its event type and hands it to handleStateEvent. That method ignores
 * events for any other profile name, stores the new state through UpdateProfileService, and then
 * calls process on the new state with the profile, the update service and the event bus.
 */
package de.ixsavel.stb.services.update;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import de.ixsavel.stb.api.UpdateProfile;
import de.ixsavel.stb.events.update.UpdateCheckFailedEvent;
import de.ixsavel.stb.events.update.UpdateCheckOkEvent;
import de.ixsavel.stb.events.update.UpdateDoWaitEvent;
import de.ixsavel.stb.events.update.UpdateDownloadFailedEvent;
import de.ixsavel.stb.events.update.UpdateDownloadOkEvent;
import de.ixsavel.stb.events.update.UpdateFatalErrorEvent;
import de.ixsavel.stb.events.update.UpdateResetEvent;
import de.ixsavel.stb.events.update.UpdateStartEvent;
import de.ixsavel.stb.events.update.UpdateStateEvent;
import de.ixsavel.stb.services.UpdateProfileService;

import java.util.Objects;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateStateMachine {
    /**
     * A null value means no update is running; isUpdateRunning and isUpdateProfile both depend on
     * that.
     */
    private UpdateProfile updateProfile;

    private UpdateService updateService;

    private UpdateProfileService updateProfileService;

    private EventBus eventBus;

    public UpdateStateMachine(
            UpdateService updateService,
            UpdateProfileService updateProfileService,
            EventBus eventBus) {
        this.updateService = updateService;
        this.updateProfileService = updateProfileService;
        this.eventBus = eventBus;
    }

    public UpdateProfile getUpdateProfile() {
        return updateProfile;
    }

    public void setUpdateProfile(UpdateProfile updateProfile) {
        this.updateProfile = updateProfile;
    }

    public boolean isUpdateRunning() {
        return updateProfile != null;
    }

    /**
     * Returns true when no profile is set, so any name is accepted then; otherwise the name must
     * match exactly.
     */
    public boolean isUpdateProfile(String profileName) {
        return updateProfile == null || updateProfile.name.equals(profileName);
    }

    private void handleStateEvent(UpdateStateEvent event, Function<UpdateState, UpdateState> stateChange) {
        log.debug("on {}", event);
        // Objects.equals also copes with a null event profile name; events for another profile, or
        // arriving while no profile is set, are only logged and change nothing.
        if (updateProfile != null && Objects.equals(event.getUpdateProfileName(), updateProfile.name)) {
            log.debug("Comming from state {}", updateProfile.updateState);
            // The transition function receives the current state and its result replaces the state
            // on the shared profile object.
            updateProfile.updateState = stateChange.apply(updateProfile.updateState);
            // The state is persisted before process runs, so the stored state already shows the
            // new state during processing.
            updateProfileService.updateProfileState(updateProfile);
            log.debug("New state {}, call process", updateProfile.updateState);
            updateProfile.updateState.process(updateProfile, updateService, eventBus);
        }
    }

    /**
     * All eight subscribers follow this pattern, differing only in the event type and the
     * UpdateState method passed on.
     */
    @Subscribe
    @SuppressWarnings("unused")
    void on(UpdateCheckOkEvent event) {
        handleStateEvent(event, UpdateState::checkOk);
    }

    @Subscribe
    @SuppressWarnings("unused")
    void on(UpdateCheckFailedEvent event) {
        handleStateEvent(event, UpdateState::checkFailed);
    }

    @Subscribe
    @SuppressWarnings("unused")
    void on(UpdateDownloadOkEvent event) {
        handleStateEvent(event, UpdateState::downloadOk);
    }

    @Subscribe
    @SuppressWarnings("unused")
    void on(UpdateDownloadFailedEvent event) {
        handleStateEvent(event, UpdateState::downloadFailed);
    }

    @Subscribe
    @SuppressWarnings("unused")
    void on(UpdateFatalErrorEvent event) {
        handleStateEvent(event, UpdateState::fatalError);
    }

    @Subscribe
    @SuppressWarnings("unused")
    void on(UpdateResetEvent event) {
        handleStateEvent(event, UpdateState::reset);
    }

    @Subscribe
    @SuppressWarnings("unused")
    void on(UpdateStartEvent event) {
        handleStateEvent(event, UpdateState::start);
    }

    @Subscribe
    @SuppressWarnings("unused")
    void on(UpdateDoWaitEvent event) {
        handleStateEvent(event, UpdateState::doWait);
    }
}
