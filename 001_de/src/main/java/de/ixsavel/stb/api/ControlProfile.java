package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.utils.validation.NoNullElements;
import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Diese Struktur beschreibt ein Schaltprofil
 */
@ApiModel(
  description = "Diese Struktur beschreibt ein Schaltprofil"
)
public class ControlProfile {

  /**
   * Der Name für das Schaltprofil. Eindeutig innerhalb der STB
   */
  @JsonProperty
  @ApiModelProperty(
    value = "Der Name für das Schaltprofil. Eindeutig innerhalb der STB"
    , example = "Werktag"
  )
  @NotNull
  @NotBlank
  @javax.validation.constraints.Pattern(regexp = "^(?!\\.)[\\p{Alnum}.\\-_]+$",
          flags = javax.validation.constraints.Pattern.Flag.UNICODE_CASE)
  public String name;

  /**
   * Die Priorität des Schaltprofils
   */
  @JsonProperty
  @ApiModelProperty(
    value = "Die Priorität des Schaltprofils"
    , example = "500"
  )
  @NotNull
  @Max(10000L)
  @Min(0L)
  public int priority;

  /**
   * Ist Schaltprofil aktiv ist oder nicht
   */
  @JsonProperty
  @ApiModelProperty(
    value = "Ist Schaltprofil aktiv ist oder nicht"
  )
  @NotNull
  public boolean active;

  /**
   * Die Liste dieser Einträge definiert die Tage, an denen dieses Profil gültig ist.
   * <p>
   * Die Liste darf nicht leer sein.
   */
  @Valid
  @NotEmpty
  @NoNullElements
  @NotNull
  private List<ControlProfileCalendar> calendars = new ArrayList<>();

  /**
   * Liste mit den einzelnen Schaltvorgänge
   */
  @NotEmpty
  @Valid
  @NoNullElements
  @NotNull
  private List<ControlProfileEntry> entries = new ArrayList<>();

  /**
   * Filled on the first call of getSortedEntries and kept from then on. Changing or replacing
   * entries afterwards does not rebuild it.
   */
  private List<ControlProfileEntry> sortedEntries;

  /**
   * Die Liste dieser Einträge definiert die Tage, an denen dieses Profil gültig ist.
   * <p>
   * Die Liste darf nicht leer sein.
   *
   * @return Ein Liste der Schaltkalendereinträge
   */
  @ApiModelProperty(
    value = "Die Liste dieser Einträge definiert die Tage, " +
            "an denen dieses Profil gültig ist. Die Liste darf nicht leer sein."
  )
  @JsonProperty
  public List<ControlProfileCalendar> getCalendars() {
    return calendars;
  }

  /**
   * Liste mit den einzelnen Schaltvorgängen.
   * <p>
   * Die Liste darf nicht leer sein.
   *
   * @return Die Liste dieser Einträge bestimmt das Schaltverhalten an einen Schalttag
   */
  @JsonProperty
  @ApiModelProperty(
    value = "Liste mit den einzelnen Schaltvorgängen. Die Liste darf nicht leer sein."
  )
  public List<ControlProfileEntry> getEntries() {
    return entries;
  }

  /**
   * Liste mit den einzelnen Schaltvorgängen.
   * <p>
   * Die Liste ist nach Impulstyp, Uhrzeit und Schaltwert sortiert
   *
   * @return Die Liste dieser Einträge bestimmt das Schaltverhalten an einen Schalttag
   */
  public List<ControlProfileEntry> getSortedEntries() {
    if (sortedEntries == null) {
      // The sort calls ControlProfileEntry.compareTo, which reads pulseConfig.getType(). A null
      // entry, null pulseConfig or null type here throws a NullPointerException, so check isValid
      // before the first call.
      sortedEntries = entries.stream().sorted(ControlProfileEntry::compareTo).collect(Collectors.toList());
    }
    return sortedEntries;
  }

  /**
   * @return Der größte in der Profil vorkommende Schaltwert
   */
  public int maxValue() {
    // Null entries are skipped. An empty list, or one holding only nulls, gives -1.
    Optional<Integer> maxValue = entries.stream()
            .filter(Objects::nonNull)
            .map((ControlProfileEntry controlProfileEntry) -> controlProfileEntry.value)
            .max(Integer::compareTo);
    return maxValue.orElse(-1);
  }

  /**
   * Eintragstest der Schaltprofilliste.
   *
   * @return true, wenn keine zwei Einträge denselben Schaltzeitpunkt haben
   */
  @ValidationMethod(message = "{controlprofile.entries}")
  @JsonIgnore
  public boolean isEntriesOK() {
    // Entries count as duplicates when their time of day is equal, whatever their value or pulse
    // type. Two entries at 18:30:00 with values 1 and 2 make this false. Nulls are dropped before
    // the count but not from entries.size(), so any null element also makes this false.
    return entries != null && entries.size() == entries.stream()
            .filter(Objects::nonNull)
            .map(ControlProfileEntry::localTime)
            .distinct()
            .collect(Collectors.toList()).size();
  }

  /**
   * Leaves out calendars and entries.
   */
  @Override
  public String toString() {
    return "ControlProfile{" +
            "name='" + name + '\'' +
            ", priority=" + priority +
            ", active=" + active +
            '}';
  }

  /**
   * @return true, wenn das ControlProfile gültig ist, sonst false
   */
  @JsonIgnore
  public boolean isValid() {
    // Repeats the annotation checks for callers without a bean validator. The null and emptiness
    // checks come first because the stream checks after them would throw on null lists or
    // elements.
    return this.name != null
            && namePattern.matcher(name).matches()
            && calendars != null && entries != null
            && !calendars.isEmpty() && !entries.isEmpty()
            && calendars.stream().allMatch(Objects::nonNull)
            && entries.stream().allMatch(Objects::nonNull)
            && calendars.stream().allMatch(ControlProfileCalendar::isValid)
            && entries.stream().allMatch(ControlProfileEntry::isValid)
            && isEntriesOK();
  }

  /**
   * Must match the regex on the name field: ASCII letters, digits, '.', '-' or '_', the first not a
   * dot. "Werktag" and "A" pass, while ".x" and "/x" fail. UNICODE_CASE does not widen \p{Alnum}
   * beyond ASCII.
   */
  private static final Pattern namePattern = Pattern
          .compile("^(?!\\.)[\\p{Alnum}.\\-_]+$", Pattern.UNICODE_CASE);

  /**
   * Liste der Profileinträge, die bis einschließlich eines Zeitpunkts schalten
   *
   * @param checkTime - Zeitpunkt
   * @return Liste der Schaltprofileinträge, die bis einschließlich checkTime schalten
   */
  public List<ControlProfileEntry> getEntriesBefore(LocalTime checkTime) {
    // Entries switching exactly at checkTime belong here and not in getEntriesAfter, so the two
    // lists together hold every entry once. The order is still grouped by pulse type first, not by
    // time alone.
    return getSortedEntries().stream().filter(entry -> entry.localTime().compareTo(checkTime) <= 0).collect(Collectors.toList());
  }

  /**
   * Liste der Profileinträge, die nach einem Zeitpunkt schalten
   *
   * @param checkTime - Zeitpunkt
   * @return Liste der Schaltprofileinträge, die nach checkTime schalten
   */
  public List<ControlProfileEntry> getEntriesAfter(LocalTime checkTime) {
    return getSortedEntries().stream().filter(entry -> entry.localTime().isAfter(checkTime)).collect(Collectors.toList());
  }
}
