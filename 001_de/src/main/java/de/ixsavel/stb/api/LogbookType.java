package de.ixsavel.stb.api;

/**
 * Tells whether a logbook entry is a system entry or a switching entry.
 */
public enum LogbookType {
  /**
   * LogbuchEintrag beschreibt einen Systemeintrag
   */
  SYSTEM,

  /**
   * LogbuchEintrag beschreibt einen Schalteintrag
   */
  CONTROL
}
