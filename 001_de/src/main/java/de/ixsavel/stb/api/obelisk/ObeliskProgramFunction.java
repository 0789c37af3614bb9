package de.ixsavel.stb.api.obelisk;

/**
 * Die Programmfunktion bestimmt, was für eine Funktion das Programm hat
 */
public enum ObeliskProgramFunction {
    /**
     * Zeitbetrieb (uhrenbasiert)
     */
    TIME,

    /**
     * Zeitbasierter Betrieb (astronomiebasiert). Jedes Programm, das dieser Funktion entspricht,
     * muss eine {@link ObeliskAstroConfig Astrokonfiguration} enthalten bzw. zugeordnet sein, damit
     * die Zeiten errechnet werden können.
     */
    ASTRO
}
