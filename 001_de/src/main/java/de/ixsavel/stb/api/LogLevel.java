package de.ixsavel.stb.api;

/**
 * Die Einstufung der Wichtigkeit des Logeintrages
 */
public enum LogLevel {
  /**
   * Information
   */
  I,

  /**
   * Warnung
   */
  W,

  /**
   * Schwerwiegende Warnung
   */
  E,

  /**
   * Fehler
   */
  F
}
