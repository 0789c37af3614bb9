package de.ixsavel.stb.services;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.api.CertificateType;
import de.ixsavel.stb.api.CommunicationProfile;
import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.api.PurposeType;
import de.ixsavel.stb.dao.CommunicationProfileDao;
import de.ixsavel.stb.dao.DaoFactory;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.profile.CommunicationProfileEvent;
import de.ixsavel.stb.services.logbook.LogbookLogger;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the communication profiles.
 */
public class CommunicationProfileService implements SelfTest {
    /**
     * Audit entries go to the system logbook. The SLF4J logger below is for diagnostics only.
     */
    private static final LogbookLogger systemLogger =
            LogbookLoggerFactory.getInstance()
                    .getSystemLogger(LogbookLogger.SubjectIdentity.COMMUNICATION);
    private static final Logger logger = LoggerFactory.getLogger(CommunicationProfileService.class);
    private DaoFactory daoFactory;
    private CertificateManager certificateManager;
    private EventBus eventBus;

    /**
     * Creates the service with provided DAO.
     *
     * @param daoFactory         the DAO factory for accessing communication profiles
     * @param certificateManager the certificate manager for the communication profiles
     * @param eventBus           the event bus for send events from this service
     */
    public CommunicationProfileService(DaoFactory daoFactory,
                                       CertificateManager certificateManager, EventBus eventBus) {
        this.daoFactory = daoFactory;
        this.certificateManager = certificateManager;
        this.eventBus = eventBus;
    }

    /**
     * Returns list of all communication profiles (without check of "validity").
     *
     * @return list of communication profiles
     */

    public List<CommunicationProfile> listProfiles() {
        return daoFactory.getCommunicationProfileDao().list();
    }

    /**
     * Returns a communication profile with given name.
     *
     * @param name profile name
     * @return the profile
     * @throws javax.ws.rs.NotFoundException if profile is not found
     */
    public CommunicationProfile getProfile(String name) {
        CommunicationProfileDao dao = daoFactory.getCommunicationProfileDao();
        logger.trace("Try to get a profile with the name {}", name);
        // JAX-RS NotFoundException maps to HTTP 404. The existence check runs before get so
        // unknown names fail that way.
        if (!dao.exists(name)) {
            logger.debug("The profile with the name {} does not exist", name);
            throw new NotFoundException("Unknown profile " + name);
        }
        return dao.get(name);
    }

    /**
     * Saves a communication profile with provided data.
     *
     * @param profile payload object
     * @return a boolean, that indicates if a new profile was created (true is a new one was created).
     * false is an existing profile was updated.
     */
    public boolean saveProfile(CommunicationProfile profile) {
        // Only non-UPDATE profiles have their certificate aliases resolved and checked. UPDATE
        // profiles are saved exactly as given.
        if (!(profile.getPurpose() == PurposeType.UPDATE)) {
            if (profile.getPurpose() == PurposeType.TLS) {
                // For TLS profiles both aliases are overwritten with fixed values before the
                // lookup, so any aliases sent by the caller are ignored.
                profile.setSmgwTlsCert(CertificateManager.TLS_ROOT_ALIAS);
                profile.setLocalTlsCert(CertificateManager.TLS_CLIENT_ALIAS);
            }

            Certificate smgwTlsCert = null;
            // With auto-detection on, smgwTlsCert stays null and only the STB certificate has to
            // resolve.
            if (profile.getAutoDetectSmgwTlsCert()) {
                // we expect that client will do automatic detection
            } else {
                smgwTlsCert = certificateManager
                        .getCertificate(CertificateType.SMGW, profile.getSmgwTlsCert());
            }

            Certificate stbCertificate =
                    certificateManager.getCertificate(CertificateType.STB, profile.getLocalTlsCert());

            // The STB certificate is always required. The SMGW certificate is required only when
            // auto-detection is off. Either missing one rejects the request before anything is
            // stored.
            if (stbCertificate == null || (!profile.getAutoDetectSmgwTlsCert() && smgwTlsCert == null)) {
                logger.error("The aliases for the certificates do not match"
                                + " smgwTlsCert {}:{} stbCertificate {}:{}",
                        profile.getSmgwTlsCert(), smgwTlsCert == null ? false : true,
                        profile.getLocalTlsCert(), stbCertificate == null ? false : true);
                throw new InvalidServiceArgumentException(
                        "The aliases for the  TLS certificates are either unknown or invalid",
                        Response.Status.BAD_REQUEST);
            }
        }

        // The DAO reports true for a newly created profile and false for an update of an existing
        // one.
        boolean created = daoFactory.getCommunicationProfileDao().save(profile);
        logger.info("Saves the communication  profile {}, created={}",
                profile.getName(), created);
        systemLogger.info(LogbookLogger.EventType.PROFILE_SAVE, LogOutcome.S,
                "profile {}, created={}", profile.getName(), created);

        // The event is posted only after the DAO save and logging succeed, so a rejected or failed
        // save notifies no subscriber.
        eventBus.post(new CommunicationProfileEvent(EventType.SAVED, profile.getName()));
        return created;
    }

    /**
     * Deletes a profile with given name.
     *
     */
    public void deleteProfile(String name) {
        CommunicationProfileDao dao = daoFactory.getCommunicationProfileDao();
        if (!dao.exists(name)) {
            logger.debug("The profile with the name {} does not exist", name);
            // An unknown name is recorded in the system logbook as a failed delete before the 404
            // is thrown.
            systemLogger.fatal(LogbookLogger.EventType.PROFILE_DELETE, LogOutcome.F,
                    "Unknown profile {}", name);
            throw new NotFoundException("Unknown profile " + name);
        }
        dao.delete(name);
        // The DELETED event follows the delete and logbook entry, so subscribers see the profile
        // already gone.
        systemLogger.info(LogbookLogger.EventType.PROFILE_DELETE, LogOutcome.S, "profile {}", name);

        eventBus.post(new CommunicationProfileEvent(EventType.DELETED, name));
    }

    /**
     * Deletes all profiles.
     */
    public void deleteAllProfiles() {
        daoFactory.getCommunicationProfileDao().deleteAll();
    }

    /**
     * Triggers the reconnection to the profile with given name.
     *
     * @param name profile name
     * @throws javax.ws.rs.NotFoundException if profile is not found
     */
    public void reconnectProfile(String name) {
        CommunicationProfileDao dao = daoFactory.getCommunicationProfileDao();
        logger.trace("Try to get a profile with the name {}", name);
        if (!dao.exists(name)) {
            logger.debug("The profile with the name {} does not exist", name);
            throw new NotFoundException("Unknown profile " + name);
        }
        // A reconnect re-posts a SAVED event for the unchanged profile, so subscribers handle it
        // exactly like a fresh save.
        eventBus.post(new CommunicationProfileEvent(EventType.SAVED, name));
    }

    /**
     * Checks the files of all profiles.
     *
     * @return a map with profile names and result of the check
     */
    public Map<String, Boolean> checkAllProfiles() {
        return daoFactory.getCommunicationProfileDao().checkFiles();
    }

    @Override
    public SelfTest.Result executeSelfTest() {
        SelfTest.Result result = new SelfTest.Result("CommunicationProfile");
        // Only profiles whose file check is false add a message. An empty map yields a result with
        // no messages.
        checkAllProfiles().forEach((profile, isOk) -> {
            if (!isOk) {
                result.getMessages().add(String.format("The file for profile %s not readable", profile));
            }
        });
        return result;
    }
}
