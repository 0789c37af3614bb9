/*
 * Holds one process-wide factory whose replaceable strategy decides where logbook loggers write;
 * until setStrategy is called it uses the SLF4J-only dummy strategy.
 */
package de.ixsavel.stb.services.logbook;

public final class LogbookLoggerFactory {

  private static LogbookLoggerFactory instance;

  /**
   * Loggers already handed out keep writing through the strategy that made them; a later
   * setStrategy only affects loggers requested afterwards.
   */
  private LogbookLoggerFactoryStrategy strategy = new DummyLogbookLoggerFactoryStrategy();

  private LogbookLoggerFactory() {
  }

  public static LogbookLoggerFactory getInstance() {
    if (instance == null) {
      instance = new LogbookLoggerFactory();
    }

    return instance;
  }

  public void setStrategy(final LogbookLoggerFactoryStrategy strategy) {
    this.strategy = strategy;
  }

  public LogbookLogger getSystemLogger(LogbookLogger.SubjectIdentity subjectIdentity) {
    return strategy.getSystemLogger(subjectIdentity);
  }

  public LogbookLogger getControlLogger(LogbookLogger.SubjectIdentity subjectIdentity) {
    return strategy.getControlLogger(subjectIdentity);
  }

}
