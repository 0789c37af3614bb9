/*
 * Holds one point of a calendar period: year, month, day, hour, weekday and week-in-month, with
 * only the fields the calendar type needs being set. ObeliskControlProfileCalendar reads it in one
 * of four ways: as an absolute date via dateTime when a month is present, as an Easter day offset,
 * as an nth weekday, or as a bare hour. isValid repeats the range annotations in code, so callers
 * can check a point without a validator.
 */
package de.ixsavel.stb.api.obelisk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import de.ixsavel.stb.utils.validation.ValidationMethod;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.Month;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.Range;

/**
 * Diese Struktur beschreibt einen Zeitpunkt für die Gültigkeit im kalender
 */
@ApiModel(description = "Diese Struktur beschreibt einen Zeitpunkt für die Gültigkeit im kalender")
public class ObeliskControlProfilePoint {

    /**
     * Defaults to 0; DATE_YEARLY replaces it with the queried year.
     */
    @JsonProperty
    @Min(0)
    private int year;

    @JsonProperty
    private Month month;

    /**
     * Day of month, or for EASTER an offset from Easter Sunday that may be negative; the
     * calendar's isDaysOK rejects negatives for every other type.
     */
    @JsonProperty
    private int day;

    @JsonProperty
    @Range(min = 0, max = 23)
    private int hour;

    @JsonProperty
    private DayOfWeek weekDay;

    /**
     * Positive values pick the nth weekday of the month; the calendar takes the last such weekday
     * for any other value, and its validation refuses 0 for WEEK_DAY.
     */
    @JsonProperty
    @Range(min = -1, max = 4)
    private int week;

    public ObeliskControlProfilePoint() {
    }

    /**
     * Point carrying only an hour, the form the calendar reads for ends without a month.
     */
    public ObeliskControlProfilePoint(int hour) {
        this.hour = hour;
    }

    public ObeliskControlProfilePoint(int year, Month month, int day, int hour, DayOfWeek weekDay, int week) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.weekDay = weekDay;
        this.week = week;
    }

    public ObeliskControlProfilePoint(int year, Month month, int day, int hour) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
    }

    /**
     * Point for WEEK_DAY starts; the hour stays 0 unless set later.
     */
    public ObeliskControlProfilePoint(DayOfWeek weekDay, int week) {
        this.weekDay = weekDay;
        this.week = week;
    }

    @ApiModelProperty(value = "Das Jahr", readOnly = false, example = "2018")
    public int getYear() {
        return this.year;
    }

    @ApiModelProperty(value = "Der Monat", readOnly = false, example = "APRIL")
    public Month getMonth() {
        return this.month;
    }

    @ApiModelProperty(value = "Der Tag im Monat, bzw. Offset zu Ostersonntag bei EASTER", readOnly = false, example = "1")
    public int getDay() {
        return this.day;
    }

    @ApiModelProperty(value = "Die Stunde", required = true, readOnly = false, example = "18")
    public int getHour() {
        return this.hour;
    }

    @ApiModelProperty(value = "Der Wochentag", readOnly = false, example = "MONDAY")
    public DayOfWeek getWeekDay() {
        return this.weekDay;
    }

    @ApiModelProperty(value = "Die Woche", readOnly = false, example = "1")
    public int getWeek() {
        return this.week;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setWeekDay(DayOfWeek weekDay) {
        this.weekDay = weekDay;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    @ValidationMethod(message = "obeliskcontrolprofilepoint.day")
    @JsonIgnore
    public boolean isDayCorrect() {
        // maxLength allows 29 February in any year, so a later dateTime() call can still throw
        // DateTimeException for a non-leap year.
        return month == null || day <= month.maxLength();
    }

    @Override
    public String toString() {
        return "ObeliskControlProfilePoint{" +
                "year=" + year +
                ", month=" + month +
                ", day=" + day +
                ", hour=" + hour +
                ", weekDay=" + weekDay +
                ", week=" + week +
                '}';
    }

    public boolean hasMonth() {
        return this.month != null;
    }

    public LocalDateTime dateTime() {
        // Throws IllegalStateException when no month is set, so callers check hasMonth first.
        // Minutes are always 0.
        Preconditions.checkState(hasMonth());
        return LocalDateTime.of(this.year, this.month, this.day, this.hour, 0);
    }

    @JsonIgnore
    public boolean isValid() {
        // The day is checked only against the month length; its sign is checked by the calendar's
        // isDaysOK.
        return this.year >= 0 && this.week >= -1 && this.week <= 4 && this.hour >= 0 && this.hour <= 23 &&
                isDayCorrect();
    }
}
