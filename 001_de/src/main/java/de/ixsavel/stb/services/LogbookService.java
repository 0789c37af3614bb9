/*
 * Buffers logbook entries in an in-memory queue and writes them to the control or system logbook
 * tables on a background daemon thread, while reads go straight to the DAOs. addEntry only
 * enqueues. The Worker drains the queue in batches, groups entries by logbook type and inserts
 * each group in one batch call. When a pass drains nothing, it trims both tables to the configured
 * maximum row count. The worker loops until the service reaches STOPPING or TERMINATED or is
 * interrupted, then inserts what is left in the queue one entry at a time, and shutDown waits up
 * to MAX_FLUSH_TIME ms for that.
 */
package de.ixsavel.stb.services;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;

import de.ixsavel.stb.api.LogbookEntry;
import de.ixsavel.stb.api.LogbookType;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.dao.ControlLogbookDao;
import de.ixsavel.stb.dao.DaoFactory;
import de.ixsavel.stb.dao.DaoFactoryImpl;
import de.ixsavel.stb.dao.LogbookDao;
import de.ixsavel.stb.dao.SystemLogbookDao;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogbookService extends AbstractIdleService {

  private static final Logger log = LoggerFactory.getLogger(LogbookService.class);

  private DaoFactory daoFactory;
  private BlockingQueue<LogEvent> blockingQueue;
  /**
   * Created once per service instance and started in startUp; a Thread can be started only once.
   */
  private Worker worker = new Worker();

  /**
   * Milliseconds shutDown waits for the worker's final flush before giving up.
   */
  private static final int MAX_FLUSH_TIME = 1000;

  /**
   * Row limit per logbook table that cutLogbookTables trims down to.
   */
  private int logbookMaxEntries;

  public LogbookService(ApplicationConfig config, DaoFactoryImpl daoFactory) {
    this.daoFactory = daoFactory;

    logbookMaxEntries = config.logbookMaxEntries();
    // Created without a capacity, so the queue is bounded only by Integer.MAX_VALUE and put
    // practically never waits for space.
    blockingQueue = new LinkedBlockingQueue<>();
    // A daemon thread does not keep the JVM alive if the worker is still flushing at exit.
    this.worker.setDaemon(true);
    this.worker.setPriority(Thread.MIN_PRIORITY);
    this.worker.setName("LogbookService-Worker");
  }

  @Override
  protected void startUp() throws Exception {
    log.info("Starting LogbookService");
    worker.start();
    log.debug("Startup complete");
  }

  @Override
  protected void shutDown() throws Exception {
    // Interrupting wakes the worker from its 3-second sleep, so it leaves its loop and starts the
    // final flush.
    worker.interrupt();
    try {
      worker.join(MAX_FLUSH_TIME);
      // Still alive after the timed join means the flush is unfinished, so the current queue size
      // is reported as possibly lost.
      if (worker.isAlive()) {
        log.error("Max queue flush timeout ({} ms) exceeded. Approximately {} queued events were possibly discarded.",
            MAX_FLUSH_TIME, blockingQueue.size());
      }
    } catch (InterruptedException e) {
      // Reached when the thread calling shutDown is itself interrupted while waiting on the join.
      final int remaining = blockingQueue.size();
      log.error("Failed to join worker thread. {} queued events may be discarded.", remaining, e);
    }
  }

  /**
   * Get entries from logbook by name and date
   *
   * @param from LocalDate from where most be logbook list in query
   * @param to   LocalDate to where most be logbook list in query
   * @return entries from logbook in List
   */
  public List<LogbookEntry> list(@NotNull LogbookType name, @NotNull LocalDate from, @NotNull LocalDate to) {
    LogbookDao dao;
    // CONTROL reads the control table; any other type reads the system table.
    if (name == LogbookType.CONTROL) {
      dao = daoFactory.getControlLogbookDao();
    } else {
      dao = daoFactory.getSystemLogbookDao();
    }
    // Dates are taken as UTC days: from starts at midnight and to ends at LocalTime.MAX, so
    // passing the same day as both bounds covers that whole day.
    return dao.list(
        Timestamp.from(from.atStartOfDay().toInstant(ZoneOffset.UTC)),
        Timestamp.from(to.atTime(LocalTime.MAX).toInstant(ZoneOffset.UTC))
    );
  }

  /**
   * Add entry
   *
   * @param logbookType Type of logbokk either control or system, if control will written into separate logbook
   * @param entry LogbookEntry will added into logbook
   */
  public void addEntry(LogbookType logbookType, LogbookEntry entry ) {
    // The entry reaches the database later on the worker thread, so a list call right after this
    // may not return it yet.
    putUninterruptibly(new LogEvent(logbookType, entry));
  }

  /**
   * Retries put after each interrupt until the event is queued, then restores the interrupt flag
   * so the caller still sees it.
   */
  private void putUninterruptibly(LogEvent eventObject) {
    boolean interrupted = false;
    try {
      while (true) {
        try {
          log.debug("Queue size {}", blockingQueue.size());
          blockingQueue.put(eventObject);
          break;
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Pairs an entry with its target logbook while it waits in the queue.
   */
  static class LogEvent {
    private LogbookType logbookType;
    private LogbookEntry entry;
    LogEvent(LogbookType logbookType, LogbookEntry entry) {
      this.logbookType = logbookType;
      this.entry = entry;
    }
    LogbookType getLogbookType() {
      return logbookType;
    }
    LogbookEntry getEntry() {
      return entry;
    }
  }

  class Worker extends Thread {

    @Override
    public void run() {

      LogbookService parent = LogbookService.this;

      // Both collections are reused across passes and cleared before each use.
      List<LogEvent> events = new ArrayList<>();
      ArrayListMultimap<LogbookType, LogbookEntry> multimap = ArrayListMultimap.create();

      while (true) {
        // Also ends the loop once shutDown has started, since the service state is then STOPPING.
        if (!(parent.state() != Service.State.STOPPING && parent.state() != Service.State.TERMINATED)) {
          break;
        }
        try {
          events.clear();

          // drainTo moves every event queued at this moment without blocking and returns how many
          // it moved.
          if (parent.blockingQueue.drainTo(events) > 0) {
            log.debug("Will write {} events to logbook db", events.size());
            multimap.clear();
            // create multimap here with key: LogbookType
            events.forEach(logEvent -> multimap.put(logEvent.logbookType, logEvent.entry));
            addEntries(multimap);
            log.debug("Done write events to logbook db");
          } else {
            // Trimming runs only in passes where no new events arrived.
            cutLogbookTables();
          }

          log.debug("Blocking queue {}", LogbookService.this.blockingQueue.size());
          // The worker sleeps only when the queue is empty; if events arrived during a write, the
          // next pass starts at once.
          if (LogbookService.this.blockingQueue.isEmpty()) {
            log.debug("Blocking queue wait ");
            Thread.sleep(3000);
          }
        } catch (InterruptedException ie) {
          break;
        }
      }

      log.debug("Shut down the worker, clean up the qeue {}", parent.blockingQueue);
      // Uses the worker's single-row addEntry, not the service method that would enqueue again.
      // Removing during iteration is allowed because this queue's iterator is weakly consistent.
      for (LogEvent e : parent.blockingQueue) {
        addEntry(e.logbookType, e.entry);
        parent.blockingQueue.remove(e);
      }
    }

    private void cutLogbookTables() {
      int maxCount = logbookMaxEntries;

      ControlLogbookDao controlLogbookDao = daoFactory.getControlLogbookDao();
      int controlLogbookCount = controlLogbookDao.count();
      if (controlLogbookCount > maxCount) {
        // For example, 1200 rows with a limit of 1000 passes 200 to cutTable.
        int maxRowCount = controlLogbookCount - maxCount;
        log.debug("Cut tables for ControlLogbook before {}, cut by rownum {}", controlLogbookDao.count(), maxRowCount);

        controlLogbookDao.cutTable(maxRowCount);
        log.debug("Cut tables for ControlLogbook after {}", controlLogbookDao.count());
      }

      SystemLogbookDao systemLogbookDao = daoFactory.getSystemLogbookDao();
      int systemLogbookCount = systemLogbookDao.count();
      if (systemLogbookCount > maxCount) {
        int maxRowCount = systemLogbookCount - maxCount;
        log.debug("Cut tables for SystemLogbook before {}, cut by rownum {}", systemLogbookDao.count(), maxRowCount);

        systemLogbookDao.cutTable(maxRowCount);
        log.debug("Cut tables for SystemLogbook after {}", systemLogbookDao.count());
      }
    }

    /**
     * Insert entries into given logbook type
     *
     * @param multimap log entries grouped by logbook type, inserted into the matching logbook table
     */
    void addEntries(ArrayListMultimap<LogbookType, LogbookEntry> multimap) {
      // Makes one insertBatch call per logbook type present in this batch.
      multimap.keySet().forEach(logbookType -> {
        final List<LogbookEntry> entries = multimap.get(logbookType);
        if (!entries.isEmpty()) {
          Stopwatch stopwatch = Stopwatch.createStarted();
          LogbookDao dao;
          if (logbookType == LogbookType.CONTROL) {
            dao = daoFactory.getControlLogbookDao();
          } else {
            dao = daoFactory.getSystemLogbookDao();
          }
          log.debug("DAO1 {} {} {} ", logbookType, entries.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
          dao.insertBatch(entries);
          log.debug("DAO2 {} {}", logbookType, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }
      });
    }

    /**
     * Inserts a single row directly; used only for the shutdown flush.
     */
    void addEntry(LogbookType logbookType, LogbookEntry entry) {
      Stopwatch stopwatch = Stopwatch.createStarted();
      LogbookDao dao;
      if (logbookType == LogbookType.CONTROL) {
        dao = daoFactory.getControlLogbookDao();
      } else {
        dao = daoFactory.getSystemLogbookDao();
      }
      log.debug("DAO1 {}", stopwatch.elapsed(TimeUnit.MILLISECONDS));
      dao.insert(entry);
      log.debug("DAO2 {}", stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }
  }
}
