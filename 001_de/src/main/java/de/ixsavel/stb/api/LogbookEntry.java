package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.validation.constraints.NotNull;

/**
 * Diese Struktur enthält einen Eintrag aus einem Logbuch
 */
@ApiModel(
  description = "Diese Struktur enthält einen Eintrag aus einem Logbuch"
)
public class LogbookEntry {

  /**
   * Eine eindeutige Zahl, die diesen Log-Eintrag kennzeichnet
   */
  private long recordNumber;

  /**
   * Datum und Uhrzeit in UTC (Coordinated Universal Time), wann der Log-Eintrag geschrieben wurde
   */
  @NotNull
  private Date dateTime;

  /**
   * Loglevel, die Einstufung der Wichtigkeit des Logeintrages
   */
  @NotNull
  private LogLevel level;

  /**
   * Art des aufgezeichneten Ereignisses
   */
  @NotNull
  private int eventType;

  /**
   * Identität des Subjektes (Prozess, Anwendungskomponente, Benutzer, Profil), durch das ein Ereignis ausgelöst wurde
   */
  @NotNull
  private int subjectIdentity;

  /**
   * Ergebnis, der mit dem Log-Event verbundenen Aktionen
   */
  @NotNull
  private LogOutcome outcome;

  /**
   * Eine das Log-Event zusätzlich beschreibende Erklärung bzw. die Parameter des geloggten Ereignisses.
   * Diese sind abhängig vom <strong>eventType</strong>
   */
  @NotNull
  private String message;

  /**
   * Leerer Konstruktor
   */
  public LogbookEntry() {
  }

  /**
   * Konstruktor mit allen Feldern außer der recordNumber
   *
   * @param dateTime        Zeitstempel
   * @param level           bezogene Logstufe
   * @param eventType       bezogener Eventtyp
   * @param subjectIdentity auslösender Prozess- /Subjectident
   * @param outcome         Ergebnis/Art des Eintrages
   * @param message         Beschreibende Nachricht
   */
  public LogbookEntry(Date dateTime, LogLevel level, int eventType, int subjectIdentity, LogOutcome outcome, String message) {
    // recordNumber stays 0 until setRecordNumber is called. No argument is checked for null.
    this.dateTime = dateTime;
    this.level = level;
    // eventType and subjectIdentity are primitives, so their NotNull constraints are always met.
    // An unset value reads as 0.
    this.eventType = eventType;
    this.subjectIdentity = subjectIdentity;
    this.outcome = outcome;
    this.message = message;
  }

  /**
   * Eine eindeutige Zahl, die diesen Log-Eintrag kennzeichnet
   *
   * @return recordNumber
   */
  @ApiModelProperty(
    value = "Eine eindeutige Zahl, " +
      "die diesen Log-Eintrag kennzeichnet",
    example = "1"
  )
  @JsonProperty
  public long getRecordNumber() {
    return recordNumber;
  }

  /**
   * Datum und Uhrzeit in UTC (Coordinated Universal Time), wann der Log-Eintrag geschrieben wurde
   *
   * @return dateTime
   */
  @ApiModelProperty(
    value = "Datum und Uhrzeit in UTC (Coordinated Universal Time), wann der Log-Eintrag geschrieben wurde",
    example = "2017-04-13T08:29:21.881Z"
  )
  @JsonProperty
  public Date getDateTime() {
    // Returns the stored Date object itself, so changing it changes this entry.
    return dateTime;
  }

  /**
   * Loglevel, die Einstufung der Wichtigkeit des Logeintrages
   *
   * @return level
   */
  @ApiModelProperty(
    value = "Loglevel, die Einstufung der Wichtigkeit des Logeintrages",
    example = "W"
  )
  @JsonProperty
  public LogLevel getLevel() {
    return level;
  }

  /**
   * Art des aufgezeichneten Ereignisses
   *
   * @return eventType
   */
  @ApiModelProperty(
    value = "Art des aufgezeichneten Ereignisses",
    example = "2"
  )
  @JsonProperty
  public int getEventType() {
    return eventType;
  }

  /**
   * Identität des Subjektes (Prozess, Anwendungskomponente, Benutzer, Profil), durch das ein Ereignis ausgelöst wurde
   *
   * @return subjectIdentity
   */
  @ApiModelProperty(
    value = "Identität des Subjektes (Prozess, Anwendungskomponente, Benutzer, Profil), durch das ein Ereignis ausgelöst wurde.",
    example = "3"
  )
  @JsonProperty
  public int getSubjectIdentity() {
    return subjectIdentity;
  }

  /**
   * Ergebnis, der mit dem Log-Event verbundenen Aktionen
   *
   * @return outcome
   */
  @ApiModelProperty(
    value = "Ergebnis, der mit dem Log-Event verbundenen Aktionen",
    example = "S"
  )
  @JsonProperty
  public LogOutcome getOutcome() {
    return outcome;
  }

  /**
   * Eine das Log-Event zusätzlich beschreibende Erklärung bzw. die Parameter des geloggten Ereignisses.
   * Diese sind abhängig vom <strong>eventType</strong>
   *
   * @return message
   */
  @ApiModelProperty(
    value = "Eine das Log-Event zusätzlich beschreibende Erklärung bzw. " +
            "die Parameter des geloggten Ereignisses. Diese sind abhängig vom _eventType_."
  )
  @JsonProperty
  public String getMessage() {
    return message;
  }

  public void setRecordNumber(long recordNumber) {
    this.recordNumber = recordNumber;
  }

  /**
   * Stores the given Date object itself, not a copy.
   */
  public void setDateTime(Date dateTime) {
    this.dateTime = dateTime;
  }

  public void setLevel(LogLevel level) {
    this.level = level;
  }

  public void setEventType(int eventType) {
    this.eventType = eventType;
  }

  public void setSubjectIdentity(int subjectIdentity) {
    this.subjectIdentity = subjectIdentity;
  }

  public void setOutcome(LogOutcome outcome) {
    this.outcome = outcome;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    // Leaves out message.
    return "LogbookEntry{" +
      "recordNumber=" + recordNumber +
      ", dateTime=" + dateTime +
      ", level=" + level +
      ", eventType=" + eventType +
      ", subjectIdentity=" + subjectIdentity +
      ", outcome=" + outcome +
      '}';
  }
}
