/*
 * Supplies loggers that write each logbook event as one info line through SLF4J rather than into a
 * logbook, with the logbook type and subject fixed when the logger is made.
 */
package de.ixsavel.stb.services.logbook;

import de.ixsavel.stb.api.LogLevel;
import de.ixsavel.stb.api.LogOutcome;
import de.ixsavel.stb.api.LogbookType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyLogbookLoggerFactoryStrategy implements LogbookLoggerFactoryStrategy {

  @Override
  public LogbookLogger getLogger(LogbookType logbookType, LogbookLogger.SubjectIdentity subjectIdentity) {
    return new DummyLogbookLogger(logbookType, subjectIdentity);
  }

  private class DummyLogbookLogger implements LogbookLogger  {

    private Logger log = LoggerFactory.getLogger(DummyLogbookLogger.class);

    private LogbookType type;
    private SubjectIdentity subjectIdentity;

    DummyLogbookLogger(final LogbookType type, final SubjectIdentity subjectIdentity) {
      this.type = type;
      this.subjectIdentity = subjectIdentity;
    }

    @Override
    public void logEvent(final LogLevel level, final int eventType, final LogOutcome outcome, final String message, final Object... args) {
      // The subject appears as its number, and the message is printed as given with its arguments
      // appended as an array in parentheses rather than filled into its placeholders.
      log.info("{} - {} - {} - {} - {} - {} ({})", type, level, eventType, subjectIdentity.getValue(), outcome, message, args);
    }
  }

}
