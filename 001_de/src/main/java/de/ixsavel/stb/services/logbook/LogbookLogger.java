package de.ixsavel.stb.services.logbook;

import de.ixsavel.stb.api.LogLevel;
import de.ixsavel.stb.api.LogOutcome;

/**
 * Writes entries that carry a level, a numeric event type, an outcome and the subject identity the
 * logger was created for.
 */
public interface LogbookLogger {

  /**
   * Defines a set of Stb logbook event classes.
   */
  enum EventType {

    /**
     * Security related events.
     */
    SECURITY(0x01),
    
    /**
     * Startup and shutdown events.
     */
    START(0x02),
    
    /**
     * Events that occur if a profile is saved, changed or created.
     */
    PROFILE_SAVE(0x03),

    /**
     * Events that occur if a profile is deleted.
     */
    PROFILE_DELETE(0x04),
    
    /**
     * Events that occur if a trigger is received for a device.
     */
    TRIGGER(0x05),
    
    /**
     * Network related events.
     */
    NETWORK(0x06),

    /**
     * Events related to NTP and time synchronization.
     */
    NTP(0x07),
    
    /**
     * General events in the logbook that occur during an update.
     */
    UPDATE(0x08);

    EventType(final int value) {
      this.value = value;
    }

    /**
     * Numeric code that is stored in each entry. The default methods below pass it to logEvent, so
     * changing a value changes the code recorded for new entries.
     */
    private final int value;

    @Override
    public String toString() {
      // Shows both the name and the code, e.g. EventType{name=TRIGGER, value=5}, where the default
      // would show only the name.
      return "EventType{" +
              "name=" + name() +
              ", value=" + value +
              '}';
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Defines a set of STB components that write to the logbook.
   */
  enum SubjectIdentity {
    /**
     * The general application and all services
     */
    APPLICATION(1),
    /**
     * STB and SMGW communication
     */
    SMGW_CONNECTOR(2),
    /**
     * The update of the STB
     */
    UPDATE(3),
    /**
     * The devices connected to the STB
     */
    DEVICES(4),
    /**
     * Network communication over Ethernet and Wi-Fi
     */
    COMMUNICATION(5),
    /**
     * IEC 61850 control relevant events
     */
    CONTROL(6),
    /**
     * Configuration events
     */
    CONFIGURATION(7);
    
    /**
     * Numeric code of the writing component. Both logger strategies read it through getValue and
     * put it into every entry.
     */
    private final int value;

    SubjectIdentity(final int value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return "SubjectIdentity{" +
              "name=" + name() +
              ", value=" + value +
              '}';
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Create a log entry in the logbook.
   * The following parameters control the content of the log entry:
   *
   * @param level one of the log levels defined in {@link LogLevel}
   * @param eventType unique identifier that specifies the type of the event according to the {@link EventType}
   * @param outcome the outcome of the logged event
   * @param message the message that will be logged to the logbook
   * @param arguments the arguments to insert into the message
   */
  void logEvent(final LogLevel level, final int eventType, final LogOutcome outcome, final String message, final Object... arguments);

  /**
   * Create a log entry with level {@link LogLevel#I} and the specified event type, outcome and message.
   */
  default void info(final EventType eventType, final LogOutcome outcome, final String message, final Object... arguments) {
    // The default methods restrict the event type to the defined constants. logEvent itself
    // accepts any int.
    logEvent(LogLevel.I, eventType.value, outcome, message, arguments);
  }

  /**
   * Create a log entry with level {@link LogLevel#W} and the specified event type, outcome and message.
   */
  default void warn(final EventType eventType, final LogOutcome outcome, final String message, final Object... arguments) {
    logEvent(LogLevel.W, eventType.value, outcome, message, arguments);
  }

  /**
   * Create a log entry with level {@link LogLevel#E} and the specified event type, outcome and message.
   */
  default void error(final EventType eventType, final LogOutcome outcome, final String message, final Object... arguments) {
    logEvent(LogLevel.E, eventType.value, outcome, message, arguments);
  }

  /**
   * Create a log entry with level {@link LogLevel#F} and the specified event type, outcome and message.
   */
  default void fatal(final EventType eventType, final LogOutcome outcome, final String message, final Object... arguments) {
    logEvent(LogLevel.F, eventType.value, outcome, message, arguments);
  }

}
