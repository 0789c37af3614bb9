package de.ixsavel.stb.services.update;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.api.UpdateProfile;
import de.ixsavel.stb.events.update.UpdateCheckFailedEvent;
import de.ixsavel.stb.events.update.UpdateCheckOkEvent;
import de.ixsavel.stb.events.update.UpdateDoWaitEvent;
import de.ixsavel.stb.events.update.UpdateFatalErrorEvent;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each state overrides only the events it reacts to. The defaults keep the current state, while
 * fatalError and reset lead to UPDATE_ERROR or UPDATE_STOPPED from any state.
 */
public enum UpdateState {
	/*
	 * Initial state: Timer checked => start an update
	 */
	WAITING {
		@Override
		public UpdateState start() {
			return CHECK_MANIFEST;
		}

		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Processing for state {}", name());
		}
	},
	
	/*
	 * Check if a valid manifest is present
	 */
	CHECK_MANIFEST {
		@Override
		public UpdateState checkOk() {
			return CHECK_FILES;
		}
		@Override
		public UpdateState checkFailed() {
			return DOWNLOADING_MANIFEST;
		}
		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Processing for state {} tries={}", name(), updateProfile.updatesTried);
			if (updateService.hasValidManifest(updateProfile)) {
				eventBus.post(new UpdateCheckOkEvent(updateProfile.name));
			} else {
				// updatesTried is shared with CHECK_FILES. With updateRetries 3, the fourth
				// failure is fatal.
				updateProfile.updatesTried++;
				if (updateProfile.updatesTried > updateProfile.updateRetries) {
					eventBus.post(new UpdateFatalErrorEvent(updateProfile.name, "NO MANIFEST"));
				} else {
					eventBus.post(new UpdateCheckFailedEvent(updateProfile.name));
				}
			}
		}
	},
	
	CHECK_FILES {
		@Override
		public UpdateState start() {
			// A new start always goes back to the manifest check.
			return CHECK_MANIFEST;
		}
		@Override
		public UpdateState checkOk() {
			return UPDATING;
		}
		@Override
		public UpdateState checkFailed() {
			return DOWNLOADING_FILES;
		}

		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Processing for state {}", name());
			UpdateFileResult validFilesResult = updateService.hasValidFiles(updateProfile);
			if (validFilesResult == UpdateFileResult.VALID) {
				eventBus.post(new UpdateCheckOkEvent(updateProfile.name));
			} else {
				// NEED_DATA does not count as a try.
				if (UpdateFileResult.NOT_VALID == validFilesResult) {
					// Count this as try, valid the files, but only upto limit without downloading files
					updateProfile.updatesTried++;
				}
				// It would be possible, that a download failed, so use a bit higher limit
				if (updateProfile.updatesTried > updateProfile.updateRetries + 2) {
					// With updateRetries 3 this fires once updatesTried reaches 6, counting
					// manifest failures too.
					eventBus.post(new UpdateFatalErrorEvent(updateProfile.name, "NO FILES"));
				} else {
					eventBus.post(new UpdateCheckFailedEvent(updateProfile.name));
				}
			}
		}
	},
	
	/*
	 * Download the manifest from the server
	 */
	DOWNLOADING_MANIFEST {
		@Override
		public UpdateState start() {
			return CHECK_MANIFEST;
		}

		@Override
		public UpdateState downloadOk() {
			// A finished download is checked again rather than trusted.
			return CHECK_MANIFEST;
		}
		@Override
		public UpdateState downloadFailed() {
			return UPDATE_ERROR;
		}

		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Processing for state {}", name());
			updateService.startDownloadManifest(updateProfile);
		}
	},
	

	/*
	 * Files to download, start downloader
	 */
	DOWNLOADING_FILES {
		@Override
		public UpdateState start() {
			return CHECK_MANIFEST;
		}

		@Override
		public UpdateState downloadOk() {
			return CHECK_FILES;
		}
		@Override
		public UpdateState downloadFailed() {
			return UPDATE_ERROR;
		}
		
		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Processing for state {}", name());
			updateService.startDownloadFiles(updateProfile);
		}
	},
	
	/*
	 * The update time is in the future, wait for it
	 */
	WAIT_FOR_UPDATING {
		@Override
		public UpdateState start() {
			// Posted by the timer once updateTime has passed.
			return UPDATING;
		}
		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Processing for state {}", name());
			updateService.calculateNextupdateStart();
		}
	},
	
	/*
	 * Start the update if the update time is reached, otherwise wait
	 */
	UPDATING {
		@Override
		public UpdateState start() {
			// A start arriving while in UPDATING is taken as the update having run.
			return UPDATE_OK;
		}
		@Override
		public UpdateState checkOk() {
			// Re-entering UPDATING checks the update time again.
			return UPDATING;
		}
		@Override
		public UpdateState checkFailed() {
			return DOWNLOADING_FILES;
		}
		@Override
		public UpdateState doWait() {
			return WAIT_FOR_UPDATING;
		}

		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Processing for state {}", name());
			// Update Time reached ????
			if (new Date().after(updateProfile.updateTime)) {
				logger.info("Now start the update process !!!");
				// create the update trigger file
				updateService.triggerUpdateProcess();
			} else {
				// Tell a "do wait" (used as further checking from outside)
				eventBus.post(new UpdateDoWaitEvent(updateProfile.name));
			}
		}
	},
	
	/*
	 * Update process complete
	 * - delete all downloaded stuff
	 */
	UPDATE_OK {
		@Override
		public UpdateState start() {
			// The update has run; a later start, as after a restart, does not trigger it again.
			return this;
		}

		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Processing for state {}", name());
			logger.info("Update completed for profile >{}<", updateProfile.name);
			updateService.updateComplete(updateProfile);
		}

	},
	
	/*
	 * Update process failed, log the error
	 */
	UPDATE_ERROR {
		// No transitions are overridden here, so only reset or fatalError leave this state.
		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Processing for state {}", name());
			updateService.updateError(updateProfile);
		}
	},
	
	/*
	 * Update has stopped (reset) remove files
	 * - possibly a new profile is there
	 */
	UPDATE_STOPPED {
		// Only fatalError leaves this state. reset returns it unchanged.
		@Override
		public void process(UpdateProfile updateProfile, UpdateService updateService, EventBus eventBus) {
			logger.trace("Update stopped");
			updateService.updateReset(updateProfile);
		}
	}
	;
	
	private static final Logger logger = LoggerFactory.getLogger(UpdateState.class);
	public UpdateState start() {
		return this;
	}
	public UpdateState doWait() {
		return this;
	}
	
	/*
	 * Reaction (maybe trigger-Update) to the outside download of update files again
	 */
	public UpdateState downloadOk() {
		return this;
	}
	public UpdateState downloadFailed() {
		return this;
	}
	/*
	 * After the (external) Download of new files, the files are rechecked
	 */
	public UpdateState checkOk() {
		return this;
	}
	
	/*
	 * Is the check for a manifest or for Files is failed
	 * differentailed, because for files, it makes a difference if the Manifest could not be loaded, or
	 * the files have not the correct signature
	 */
	public UpdateState checkFailed() {
		return this;
	}
	
	public UpdateState fatalError() {
		return UPDATE_ERROR;
	}
	
	/*
	 * Reset means: we stop the update process (e.g. the profile was deleted)
	 */
	public UpdateState reset() {
		return UPDATE_STOPPED;
	}
	/**
	 * Processing done when the state is entered.
	 *
	 * @param updateProfile
	 * @param updateService
	 * @param eventBus
	 */
	public abstract void process(UpdateProfile updateProfile,  UpdateService updateService, EventBus eventBus);
}
