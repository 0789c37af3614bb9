package de.ixsavel.stb.services;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.api.UpdateProfile;
import de.ixsavel.stb.dao.DaoFactory;
import de.ixsavel.stb.dao.UpdateProfileDao;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.profile.UpdateProfileEvent;
import de.ixsavel.stb.services.logbook.LogbookLogger;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;
import de.ixsavel.stb.services.update.UpdateState;

import java.util.List;
import java.util.Optional;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Profiles service.
 *
 */
public class UpdateProfileService {
    private static final LogbookLogger systemLogger = LogbookLoggerFactory.getInstance().getSystemLogger(LogbookLogger.SubjectIdentity.UPDATE);
    private static final Logger logger = LoggerFactory.getLogger(UpdateProfileService.class);

    private DaoFactory daoFactory;
    private CommunicationProfileService communicationProfileService;
    private EventBus eventBus;


    public UpdateProfileService(DaoFactory daoFactory, CommunicationProfileService communicationProfileService, EventBus eventBus) {
        this.daoFactory = daoFactory;
        this.communicationProfileService = communicationProfileService;
        this.eventBus = eventBus;
    }


    /**
     * Get all stored profiles.
     *
     * @return All stored profiles.
     */
    public List<UpdateProfile> listProfiles() {
        return daoFactory.getUpdateProfileDao().list();
    }


    /**
     * Get a single profile with the given {@code name}.
     *
     * @param name Name of the profile.
     * @return The profile with the given name.
     * @see #listProfiles()
     */
    public UpdateProfile getProfile(String name) {
        final UpdateProfileDao dao = daoFactory.getUpdateProfileDao();
        if (!dao.exists(name)) {
            // JAX-RS maps NotFoundException to 404.
            throw new NotFoundException("Unknown profile " + name);
        }
        return dao.get(name);
    }


    /**
     * Checks if a profile can be stored.<br>
     * <ul>
     * <li>If a new profile is provided nothing needs to be checked and it can be saved.</li>
     * <li>If a profile should be overwritten, then the existing profile must still be waiting.</li>
     * </ul>
     *
     * @param profile The profile to check.
     * @return true, If the profile can be stored.
     */
    public boolean canSaveProfile(final UpdateProfile profile) {
        boolean result = true;
        // A new name can always be saved. An existing profile may only be overwritten while it is
        // still WAITING.
        if (daoFactory.getUpdateProfileDao().exists(profile.name)) {
            // if a profile should be overwritten, then the existing profile must still be waiting
            final UpdateProfile existingProfile = daoFactory.getUpdateProfileDao().get(profile.name);
            result = existingProfile.updateState == UpdateState.WAITING;
        }
        return result;
    }


    /**
     * Save an update profile.
     *
     * @param profile Data to store.
     * @return true if the profile was created, false if it was updated.
     * @see #listProfiles()
     */
    public boolean saveProfile(final UpdateProfile profile) {
        logger.debug("Will save the update profile {}", profile.name);
        try {
            // Called only to learn whether the referenced communication profile exists; the result
            // is ignored.
            communicationProfileService.getProfile(profile.commProfile);
        } catch (NotFoundException ex) {
            logger.error("Could not save the update profile {}", profile.name);
            systemLogger.fatal(LogbookLogger.EventType.PROFILE_SAVE, LogOutcome.F, "profile {}, Unknown communication profile {}", profile.name, profile.commProfile);
            throw new InvalidServiceArgumentException("Unknown communication profile " + profile.commProfile, Response.Status.BAD_REQUEST);
        }

        // change the state of all other unfinished profiles to UPDATE_STOPPED
        listProfiles().stream().filter(updateProfile -> !updateProfile.isComplete() && !updateProfile.name.equals(profile.name)).forEach(updateProfile -> {
            logger.info("Will set the state for the update profile {} from {} to {}", updateProfile.name, updateProfile.updateState, UpdateState.UPDATE_STOPPED);
            updateProfile.updateState = UpdateState.UPDATE_STOPPED;
            daoFactory.getUpdateProfileDao().save(updateProfile);
        });

        // Both create and overwrite restart the profile as WAITING with zero tries.
        profile.updatesTried = 0;
        profile.updateState = UpdateState.WAITING;

        final boolean created = daoFactory.getUpdateProfileDao().save(profile);
        logger.info("Save the update profile {}, created={}", profile, created);
        systemLogger.info(LogbookLogger.EventType.PROFILE_SAVE, LogOutcome.S, "profile {}, created={}", profile.name, created);
        // The event is posted only after the profile has been persisted.
        eventBus.post(new UpdateProfileEvent(EventType.SAVED, profile.name));
        return created;
    }


    /**
     * Update the state of the profile.
     *
     * @param profile To be updated.
     */
    public void updateProfileState(final UpdateProfile profile) {
        final UpdateProfileDao dao = daoFactory.getUpdateProfileDao();
        // Unknown profiles are ignored: nothing is created and no event is posted.
        if (dao.exists(profile.name)) {
            logger.debug("Will update the update profile {}", profile.name);
            dao.save(profile);
        }
    }


    /**
     * Delete a single profile with the given {@code name}.
     *
     * @param name Name of the profile.
     * @see #listProfiles()
     */
    public void deleteProfile(String name) {
        final UpdateProfileDao dao = daoFactory.getUpdateProfileDao();
        if (!dao.exists(name)) {
            logger.error("Could not delete the update profile {}", name);
            systemLogger.fatal(LogbookLogger.EventType.PROFILE_DELETE, LogOutcome.F, "Unknown profile {}", name);
            throw new NotFoundException("Unknown update profile " + name);
        }
        dao.delete(name);
        logger.info("Deleted the update profile {}", name);
        systemLogger.info(LogbookLogger.EventType.PROFILE_DELETE, LogOutcome.S, "profile {}", name);
        eventBus.post(new UpdateProfileEvent(EventType.DELETED, name));
    }


    /**
     * Delete all stored profiles.
     */
    public void deleteAllProfiles() {
        final UpdateProfileDao dao = daoFactory.getUpdateProfileDao();
        // Unlike deleteProfile, this writes no logbook entries and posts no events.
        dao.list().forEach(updateProfile -> dao.delete(updateProfile.name));
    }


    /**
     * Get the current active profile, e.g. the profile that has not finished the update
     * process.
     *
     * @return The current active profile or an empty Optional, if no active profile exists.
     */
    public Optional<UpdateProfile> getActiveProfile() {
        // saveProfile stops every other unfinished profile, so normally there is at most one
        // candidate. Which one comes first depends on the DAO's list order.
        return listProfiles().stream().filter(updateProfile -> !updateProfile.isComplete()).findFirst();
    }
}
