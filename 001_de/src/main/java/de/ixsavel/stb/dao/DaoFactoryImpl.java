/*
 * Builds the application's data access objects: logbook DAOs on an H2 database reached through
 * JDBI, and profile and configuration DAOs over folders named in the configuration. Construction
 * first trims both logbook tables to the configured size and rebuilds the database files from an
 * SQL export, then opens the database, creates the folders and builds the file DAOs. The file DAOs
 * are created once and the same instances are returned on every call, while each logbook getter
 * hands out a fresh on-demand JDBI proxy. Logbook tables are created once, lazily, either on
 * service start or on the first logbook DAO request.
 */
package de.ixsavel.stb.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AbstractIdleService;

import de.ixsavel.stb.configuration.ApplicationConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Properties;

import javax.inject.Inject;

import org.h2.engine.ConnectionInfo;
import org.h2.store.FileLister;
import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;
import org.h2.tools.Script;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.tweak.BeanMapperFactory;
import org.skife.jdbi.v2.util.IntegerColumnMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DaoFactory implementation
 */

public class DaoFactoryImpl extends AbstractIdleService implements DaoFactory {

    private static final Logger logger = LoggerFactory.getLogger(DaoFactoryImpl.class);

    /**
     * Shared JDBI entry point for the logbook database, created only after compaction; both
     * logbook getters build their proxies from it.
     */
    private DBI dbi;

    private LogicalDeviceDao logicalDeviceDao;

    private CommunicationProfileDao communicationProfileDao;

    private SystemConfigurationDao systemConfigurationDao;

    private UpdateProfileDao updateProfileDao;

    private ControlProfileDao controlProfileDao;

    private ObeliskControlProfileDao obeliskControlProfileDao;

    /**
     * Set once the logbook tables have been created; read and written only inside the synchronized
     * checkLogbookTables.
     */
    private boolean checkedLogbookTables;

    @Inject
    public DaoFactoryImpl(final ApplicationConfig config, final ObjectMapper objectMapper) {

        // Compaction must run before the DBI below is used, since it deletes and rebuilds the
        // database files; it opens its own DBI and logs its own failures, so a failed compaction
        // still lets construction continue.
        compactLogbookDb(config);

        logger.info("Open the logbook database {}", config.logbookJdbcUrl());

        dbi = new DBI(config.logbookJdbcUrl());
        // BeanMapperFactory lets query results map onto bean types by property name.
        dbi.registerMapper(new BeanMapperFactory());

        logger.info("Create profile folders ");
        // mkdirs also creates missing parent folders and leaves existing ones as they are; the
        // boolean result is ignored.
        new File(config.communicationProfilePath()).mkdirs();
        new File(config.updateProfilePath()).mkdirs();
        new File(config.controlProfilePath()).mkdirs();
        new File(config.obeliskControlProfilePath()).mkdirs();
        new File(config.logicalDevicePath()).mkdirs();

        logger.info("Create System Configuration folders");
        // mkdir creates only the last folder, so the parent of systemConfigPath must already
        // exist.
        new File(config.systemConfigPath()).mkdir();

        logger.debug("Creating LogicalDeviceDao ");
        logicalDeviceDao = new LogicalDeviceDao(config.logicalDevicePath(), objectMapper);
        logger.debug("Creating CommunicationProfileDao ");
        communicationProfileDao = new CommunicationProfileDao(config.communicationProfilePath(), objectMapper);
        logger.debug("Creating SystemConfigurationDao ");
        // Unlike the profile DAOs it receives two paths: the system config folder and configPath.
        systemConfigurationDao = new SystemConfigurationDao(config.systemConfigPath(), config.configPath(), objectMapper);
        logger.debug("Creating UpdateProfileDao ");
        updateProfileDao = new UpdateProfileDao(config.updateProfilePath(), objectMapper);
        logger.debug("Creating ControlProfileDao ");
        controlProfileDao = new ControlProfileDao(config.controlProfilePath(), objectMapper);
        logger.debug("Creating ObeliskControlProfileDao ");
        obeliskControlProfileDao = new ObeliskControlProfileDao(config.obeliskControlProfilePath(), objectMapper);
    }

    /**
     * Trims CONTROL_LOGS and SYSTEM_LOGS to logbookMaxEntries rows each, then shrinks the H2 files
     * by exporting the whole database to a temporary SQL script, deleting the files and replaying
     * the script into a fresh database.
     */
    private static void compactLogbookDb(final ApplicationConfig config) {
        logger.info("Compact the logbook database");
        DBI dbiForCompact = new DBI(config.logbookJdbcUrl());
        try (Handle handle = dbiForCompact.open()) {
            logger.debug("Pre handle the CONTROL_LOGS");
            //if tables already exists
            int tableCount = handle.createQuery("select count(*) from information_schema.tables WHERE table_name = 'CONTROL_LOGS'").map(IntegerColumnMapper.PRIMITIVE).first();

            if (tableCount > 0) {
                int maxCount = config.logbookMaxEntries();
                int count = handle.createQuery("select count(*) from CONTROL_LOGS").map(IntegerColumnMapper.PRIMITIVE).first();
                if (count > maxCount) {
                    // Example: 1200 rows with a limit of 1000 gives 200, so the rows with ROWNUM()
                    // 1 to 200 are deleted and 1000 remain.
                    int maxRowCount = count - maxCount;
                    logger.debug("Cut tables for ControlLogbook before {}, cut by rownum {}", count, maxRowCount);
                    handle.createStatement("delete from CONTROL_LOGS where ROWNUM() \\<= :rownNumber").bind("rownNumber", maxRowCount).execute();
                    // Recounted only for the debug log.
                    count = handle.createQuery("select count(*) from CONTROL_LOGS").map(IntegerColumnMapper.PRIMITIVE).first();
                    logger.debug("Cut tables for ControlLogbook after {}", count);
                }
            }

            logger.debug("Pre handle the SYSTEM_LOGS");
            //if tables already exists
            tableCount = handle.createQuery("select count(*) from information_schema.tables WHERE table_name = 'SYSTEM_LOGS'").map(IntegerColumnMapper.PRIMITIVE).first();

            if (tableCount > 0) {
                int maxCount = config.logbookMaxEntries();
                int count = handle.createQuery("select count(*) from SYSTEM_LOGS").map(IntegerColumnMapper.PRIMITIVE).first();
                if (count > maxCount) {
                    int maxRowCount = count - maxCount;
                    logger.debug("Cut tables for ControlLogbook before {}, cut by rownum {}", count, maxRowCount);
                    handle.createStatement("delete from SYSTEM_LOGS where ROWNUM() \\<= :rownNumber").bind("rownNumber", maxRowCount).execute();
                    count = handle.createQuery("select count(*) from SYSTEM_LOGS").map(IntegerColumnMapper.PRIMITIVE).first();
                    logger.debug("Cut tables for ControlLogbook after {}", count);
                }
            }

        } catch (Exception e) {
            // A trim failure is only logged; the handle is closed and the file compaction below
            // still runs.
            logger.error("Failed to prepare the DB for compacting.", e);
        }

        // ConnectionInfo parses the JDBC URL; getName() gives the database path, split here into
        // the folder and base name that H2's file tools take.
        ConnectionInfo connectionInfo = new ConnectionInfo(config.logbookJdbcUrl(), new Properties());
        String dbDir = Paths.get(connectionInfo.getName()).getParent().toString();
        String dbName = Paths.get(connectionInfo.getName()).getFileName().toString();

        try {
            Path tmpSql = Files.createTempFile("logbook", ".sql");

            if (logger.isDebugEnabled()) {
                logger.debug("DB files before:");
                for (String file : FileLister.getDatabaseFiles(dbDir, dbName, true)) {
                    logger.debug("DB file {} size {}", file, new File(file).length());
                }
            }

            logger.debug("Will export the DB to {}", tmpSql);
            // The export must finish before the delete below: an exception here jumps to the catch
            // and leaves the database files untouched.
            Script.process(config.logbookJdbcUrl(), "", "", tmpSql.toString(), "", "");

            logger.debug("Will delete the DB files");
            // The final true is the quiet flag.
            DeleteDbFiles.execute(dbDir, dbName, true);

            logger.debug("Will import {} into the DB", tmpSql);
            // Opening the URL again creates an empty database that the script refills;
            // continueOnError false stops at the first failing statement.
            RunScript.execute(config.logbookJdbcUrl(), "", "", tmpSql.toString(), null, false);

            Files.deleteIfExists(tmpSql);

            if (logger.isDebugEnabled()) {
                logger.debug("DB files after:");
                for (String file : FileLister.getDatabaseFiles(dbDir, dbName, true)) {
                    logger.debug("DB file {} size {}", file, new File(file).length());
                }
            }

        } catch (SQLException | IOException e) {
            logger.error("Failed to compact the DB.", e);
        }
    }

    @Override
    public ControlLogbookDao getControlLogbookDao() {
        // Makes sure the tables exist even when a logbook DAO is requested before the service has
        // started.
        checkLogbookTables();
        // onDemand returns a proxy that takes a connection for each call and releases it
        // afterwards.
        return dbi.onDemand(ControlLogbookDao.class);
    }

    @Override
    public SystemLogbookDao getSystemLogbookDao() {
        checkLogbookTables();
        return dbi.onDemand(SystemLogbookDao.class);
    }

    @Override
    public LogicalDeviceDao getLogicalDeviceDao() {
        return logicalDeviceDao;
    }

    @Override
    public CommunicationProfileDao getCommunicationProfileDao() {
        return communicationProfileDao;
    }

    @Override
    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    @Override
    public UpdateProfileDao getUpdateProfileDao() {
        return updateProfileDao;
    }

    @Override
    public ControlProfileDao getControlProfileDao() {
        return controlProfileDao;
    }

    @Override
    public ObeliskControlProfileDao getObeliskControlProfileDao() {
        return obeliskControlProfileDao;
    }

    @Override
    protected void startUp() throws Exception {
        // Guava runs this on service start; the flag then makes the getters' own checks cheap.
        checkLogbookTables();
    }

    @Override
    protected void shutDown() throws Exception {

    }

    /**
     * Synchronized so concurrent first callers create the tables only once; if createTable throws,
     * the flag stays false and the next call tries again.
     */
    private synchronized void checkLogbookTables() {
        if (!checkedLogbookTables) {
            logger.debug("Creating tables for SystemLogbook");
            dbi.onDemand(SystemLogbookDao.class).createTable();
            logger.debug("Creating tables for ControlLogbook");
            dbi.onDemand(ControlLogbookDao.class).createTable();

            logger.debug("Startup complete");
            checkedLogbookTables = true;
        }
    }
}
