/*
 * Supplies loggers that persist each event through LogbookService into the logbook type chosen
 * when the logger is made. Each call formats the message, stamps it with the current time and the
 * subject's number, and hands the resulting entry to addEntry.
 */
package de.ixsavel.stb.services.logbook;

import de.ixsavel.stb.api.LogLevel;
import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.api.LogbookEntry;
import de.ixsavel.stb.api.LogbookType;
import de.ixsavel.stb.services.LogbookService;

import java.util.Date;

import org.slf4j.helpers.MessageFormatter;

public class StbLogbookLoggerFactoryStrategy implements LogbookLoggerFactoryStrategy {

  private LogbookService logbookService;

  public StbLogbookLoggerFactoryStrategy(final LogbookService logbookService) {
    this.logbookService = logbookService;
  }

  @Override
  public LogbookLogger getLogger(LogbookType logbookType, LogbookLogger.SubjectIdentity subjectIdentity) {
    return new DbLogger(logbookType, logbookService, subjectIdentity);
  }

  private final class DbLogger implements LogbookLogger {

    private LogbookType logbookType;
    private LogbookService logbookService;
    private SubjectIdentity subjectIdentity;

    private DbLogger(final LogbookType logbookType,
                     final LogbookService logbookService,
                     final SubjectIdentity subjectIdentity) {
      this.logbookType = logbookType;
      this.logbookService = logbookService;
      this.subjectIdentity = subjectIdentity;
    }

    @Override
    public void logEvent(final LogLevel level, final int eventType, final LogOutcome outcome, final String message, final Object... arguments) {
      // SLF4J-style {} placeholders are filled from the arguments in order, so "set {} to {}" with
      // 1 and 5 becomes "set 1 to 5".
      String formattedMessage = MessageFormatter.arrayFormat(message, arguments).getMessage();
      // The event type is stored as the raw int it was given, and the time is taken here, when the
      // entry is built.
      LogbookEntry entry = new LogbookEntry(new Date(), level, eventType, subjectIdentity.getValue(), outcome, formattedMessage);
      logbookService.addEntry(logbookType, entry);
    }
  }

}
