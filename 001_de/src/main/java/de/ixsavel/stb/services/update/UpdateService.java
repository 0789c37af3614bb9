/*
 * Runs firmware updates for the active profile. It reads and checks the signed manifest in the
 * update directory, works out which files still need downloading, posts download requests on the
 * event bus, creates the trigger file that starts installation, and checks and logs the result.
 * The UpdateState process methods call back into these public methods, through the
 * UpdateStateMachine built in the constructor. This service also subscribes to profile and
 * download events and turns them into state machine events. A java.util.Timer re-runs the start
 * check at the profile's download or update time, and the timer field is replaced on each
 * reschedule.
 */
package de.ixsavel.stb.services.update;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;
import com.google.common.util.concurrent.AbstractIdleService;

import de.ixsavel.stb.api.FwComponent;
import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.api.UpdateFileInfo;
import de.ixsavel.stb.api.UpdateManifest;
import de.ixsavel.stb.api.UpdateProfile;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.errors.UpdateServiceException;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.profile.UpdateProfileEvent;
import de.ixsavel.stb.events.update.UpdateCompleteEvent;
import de.ixsavel.stb.events.update.UpdateDownloadEntry;
import de.ixsavel.stb.events.update.UpdateDownloadFailedEvent;
import de.ixsavel.stb.events.update.UpdateDownloadOkEvent;
import de.ixsavel.stb.events.update.UpdateFatalErrorEvent;
import de.ixsavel.stb.events.update.UpdateRequestEvent;
import de.ixsavel.stb.events.update.UpdateResetEvent;
import de.ixsavel.stb.events.update.UpdateResponseEvent;
import de.ixsavel.stb.events.update.UpdateStartEvent;
import de.ixsavel.stb.services.CertificateManager;
import de.ixsavel.stb.services.SystemConfigurationService;
import de.ixsavel.stb.services.UpdateProfileService;
import de.ixsavel.stb.services.logbook.LogbookLogger;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;
import de.ixsavel.stb.utils.FwComponents;
import de.ixsavel.stb.utils.HashingUtil;
import de.ixsavel.stb.utils.certificates.CertificateVerificationException;
import de.ixsavel.stb.utils.crypto.CmsUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateService extends AbstractIdleService {
	private static final LogbookLogger systemLogger = LogbookLoggerFactory.getInstance().getSystemLogger(LogbookLogger.SubjectIdentity.UPDATE);
	private static final Logger logger = LoggerFactory.getLogger(UpdateService.class);
	private ApplicationConfig applicationConfig;
	private final UpdateProfileService updateProfileService;
	private CertificateManager certificateManager;
	private final EventBus eventBus;
	private ObjectMapper mapper;
	private FwComponents fwComponents;
	private SystemConfigurationService systemConfigurationService;
	private UpdateStateMachine updateStateMachine;
	/**
	 * Replaced rather than reused, because a cancelled Timer can't schedule again; it holds at
	 * most one pending check.
	 */
	private Timer timer = new Timer();

	@Inject
	public UpdateService(ApplicationConfig applicationConfig, UpdateProfileService updateProfileService, CertificateManager certificateManager, ObjectMapper mapper,
			EventBus eventBus, SystemConfigurationService systemConfigurationService) {
		this.applicationConfig = applicationConfig;
		this.updateProfileService = updateProfileService;
		this.certificateManager = certificateManager;
		this.eventBus = eventBus;
		this.mapper = mapper;
		this.fwComponents = new FwComponents(applicationConfig);
		this.systemConfigurationService = systemConfigurationService;
		// The state machine gets this service so its states can call back here, and is registered
		// so the events posted below reach it.
		updateStateMachine = new UpdateStateMachine(this, updateProfileService, eventBus);
		eventBus.register(updateStateMachine);
		
	}
	
	
	/* ----------------------------------------------------------- *
	 * Update the Profile after the manifest was downloaded (or disk)
	 */
	public void addManifestToProfile(UpdateProfile updateProfile) throws UpdateServiceException {
		// Only the last path segment is used, so "fw/manifest.p7" is read as manifest.p7 in the
		// update directory, where downloadEntryForPath saves it.
		String manifestFileName = Paths.get(updateProfile.manifestPath).getFileName().toString();
		File manifestFile = Paths.get(applicationConfig.updatePath(), manifestFileName).toFile();
		try {
			logger.debug("Will try tor read the update manifest from the file {}", manifestFile);
			// A missing or empty file is treated as no manifest; hasValidManifest turns this
			// exception into false, which leads to a download.
			if (!manifestFile.exists() || manifestFile.length() == 0) {
				throw new UpdateServiceException("Manifest file does not exist");
			}
			// The digest of the raw signed file is compared before any parsing, so a corrupt or
			// truncated download is rejected early.
			String digest = HashingUtil.calcDigest(manifestFile, updateProfile.manifestDigestAlgo);
			if (!digest.equals(updateProfile.manifestDigest)) {
				logger.error("The {} digests for the file is not correct. Expect {}, got {} ", updateProfile.manifestDigestAlgo, updateProfile.manifestDigest, digest);
				throw new UpdateServiceException("Manifest digest ist not correct");
			}
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new UpdateServiceException("Internal error reading the manifest", e);
		}
		try {
			byte[] manifestSignedBytes = Files.toByteArray(manifestFile);
			logger.debug("Verify the manifest file and extract the manifest data");
			// The content is extracted and parsed before verify because verify needs the
			// manifest's date. The manifest is attached to the profile only if the signature check
			// against the signing root passes.
			byte[] manifestBytes = CmsUtils.extract(manifestSignedBytes);
			String manifestString = new String(manifestBytes, Charset.forName("UTF-8"));
			UpdateManifest updateManifest = mapper.readValue(manifestString, UpdateManifest.class);
			logger.info("Got the manifest for FW {} version {}", updateManifest.fwType, updateManifest.fwVersion);
			CmsUtils.verify(manifestSignedBytes, certificateManager.getSignRootCertificate(), updateManifest.date);
			updateProfile.updateManifest = updateManifest;
			// Sets each file's installed flag before the profile state is saved.
			checkFwComponentsInstalled(updateProfile);
			updateProfileService.updateProfileState(updateProfile);
		} catch (IOException | CertificateException | NoSuchProviderException | NoSuchAlgorithmException | CertificateVerificationException e) {
			logger.error("Could not extract the manifest data!", e);
			throw new UpdateServiceException("Internal error reading the manifest and adding to the profile");
		} catch (InvalidServiceArgumentException e) {
			throw new UpdateServiceException("Error reading the manifest:" + e.getMessage(), e);
		}
	}
	
	/* ----------------------------------------------------------- *
	 * Set the installed state of the fw components after update or after download ....
	 */
	private void checkFwComponentsInstalled(UpdateProfile updateProfile) {
		// Query names carry a trailing "*", but lookups below use the plain name, e.g. component
		// "kernel" is queried as "kernel*" and found as "kernel".
		List<String> names = updateProfile.updateManifest.files.stream().map(s -> s.fwComponent.getName()+"*").collect(Collectors.toList());
		Map<String, FwComponent> fwComponentsToCheck = fwComponents.queryFirmwareComponentsAsMap(names);
		updateProfile.updateManifest.files.forEach(updateFileInfo -> {
			// A component missing from the query keeps its previous installed flag; otherwise
			// installed means the manifest version equals the current one.
			if (fwComponentsToCheck.containsKey(updateFileInfo.fwComponent.getName())) {
		String currentVersion = fwComponentsToCheck.get(updateFileInfo.fwComponent.getName()).getVersion();
		updateFileInfo.installed = updateFileInfo.fwComponent.getVersion().equals(currentVersion);
		logger.debug("Checked if {} is installed {}", updateFileInfo, updateFileInfo.installed);
			}
		});
	}
	
	
	
	/* ----------------------------------------------------------- *
	 * From the Profile, calculate the files to download
	 */
	public List<UpdateFileInfo> calculateFilesForDownload(UpdateProfile updateProfile) {
		Path basePath = Paths.get(applicationConfig.updatePath());
		return updateProfile.updateManifest.files.stream()
			.filter(file -> {
				UpdateFileResult updateFileResult = file.needDownload(basePath, updateProfile.updateManifest.filesDigestAlgo);
				logger.debug("File {} need download: {}", file.fileName, updateFileResult);
				// NEED_DATA and NOT_VALID both select the file for download.
				return updateFileResult != UpdateFileResult.VALID;
			})
			.collect(Collectors.toList());
	}


	/*
	 * -------------------------------------------------------------------------------
	 * React on Events from the outside
	 * -------------------------------------------------------------------------------
	 */
	@Subscribe
	public void handleUpdateProfileEvent(UpdateProfileEvent event) {
		// A save may change which profile is active, so the state machine is resynced before the
		// timer is recalculated.
		if (event.getType() == EventType.SAVED) {
			updateStateMachineProfile();
			calculateNextupdateStart();
		// There was a deletion, this can also be the active profile, check this
		} else if (event.getType() == EventType.DELETED) {
			// Only a deleted profile that the state machine currently holds causes a reset.
			if (updateStateMachine.isUpdateProfile(event.getName())) {
				eventBus.post(new UpdateResetEvent(event.getName()));
			}
		}
	}
	
	@Subscribe
	public void handleUpdateEvent(UpdateResponseEvent event) {
		// Maps downloader responses to state machine events; other response types are ignored.
		if (event.getType() == EventType.COMPLETE) {
			eventBus.post(new UpdateDownloadOkEvent(event.getName()));
		} else if (event.getType() == EventType.ERROR) {
			eventBus.post(new UpdateDownloadFailedEvent(event.getName()));
		}
	}
	
	
	
	/*
	 * -------------------------------------------------------------------------------
	 * Methods called by the external statemachine processing
	 * -------------------------------------------------------------------------------
	 */

	/*
	 * Check for a valid manifest signature
	 */
	public boolean hasValidManifest(UpdateProfile updateProfile) {
		// An already attached manifest is accepted without re-checking; otherwise it is loaded
		// from disk, and any failure gives false.
		if (updateProfile.updateManifest != null) {
			return true;
		}
		try {
			addManifestToProfile(updateProfile);
			return true;
		} catch (UpdateServiceException e) {
			logger.info("could not add the update manifest to the profile, try to load it from the server: {}", e.getMessage());
			return false;
		}
	}
	
	/*
	 * Calculate a download Entry for the given name
	 */
	public UpdateDownloadEntry downloadEntryForPath(String path) {
		// The local target is the update directory plus the last segment, e.g. "fw/v2/app.bin"
		// becomes <updatePath>/app.bin.
		return new UpdateDownloadEntry(path, Paths.get(applicationConfig.updatePath(), Paths.get(path).getFileName().toString()).toFile());
	}
	
	/*
	 * Download the manifest from the configured server
	 * The download process calls back on success or error
	 */
	public void startDownloadManifest(UpdateProfile updateProfile) {
		// Clearing first removes files from an earlier manifest, so they are checked and fetched
		// again against the new one.
		clearUpdateDirectory();
		UpdateDownloadEntry manifestEntry = downloadEntryForPath(updateProfile.manifestPath);
		eventBus.post(new UpdateRequestEvent(updateProfile.name, updateProfile.commProfile, manifestEntry));
	}
	
	/*
	 * Check if all files in the manifest are valid
	 * The differentiation helps to recover from corrupted file downloads
	 */
	public UpdateFileResult hasValidFiles(UpdateProfile updateProfile) {
		Path basePath = Paths.get(applicationConfig.updatePath());
		// Enums compare by declaration order, so the reverse sort puts the worst result first,
		// e.g. [VALID, NEED_DATA, VALID] gives NEED_DATA. An empty file list gives NOT_VALID.
		return updateProfile.updateManifest.files.stream()
			.map(updateFileInfo -> updateFileInfo.needDownload(basePath, updateProfile.updateManifest.filesDigestAlgo))
			.sorted(Comparator.reverseOrder())
			.findFirst()
			.orElse(UpdateFileResult.NOT_VALID);
	}
	
	/*
	 * Download all the files for the (valied) update manifest from the configured server
	 * The download process calls back on success or error
	 */
	public void startDownloadFiles(UpdateProfile updateProfile) {
		List<UpdateFileInfo> files = calculateFilesForDownload(updateProfile);
		// All non-VALID files go out in one request event. Each remote path is filePath directly
		// concatenated with fileName, e.g. "fw/" + "app.bin".
		eventBus.post(new UpdateRequestEvent(updateProfile.name, updateProfile.commProfile,
				files.stream().map(updateFileInfo -> downloadEntryForPath(updateProfile.filePath + updateFileInfo.fileName)).toArray(UpdateDownloadEntry[]::new)));
	}
		
	/*
	 * Start the update process by creating the (empty) update trigger file
	 */
	public void triggerUpdateProcess() {
		// The profile state is saved before the trigger file is written. Only creating the file
		// matters, and an existing one is truncated. A write failure is only logged; no event
		// tells the state machine.
		updateProfileService.updateProfileState(updateStateMachine.getUpdateProfile());
		try(FileWriter f = new FileWriter(applicationConfig.updateTrigger())) {
			
		} catch (IOException e) {
			logger.error("Could not create the update trigger file {}", applicationConfig.updateTrigger(), e);
		}
	}
	
	/*
	 * Used in the state WAIT_FOR_UPDATING to re-calculate the timer if it was
	 * not yet time to do the update
	 */
	public void calculateNextupdateStart() {
		// With false, a profile outside WAITING and WAIT_FOR_UPDATING gets no start event.
		calculateNextupdateStart(false);
	}
	
	/*
	 * Update process finished, check the installed files and log the results
	 */
	public void updateComplete(UpdateProfile updateProfile) {
		// Make a final check
		checkFwComponentsInstalled(updateProfile);
		// The manifest is stored in the system configuration whether or not the install succeeded.
		systemConfigurationService.setUpdateManifest(updateProfile.updateManifest);
		clearUpdateDirectory();
		// Every file must be installed; allMatch is true for an empty file list.
		boolean updateOK = updateProfile.updateManifest.files.stream().allMatch(updateFileInfo -> updateFileInfo.installed);
		if (!updateOK) {
			eventBus.post(new UpdateFatalErrorEvent(updateProfile.name, "UPDATE NOT INSTALLED"));
		} else {
			UpdateManifest updateManifest = updateProfile.updateManifest;
			// E.g. type "ABC" with version 1.4.12 gives "ABC-1.4.12".
			String fwText = String.format("%s-%d.%d.%d", updateManifest.fwType, 
	    		updateManifest.fwVersion.getMajorVersion(), 
	    		updateManifest.fwVersion.getMinorVersion(), 
	    		updateManifest.fwVersion.getBuild());
			systemLogger.info(LogbookLogger.EventType.UPDATE, LogOutcome.S, fwText);
			logger.info("Update successful for {}", fwText);
		}
	}
	
	public void updateError(UpdateProfile updateProfile) {
		// Falls back to the profile name when the failure came before any manifest was loaded.
		String logText = updateProfile.name;
		UpdateManifest updateManifest = updateProfile.updateManifest;
		if (updateManifest != null) {
			logText = String.format("%s-%d.%d.%d", updateManifest.fwType, 
		    		updateManifest.fwVersion.getMajorVersion(), 
		    		updateManifest.fwVersion.getMinorVersion(), 
		    		updateManifest.fwVersion.getBuild());
		}
		systemLogger.info(LogbookLogger.EventType.UPDATE, LogOutcome.F, logText);
		logger.error("Update failed for {}", logText);
	}
	
	/*
	 * Used in the state UPDATE_STOPPED to remove all stuff, that is currently in the update directory
	 */
	public void updateReset(UpdateProfile updateProfile) {
		// The profile is dropped before cleanup; the completion event still carries its name and
		// comm profile.
		updateStateMachine.setUpdateProfile(null);
		clearUpdateDirectory();
		eventBus.post(new UpdateCompleteEvent(updateProfile.name, updateProfile.commProfile));
	}
	
	
	
	
	
	
	// Check for the next update start
	// Wenn Wartet dann das nächste Setzen
	// ansosten einen check absetzen oder nur ein Start ...
	// Synchronized, because the timer thread and the event bus both replace the timer here.
	private synchronized void calculateNextupdateStart(boolean sendStart) {
		// Synchronized because both the timer thread and event handlers enter here. Once due, a
		// start event is posted; otherwise a timer is set for the due time, which calls back here.
		// E.g. updateTime 02:00 at 01:30 sets a timer for 02:00. If it fires in that very
		// millisecond, now.after is false and a timer is scheduled for a past date, which
		// java.util.Timer runs at once.
		UpdateProfile profile = updateStateMachine.getUpdateProfile();
		logger.debug("Calculate the next update check for the profile {}", profile);
		if (updateStateMachine.isUpdateRunning()) {
			Date now = new Date();
			if (profile.updateState == UpdateState.WAITING) {
				logger.trace("Check if the profile {} downloaTime {} is before {}", profile, profile.downloadTime, now);
				if (now.after(profile.downloadTime)) {
					eventBus.post(new UpdateStartEvent(profile.name));
				} else {
					setCheckTimer(profile.downloadTime);
				}
			} else if (profile.updateState == UpdateState.WAIT_FOR_UPDATING) {
				logger.trace("Check if the profile {} updateTimes {} is before {}", profile, profile.updateTime, now);
				if (now.after(profile.updateTime)) {
					eventBus.post(new UpdateStartEvent(profile.name));
				} else {
					setCheckTimer(profile.updateTime);
				}
			} else if (sendStart) {
				logger.trace("Send start event");
				eventBus.post(new UpdateStartEvent(profile.name));
			}
		} else {
			// With no update running, any pending check is dropped and a fresh Timer is kept for
			// later scheduling.
			timer.cancel();
			timer.purge();
			timer = new Timer();
		}
	}
	
	private void setCheckTimer(Date dateToCheck) {
		// Reset the timer
		timer.cancel();
		timer.purge();
		logger.debug("Checking for the next update start at {}", dateToCheck);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				calculateNextupdateStart();
			}
		}, dateToCheck);
	}
	
	/*
	 * Synchronize the state machine profile with the active profile
	 * This can be a newly active profile (or no active profile)
	 */
	private void updateStateMachineProfile() {
		// A different active profile means the downloaded files belong to another update, so the
		// directory is cleared. The same profile is set again so the state machine holds the newly
		// saved object. With no active profile, a running update is dropped and its files removed.
		Optional<UpdateProfile> activeProfile = updateProfileService.getActiveProfile();
		logger.debug("Update the state machine profile to active profile {}", activeProfile);
		if (activeProfile.isPresent()) {
			UpdateProfile profile = activeProfile.get();
			// Clean up and cancel an ongoing update first
			if (!updateStateMachine.isUpdateProfile(profile.name)) {
				logger.debug("Currently is a different profile {} clean up and set", updateStateMachine.getUpdateProfile());
				clearUpdateDirectory();
			}
			updateStateMachine.setUpdateProfile(profile);
		} else if (updateStateMachine.isUpdateRunning()) {
			logger.debug("Currently has a profile clean up only");
			updateStateMachine.setUpdateProfile(null);
			clearUpdateDirectory();
		}

	}
	/*
	 * Remove all files that would be downloaded as update
	 */
	private void clearUpdateDirectory() {
		logger.debug("Clean the update download directory");
		File updatePath = Paths.get(applicationConfig.updatePath()).toFile();
		// listFiles gives null if the path is not a readable directory, and then nothing is done.
		// Only top-level entries are deleted; a failed delete, such as on a non-empty
		// subdirectory, is only logged.
		Optional.ofNullable(updatePath.listFiles()).ifPresent(files -> {
			for (File f : files) {
				if (!f.delete()) {
					logger.warn("Could not delete the downloades update file {}", f);
				}
			}
		});
	}


		@Override
		protected void startUp() throws Exception {
			logger.info("Starting the UpdateService service");
			updateStateMachineProfile();
			// With true, a restored profile in a state other than WAITING or WAIT_FOR_UPDATING
			// gets a start event, so an interrupted update resumes after restart.
			calculateNextupdateStart(true);
			logger.debug("Startup complete");
		}
		
		@Override
		protected void shutDown() throws Exception {
			logger.info("Stoppting the UpdateService service");
			// After this, no check fires unless calculateNextupdateStart runs again and installs a
			// new Timer.
			timer.cancel();
		}
	
	
}
