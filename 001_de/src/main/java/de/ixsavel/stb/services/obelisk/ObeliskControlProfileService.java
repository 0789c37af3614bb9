/*
 * Manages named control profiles through the ObeliskControlProfileDao taken from the DaoFactory,
 * which is fetched again on each call instead of being held. Lookups and deletes by name check
 * existence first and turn an unknown name into a JAX-RS NotFoundException, while
 * getProfileUnchecked skips that check. Saves and single deletes are written to the system logbook
 * under the CONTROL subject. The self-test reuses checkAllProfiles and adds one message for each
 * profile whose file check fails.
 */
package de.ixsavel.stb.services.obelisk;

import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.api.obelisk.ObeliskControlProfile;
import de.ixsavel.stb.dao.DaoFactory;
import de.ixsavel.stb.dao.ObeliskControlProfileDao;
import de.ixsavel.stb.services.ControlProfileUtil;
import de.ixsavel.stb.services.SelfTest;
import de.ixsavel.stb.services.logbook.LogbookLogger;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObeliskControlProfileService implements ControlProfileUtil, SelfTest {

    private final static LogbookLogger systemLogger = LogbookLoggerFactory.getInstance().getSystemLogger(LogbookLogger.SubjectIdentity.CONTROL);
    private final static Logger logger = LoggerFactory.getLogger(ObeliskControlProfileService.class);

    private DaoFactory daoFactory;

    public ObeliskControlProfileService(DaoFactory daoFactory) {
        this.daoFactory = daoFactory;
    }

    public List<ObeliskControlProfile> listProfiles() {
        return daoFactory.getObeliskControlProfileDao().list();
    }

    /**
     * The exists check runs before get, so an unknown name becomes a NotFoundException, which
     * JAX-RS reports as a 404, instead of reaching the DAO's get.
     */
    public ObeliskControlProfile getProfile(String name) {
        ObeliskControlProfileDao dao = daoFactory.getObeliskControlProfileDao();
        if (!dao.exists(name)) {
            throw new NotFoundException("The control profile with the name " + name + " does not exist");
        }
        return dao.get(name);
    }

    /**
     * Calls get with no existence check, so the result for an unknown name is whatever the DAO's
     * get returns.
     */
    public ObeliskControlProfile getProfileUnchecked(String name) {
        ObeliskControlProfileDao dao = daoFactory.getObeliskControlProfileDao();
        return dao.get(name);
    }

    /**
     * Returns the DAO's save flag unchanged, and the same value appears as created in both the
     * application log and the logbook entry.
     */
    public boolean saveProfile(ObeliskControlProfile profile) {
        boolean created = daoFactory.getObeliskControlProfileDao().save(profile);
        logger.info("Saves the communication  profile {}, created={}", profile.name, created);
        systemLogger.info(LogbookLogger.EventType.PROFILE_SAVE, LogOutcome.S, "profile {}, created={}", profile.name, created);
        return created;
    }

    /**
     * An unknown name throws before the DAO delete and before any logging, so the logbook records
     * deletes only for names that existed.
     */
    public void deleteProfile(String name) {
        ObeliskControlProfileDao dao = daoFactory.getObeliskControlProfileDao();
        if (!dao.exists(name)) {
            throw new NotFoundException("The control profile with the name " + name + " does not exist");
        }
        dao.delete(name);
        systemLogger.info(LogbookLogger.EventType.PROFILE_DELETE, LogOutcome.S, "profile {}", name);
    }

    public boolean existProfile(String name) {
        ObeliskControlProfileDao dao = daoFactory.getObeliskControlProfileDao();
        return dao.exists(name);
    }

    /**
     * allMatch stops at the first missing name, and an empty set yields true.
     */
    public boolean existProfiles(Set<String> profileNames) {
        ObeliskControlProfileDao dao = daoFactory.getObeliskControlProfileDao();
        return profileNames.stream().allMatch(dao::exists);
    }

    /**
     * Unlike deleteProfile, this clears every profile with no existence check and no logbook
     * entry.
     */
    @Override
    public void deleteAllProfiles() {
        ObeliskControlProfileDao dao = daoFactory.getObeliskControlProfileDao();
        dao.deleteAll();
    }

    @Override
    public Map<String, Boolean> checkAllProfiles() {
        return daoFactory.getObeliskControlProfileDao().checkFiles();
    }

    /**
     * Each profile mapped to false adds one message and true adds none. For example, checks
     * {a=true, b=false} give a single message naming b, and no profiles give no messages.
     */
    @Override
    public SelfTest.Result executeSelfTest() {
        SelfTest.Result result = new SelfTest.Result("ObeliskControlProfile");
        checkAllProfiles().forEach( (profile, isOk) -> {
            if (!isOk) {
                result.getMessages().add(String.format("The file for profile %s not readable", profile));
            }
        });
        return result;
    }
}
