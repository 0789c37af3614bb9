package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * A new instance has type PERSISTENT and duration 0.
 */
@ApiModel
public class ControlProfilePulse {

  /**
   * Legt fest, ob es sich um einen Impuls handelt oder ob es ein fester Wert ist.
   * Wenn es sich um einen Impuls handelt, dann wird die Impulslänge in Millisekunden
   * im Attribut <strong>duration</strong> angegeben
   */
  @NotNull
  @Valid
  private PulseType type = PulseType.PERSISTENT;

  /**
   * Not checked by isValid, so any value, including a negative one, is accepted.
   */
  private long duration;

  /**
   * Legt fest, ob es sich um einen Impuls handelt oder ob es ein fester Wert ist.
   * Wenn es sich um einen Impuls handelt, dann wird die Impulslänge in Millisekunden
   * im Attribut <strong>duration</strong> angegeben
   *
   * @return einen der Werte aus dem Enum PulseType
   */
  @JsonProperty
  @ApiModelProperty(
          value = "Legt fest, ob es sich um einen Impuls handelt oder ob" +
                  " es ein fester Wert ist. " +
                  "Wenn es sich um einen Impuls handelt, dann wird die Impulslänge " +
                  "in Millisekunden im Attribut duration angegeben"
          , example = "PERSISTENT"
  )
  public PulseType getType() {
    return type;
  }

  /**
   * Legt fest, ob es sich um einen Impuls handelt oder ob es ein fester Wert ist.
   * Wenn es sich um einen Impuls handelt, dann wird die Impulslänge in Millisekunden
   * im Attribut <strong>duration</strong> angegeben
   *
   * @param type - einer der Werte aus dem Enum PulseType
   */
  public void setType(PulseType type) {
    // Setting null makes isValid false. It also makes ControlProfileEntry.compareTo throw for the
    // owning entry.
    this.type = type;
  }

  /**
   * @return Die Impulslänge in Sekunden
   */
  @JsonProperty
  @ApiModelProperty(
          value = "Die Impulslänge in Sekunden"
  )
  public long getDuration() {
    return duration;
  }

  /**
   * Die Impulslänge in Sekunden
   *
   * @param duration Die Impulslänge in Sekunden
   */
  public void setDuration(long duration) {
    this.duration = duration;
  }

  @Override
  public String toString() {
    return "ControlProfilePulse{" +
            "type=" + type +
            ", duration=" + duration +
            '}';
  }

  /**
   * @return true, wenn der Pulstyp gesetzt ist
   */
  @JsonIgnore
  public boolean isValid() {
    // Only the type is checked. duration is never checked.
    return type != null;
  }

}
