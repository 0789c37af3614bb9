package de.ixsavel.stb.api;

/**
 * Ergebnis, der mit dem Log-Event verbundenen Aktionen
 */
public enum LogOutcome {
  /**
   * Erfolgreich
   */
  S,

  /**
   * Fehlerhaft
   */
  F
}
