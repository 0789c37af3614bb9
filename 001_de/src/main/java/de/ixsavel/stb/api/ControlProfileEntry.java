package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.LocalTime;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

/**
 * Diese Struktur beschreibt einen Schaltzeitpunkt innerhalb eines Tages
 */
@ApiModel(
        description = "Diese Struktur beschreibt einen Schaltzeitpunkt innerhalb eines Tages"
)
public class ControlProfileEntry {

  /**
   * Der Schaltwert für diesen Eintrag. Der Wertebereich hängt hier vom zugeordneten Gerät ab
   */
  @ApiModelProperty(
          value = "Der Schaltwert für diesen Eintrag. Der Wertebereich hängt hier vom zugeordneten Gerät ab."
  )
  @JsonProperty
  @NotNull
  public int value;

  /**
   * Beschreibt das Verhalten für eine Impulsschaltung.
   * Wenn nicht gesetzt wird als Default PERSISTENT verwendet
   */
  @ApiModelProperty(
          value = "Beschreibt das Verhalten für eine Impulsschaltung. " +
                  "Wenn nicht gesetzt, wird als Default PERSISTENT verwendet"
  )
  @JsonProperty
  @Valid
  @NotNull
  public ControlProfilePulse pulseConfig;

  /**
   * Die Stunde
   */
  @ApiModelProperty(
          value = "Die Stunde"
          , example = "18"
  )
  @JsonProperty
  @NotNull
  @Range(min = 0L, max = 23L)
  public int hour;

  /**
   * Die Minuten
   */
  @ApiModelProperty(
          value = "Die Minuten"
          , example = "30"
  )
  @JsonProperty
  @NotNull
  @Range(min = 0L, max = 59L)
  public int minute;

  /**
   * Die Sekunden
   */
  @ApiModelProperty(
          value = "Die Sekunden"
  )
  @JsonProperty
  @Range(min = 0L, max = 59L)
  public int second;

  /**
   * Die Uhrzeit aus den drei Feldern für Stunde, Minute und Sekunden
   *
   * @return Lokale Zeit für Schaltzeitpunkt
   */
  @JsonIgnore
  public LocalTime localTime() {
    // LocalTime.of throws a DateTimeException for out-of-range fields, so isValid should pass
    // first.
    return LocalTime.of(hour, minute, second);
  }

  @Override
  public String toString() {
    return "ControlProfileEntry{" +
            "date=" + String.format("%02d:%02d:%02d", hour, minute, second) +
            ", value=" + value +
            ", pulseConfig=" + pulseConfig +
            '}';
  }

  /**
   * @return true, wenn Schaltzeiteintrag in Ordnung ist.
   */
  @JsonIgnore
  public boolean isValid() {
    // Repeats the Range annotations. second has no NotNull and defaults to 0 when absent.
    return pulseConfig != null
            && pulseConfig.isValid()
            && (hour >= 0 && hour <= 23)
            && (minute >= 0 && minute <= 59)
            && (second >= 0 && second <= 59);
  }

  /**
   * Bestimmt die Sortierreihenfolge für Schaltzeiten.
   * Sortiert wird nach folgende Kriterien
   * <ul>
   * <li>Zuerst nach dem Impulstyp</li>
   * <li>Dann nach den Schaltzeitpunkten</li>
   * <li>Dann nach dem Schaltwert</li>
   * </ul>
   * @param other Schaltzeitpunkteintrag
   * @return 0, wenn beide gleich sind, negative bzw. positiven Wert,
   * wenn dieser Eintrag kleiner bzw. größer als der übergebene ist
   */
  public int compareTo(ControlProfileEntry other) {
    // Sorts first by the declaration order of the PulseType constants, so reordering that enum
    // changes the sort order. Throws a NullPointerException if either side lacks a pulseConfig or
    // a type.
    int cmp = Integer.compare(this.pulseConfig.getType().ordinal(), other.pulseConfig.getType().ordinal()) ;
    if (cmp == 0) {
      cmp = this.localTime().compareTo(other.localTime());
      if (cmp == 0) {
        cmp = Integer.compare(this.value, other.value);
      }
    }
    return cmp;
  }
}
