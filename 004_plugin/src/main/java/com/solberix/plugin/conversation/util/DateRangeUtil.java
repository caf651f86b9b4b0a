/*
 * Turns date-range strings in yyyy/MM/dd form into LocalDate bounds, and expands a pair of bounds
 * into the years, months, quarters, ISO weeks or days they touch. getStartDate and getEndDate map
 * an empty or "-1" bound to LocalDate.MIN or today. Every expansion method replaces that MIN start
 * with 1900-01-01 before looping. The remaining methods choose a time unit from a range length and
 * check whether a range fits a unit.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.fr.third.apache.logging.log4j.util.Strings;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.threeten.extra.YearQuarter;
import org.threeten.extra.YearWeek;

public class DateRangeUtil {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * The identity check works because getStartDate returns the LocalDate.MIN constant itself.
     * Without the clamp the loop would start at the earliest representable year; the same clamp
     * appears in each expansion method.
     */
    public static List<Integer> getAllYears(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllYears(LocalDate.of(1900, 1, 1), endDate);
        }
        List<Integer> years = new ArrayList<>();
        // Compares whole years, so a partial first or last year is still included.
        while (startDate.getYear() <= endDate.getYear()) {
            years.add(startDate.getYear());
            startDate = startDate.plusYears(1);
        }
        return years;
    }

    /**
     * Both bounds are reduced to months, so a range of a few days inside one month yields a single
     * entry, and an end before the start yields an empty list.
     */
    public static List<YearMonth> getAllMonths(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllMonths(LocalDate.of(1900, 1, 1), endDate);
        }
        List<YearMonth> months = new ArrayList<>();
        YearMonth currentMonth = YearMonth.from(startDate);
        while (!currentMonth.isAfter(YearMonth.from(endDate))) {
            months.add(currentMonth);
            currentMonth = currentMonth.plusMonths(1);
        }
        return months;
    }

    public static List<LocalDate> getAllDates(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllDates(LocalDate.of(1900, 1, 1), endDate);
        }
        List<LocalDate> dates = new ArrayList<>();
        // Both ends are inclusive.
        while (!startDate.isAfter(endDate)) {
            dates.add(startDate);
            startDate = startDate.plusDays(1);
        }
        return dates;
    }

    public static List<YearQuarter> getAllQuarters(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllQuarters(LocalDate.of(1900, 1, 1), endDate);
        }
        List<YearQuarter> quarters = new ArrayList<>();
        YearMonth currentMonth = YearMonth.from(startDate);
        while (!currentMonth.isAfter(YearMonth.from(endDate))) {
            // Months 1 to 3 give quarter 1, and month 5 gives (5 - 1) / 3 + 1 = 2. Walking month
            // by month repeats each quarter, hence the contains check.
            YearQuarter quarter = YearQuarter.of(currentMonth.getYear(), (currentMonth.getMonthValue() - 1) / 3 + 1);
            if (!quarters.contains(quarter)) {
                quarters.add(quarter);
            }
            currentMonth = currentMonth.plusMonths(1);
        }
        return quarters;
    }

    public static List<YearWeek> getAllWeeks(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllWeeks(LocalDate.of(1900, 1, 1), endDate);
        }
        List<YearWeek> weeks = new ArrayList<>();
        LocalDate currentDay = startDate;
        while (!currentDay.isAfter(endDate)) {
            // YearWeek.from uses the ISO week-based year, so a few early January days can fall in
            // the last week of the previous year.
            YearWeek week = YearWeek.from(currentDay);
            if (!weeks.contains(week)) {
                weeks.add(week);
            }
            currentDay = currentDay.plusDays(1);
        }
        return weeks;
    }

    /**
     * Null, empty or "-1" means an open start. Any other text must match yyyy/MM/dd, or
     * LocalDate.parse throws DateTimeParseException.
     */
    public static LocalDate getStartDate(@Nullable String dateString) {
        if (Strings.isEmpty(dateString) || "-1".equals(dateString)) {
            return LocalDate.MIN;
        }
        return LocalDate.parse(dateString, FORMATTER);
    }

    public static LocalDate getEndDate(@Nullable String dateString) {
        if (Strings.isEmpty(dateString) || "-1".equals(dateString)) {
            return LocalDate.now();
        }
        return LocalDate.parse(dateString, FORMATTER);
    }

    public static TimeUnitType parseTimeUnit(LocalDate startDate, LocalDate endDate) {
        // The count is inclusive, so equal start and end give 1 day. A 31-day range gives MONTH
        // and a 100-day range gives QUARTER.
        long days = ChronoUnit.DAYS.between(startDate, endDate) + 1;
        if (days < 30) {
            return TimeUnitType.DAY;
        }
        if (days < 90) {
            return TimeUnitType.MONTH;
        }
        if (days < 365) {
            return TimeUnitType.QUARTER;
        }
        return TimeUnitType.YEAR;
    }

    public static long calculateDateRangeDays(DateRange dateRange) {
        String fromDate = dateRange.getFrom_date();
        String toDate = dateRange.getTo_date();
        LocalDate startDate = getStartDate(fromDate);
        LocalDate endDate = getEndDate(toDate);
        // An open start becomes LocalDate.MIN here without the 1900 clamp, which gives a very
        // large day count.
        return ChronoUnit.DAYS.between(startDate, endDate) + 1;
    }

    public static boolean isDateUnitWithinRange(TimeUnit timeUnit, long days) {
        // Each unit allows its longest possible length, such as 31 days for a month; any unit not
        // listed always fails.
        switch (timeUnit.getTime_unit()) {
            case MONTH:
                return days <= 31;
            case YEAR:
                return days <= 366;
            case QUARTER:
                return days <= 92;
            case WEEK:
                return days <= 7;
            case DAY:
                return days <= 1;
            default:
                return false;
        }
    }
}
