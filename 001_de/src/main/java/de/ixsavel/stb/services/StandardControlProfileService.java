/*
 * Manages named control profiles through a DAO fetched from the factory on each call, covering
 * listing, reading, saving, deleting, existence checks and a self-test. Single reads and deletes
 * check existence first and throw a JAX-RS NotFoundException when the name is absent. Saves and
 * single deletes are written to the SLF4J log or the system logbook under the control subject, or
 * both.
 */
package de.ixsavel.stb.services;

import de.ixsavel.stb.api.ControlProfile;
import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.dao.ControlProfileDao;
import de.ixsavel.stb.dao.DaoFactory;
import de.ixsavel.stb.services.logbook.LogbookLogger;
import de.ixsavel.stb.services.logbook.LogbookLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardControlProfileService implements ControlProfileUtil, SelfTest {
  private static final LogbookLogger systemLogger =
      LogbookLoggerFactory.getInstance().getSystemLogger(LogbookLogger.SubjectIdentity.CONTROL);
  private static final Logger logger = LoggerFactory.getLogger(StandardControlProfileService.class);
  private DaoFactory daoFactory;

  public StandardControlProfileService(DaoFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  public List<ControlProfile> listProfiles() {
    return daoFactory.getControlProfileDao().list();
  }

  public ControlProfile getProfile(String name) {
    ControlProfileDao dao = daoFactory.getControlProfileDao();
    // Checking existence before get turns a missing name into a NotFoundException rather than
    // relying on what the DAO's get returns.
    if (!dao.exists(name)) {
      throw new NotFoundException("The control profile with the name " + name + " does not exist");
    } else {
      return dao.get(name);
    }
  }

  public boolean saveProfile(ControlProfile profile) {
    // The DAO's created flag goes unchanged to both logs and the caller.
    boolean created = daoFactory.getControlProfileDao().save(profile);
    logger.info("Saves the communication  profile {}, created={}", profile.name, created);
    systemLogger.info(
        LogbookLogger.EventType.PROFILE_SAVE,
        LogOutcome.S,
        "profile {}, created={}",
        profile.name,
        created);
    return created;
  }

  public void deleteProfile(String name) {
    ControlProfileDao dao = daoFactory.getControlProfileDao();
    if (!dao.exists(name)) {
      throw new NotFoundException("The control profile with the name " + name + " does not exist");
    } else {
      dao.delete(name);
      // The logbook entry follows delete, so a delete that throws leaves no success entry.
      systemLogger.info(LogbookLogger.EventType.PROFILE_DELETE, LogOutcome.S, "profile {}", name);
    }
  }

  public boolean existProfile(String name) {
    ControlProfileDao dao = daoFactory.getControlProfileDao();
    return dao.exists(name);
  }

  public boolean existProfiles(Set<String> profileNames) {
      ControlProfileDao dao = daoFactory.getControlProfileDao();
      // allMatch stops at the first missing name and returns true for an empty set.
      return profileNames.stream().allMatch(dao::exists);
  }

  @Override
  public void deleteAllProfiles() {
    // Unlike deleteProfile, this checks no names and writes no logbook entry.
    daoFactory.getControlProfileDao().deleteAll();
  }

  @Override
  public Map<String, Boolean> checkAllProfiles() {
    return daoFactory.getControlProfileDao().checkFiles();
  }

  @Override
  public Result executeSelfTest() {
    SelfTest.Result result = new SelfTest.Result("ControlProfile");
    // Each false entry adds one message; with none, the result has no messages.
    checkAllProfiles()
        .forEach(
            (profile, isOk) -> {
              if (!isOk) {
                result.getMessages().add(String.format("The file for profile %s not readable", profile));
              }
            });
    return result;
  }
}
