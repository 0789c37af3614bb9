/*
 * Describes on which days a switching profile applies, either once or recurring per day, week,
 * month or year, and tests a date against that rule. The pair of period (occurrencePer) and kind
 * of calendar element (occurrenceType) decides which other fields count: occurrence is a year for
 * ONCE and otherwise an nth weekday, a week number, a day of the month or a day of the year, while
 * month, day and weekDay are read only by some pairs. isValid and isCombinationOK check the same
 * pairs that matches evaluates, so a calendar should pass isValid before matches is called.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;

import javax.validation.constraints.NotNull;

@ApiModel
public class ControlProfileCalendar {

  /**
   * Upper bounds for occurrence: the nth weekday within a month (no weekday occurs more than five
   * times in a month), a day of the month, an ISO week number and a day of a leap year.
   */
  private static final int MAX_WEEKDAYS = 5, MAX_MONTHDAYS = 31, MAX_WEEKS_PER_YEAR = 53, MAX_DAYS_PER_YEAR = 366;
  /**
   * Das Auftreten eines Kalenderelement
   */
  private int occurrence;

  /**
   * Die Art des Kalenderelement, das für das Auftreten verwendet wird
   */
  @NotNull
  private OccurrenceType occurrenceType;

  /**
   * Die Wiederholungsperiode
   */
  @NotNull
  private OccurrencePer occurrencePer;
  /**
   * Der Wochentag
   */
  private DayOfWeek weekDay;

  /**
   * Der Monat
   */
  private Month month;

  /**
   * Der Tag im Monat
   */
  private int day;


  @ValidationMethod(message = "{controlprofilecalendar.occurrence}")
  @JsonIgnore
  public boolean isCombinationOK() {
    // Starts false, so a null period or type, or any pairing not listed in the switch, is
    // rejected; DAY accepts only TIME and WEEK only WEEK_DAY with a weekday.
    boolean matches = false;
    if (occurrencePer != null && occurrenceType != null) {
      switch (occurrencePer) {
        case ONCE:
          // For ONCE, occurrence is the year, so the day is checked against that year's month
          // length: FEBRUARY 29 passes with 2024 but fails with 2023, where Year.isLeap is false
          // and February has 28 days.
          if (occurrenceType == OccurrenceType.TIME
              && month != null && occurrence > 0
              && day > 0 && day <= month.length(Year.isLeap(occurrence))) {
            matches = true;
          }
          break;
        case DAY:
          if (occurrenceType == OccurrenceType.TIME) {
            matches = true;
          }
          break;
        case WEEK:
          if (occurrenceType == OccurrenceType.WEEK_DAY && weekDay != null) {
            matches = true;
          }
          break;
        case MONTH:
          matches = isCombinationOKMONTH();
          break;
        case YEAR:
          matches = isCombinationOKYEAR();
          break;
        default:
          break;
      }
    }
    return matches;
  }

  private boolean isCombinationOKYEAR() {
    boolean matches = false;
    switch (occurrenceType) {
      case TIME:
        // maxLength counts leap years, so a yearly FEBRUARY 29 is accepted and then matches only
        // in leap years.
        if (month != null && day > 0 && day <= month.maxLength()) {
          matches = true;
        }
        break;
      case WEEK_DAY:
        // occurrence is the nth time weekDay falls in month, from 1 to 5.
        if (month != null && occurrence > 0 && occurrence <= MAX_WEEKDAYS && weekDay != null) {
          matches = true;
        }
        break;
      case WEEK_OF_YEAR:
        if (occurrence > 0 && occurrence <= MAX_WEEKS_PER_YEAR && weekDay != null) {
          matches = true;
        }
        break;
      case DAY_OF_YEAR:
        if (occurrence > 0 && occurrence <= MAX_DAYS_PER_YEAR) {
          matches = true;
        }
        break;
      default:
        break;
    }
    return matches;
  }

  private boolean isCombinationOKMONTH() {
    boolean matches = false;
    switch (occurrenceType) {
      case WEEK_DAY:
        if (occurrence > 0
            && occurrence <= MAX_WEEKDAYS && weekDay != null) {
          matches = true;
        }
        break;
      case DAY_OF_MONTH:
        // Any value up to 31 passes; when matching, 31 hits only months with 31 days and 30 never
        // hits February.
        if (occurrence > 0
            && occurrence <= MAX_MONTHDAYS) {
          matches = true;
        }
        break;
      default:
        break;
    }
    return matches;
  }

  /**
   * @return Das Auftreten eines Kalenderelements
   */
  @ApiModelProperty(
    value = "Das Auftreten eines Kalenderelement"
    , example = "10"
  )
  public int getOccurrence() {
    return occurrence;
  }

  /**
   * @return Die Art des Kalenderelements
   */
  @ApiModelProperty(
    value = "Die Art des Kalenderelement, das für das Auftreten verwendet wird"
    , example = "WEEK_DAY"
  )
  public OccurrenceType getOccurrenceType() {
    return occurrenceType;
  }

  /**
   * @return Die Wiederholungsperiode
   */
  @ApiModelProperty(
    value = "Die Wiederholungsperiode"
    , example = "WEEK"
  )
  public OccurrencePer getOccurrencePer() {
    return occurrencePer;
  }

  /**
   * @return Der Wochentag
   */
  @ApiModelProperty(
    value = "Der Wochentag"
    , example = "MONDAY"
  )
  public DayOfWeek getWeekDay() {
    return weekDay;
  }

  /**
   * @return Der Monat
   */
  @ApiModelProperty(
    value = "Der Monat"
    , example = "APRIL"
  )
  public Month getMonth() {
    return month;
  }

  /**
   * @return Der Tag im Monat
   */
  @ApiModelProperty(
    value = "Der Tag im Monat"
    , example = "1"
  )
  public int getDay() {
    return day;
  }

  public void setOccurrence(int occurrence) {
    this.occurrence = occurrence;
  }

  public void setOccurrenceType(OccurrenceType occurrenceType) {
    this.occurrenceType = occurrenceType;
  }

  public void setOccurrencePer(OccurrencePer occurrencePer) {
    this.occurrencePer = occurrencePer;
  }

  public void setWeekDay(DayOfWeek weekDay) {
    this.weekDay = weekDay;
  }

  public void setMonth(Month month) {
    this.month = month;
  }

  public void setDay(int day) {
    this.day = day;
  }

  /**
   * Needs a calendar for which isValid holds: a null occurrencePer makes the switch throw
   * NullPointerException, and a ONCE date that does not exist makes LocalDate.of throw
   * DateTimeException.
   */
  public boolean matches(LocalDate localDate) {
    boolean matches = false;
    switch (getOccurrencePer()) {
      case ONCE:
        // Builds the single date from occurrence as year, month and day, and compares it for
        // equality.
        matches = LocalDate.of(getOccurrence(), getMonth(), getDay()).equals(localDate);
        break;
      case DAY:
        if (getOccurrenceType() == OccurrenceType.TIME) {
          matches = true;
        }
        break;
      case WEEK:
        if (getOccurrenceType() == OccurrenceType.WEEK_DAY) {
          matches = localDate.getDayOfWeek() == getWeekDay();
        }
        break;
      case MONTH:
        matches = matchesForMONTH(localDate);
        break;
      case YEAR:
        matches = matchesForYEAR(localDate);
        break;
      default:
        break;
    }
    return matches;
  }

  private boolean matchesForMONTH(LocalDate localDate) {
    if (getOccurrenceType() == OccurrenceType.WEEK_DAY) {
      // The aligned week of the month counts the days 1-7 as week 1, 8-14 as week 2 and so on, so
      // it is the nth time this weekday occurs: occurrence 1 with FRIDAY matches the first Friday.
      return localDate.getDayOfWeek() == getWeekDay() &&
             localDate.get(ChronoField.ALIGNED_WEEK_OF_MONTH) == getOccurrence();
    } else if (getOccurrenceType() == OccurrenceType.DAY_OF_MONTH) {
      return localDate.getDayOfMonth() == getOccurrence();
    }
    return false;
  }

  private boolean matchesForYEAR(LocalDate localDate) {
    boolean matches = false;
    if (getOccurrenceType() == OccurrenceType.TIME) {
      // Yearly TIME compares only month and day, so the year of localDate never matters.
      matches = localDate.getDayOfMonth() == getDay()
                && localDate.getMonth() == getMonth();
    } else if (getOccurrenceType() == OccurrenceType.WEEK_DAY) {
      // Same nth-weekday rule as the monthly branch, limited to one month: occurrence 2, MONDAY
      // and MAY match the Monday among May 8 to 14.
      matches = localDate.getMonth() == getMonth()
                && localDate.getDayOfWeek() == getWeekDay()
                && localDate.get(ChronoField.ALIGNED_WEEK_OF_MONTH) == getOccurrence();
    } else if (getOccurrenceType() == OccurrenceType.WEEK_OF_YEAR) {
      // ISO weeks start on Monday and week 1 holds the year's first Thursday, so days around the
      // turn of the year can be in week 1 of the next year or week 52 or 53 of the previous one;
      // only the week number is compared.
      matches = localDate.getDayOfWeek() == getWeekDay()
                && localDate.get(WeekFields.ISO.weekOfWeekBasedYear()) == getOccurrence();
    } else if (getOccurrenceType() == OccurrenceType.DAY_OF_YEAR) {
      // occurrence 60 is February 29 in a leap year but March 1 otherwise, and 366 matches only in
      // leap years.
      matches = localDate.getDayOfYear() == getOccurrence();
    }
    return matches;
  }

  /**
   * @return true, wenn das Calendar Element gültig ist
   */
  @JsonIgnore
  public boolean isValid() {
    return occurrencePer != null
           && occurrenceType != null
           && isCombinationOK();
  }
}
