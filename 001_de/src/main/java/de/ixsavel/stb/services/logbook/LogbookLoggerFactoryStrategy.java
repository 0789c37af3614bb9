/*
 * Defines how loggers are made for a logbook type and subject; implementers supply getLogger, and
 * the two defaults bind it to the control or the system logbook.
 */
package de.ixsavel.stb.services.logbook;

import de.ixsavel.stb.api.LogbookType;

public interface LogbookLoggerFactoryStrategy {

  LogbookLogger getLogger(LogbookType logbookType, LogbookLogger.SubjectIdentity subjectIdentity);

  default LogbookLogger getControlLogger(LogbookLogger.SubjectIdentity subjectIdentity) {
    return getLogger(LogbookType.CONTROL, subjectIdentity);
  }

  default LogbookLogger getSystemLogger(LogbookLogger.SubjectIdentity subjectIdentity) {
    return getLogger(LogbookType.SYSTEM, subjectIdentity);
  }

}
