/*
 * Turns "yyyy/MM/dd" or "yyyy/MM/dd HH:mm:ss" strings from a DateRange into LocalDateTime bounds
 * and formats them back. It picks a time granularity from a range's length and lists the years,
 * quarters, months, weeks or days a range touches. Missing bounds become sentinels: an empty or
 * "-1" start maps to LocalDateTime.MIN, and an empty or "-1" end maps to 2099/12/31 23:59:59. The
 * listing methods treat a LocalDate.MIN start as 1900-01-01, so an open start still gives a finite
 * list. All methods are static and share only the two formatters.
 */
package com.solberix.plugin.ai.base.utils;

import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueBean;
import com.solberix.plugin.ai.base.model.bi.basic.TimeType;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.fr.third.apache.logging.log4j.util.Strings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.threeten.extra.YearQuarter;
import org.threeten.extra.YearWeek;

/**
 * 日期范围使用的工具类
 */
public class DateRangeUtil {
    /**
     * Used for strings longer than 10 characters, that is, those carrying a time part.
     */
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    /**
     * This pattern is exactly 10 characters long, so a string of length 10 is read with it.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    public static List<Integer> getAllYears(LocalDate startDate, LocalDate endDate) {
        // Identity check against the MIN constant; the start is replaced by 1900-01-01 so the loop
        // runs from a bounded year.
        if (startDate == LocalDate.MIN) {
            return getAllYears(LocalDate.of(1900, 1, 1), endDate);
        }

        List<Integer> years = new ArrayList<>();
        // Compares years only, so any day in the start year counts: 2023-12-31 to 2024-01-01 gives
        // [2023, 2024]. An end year before the start year gives an empty list.
        while (startDate.getYear() <= endDate.getYear()) {
            years.add(startDate.getYear());
            startDate = startDate.plusYears(1);
        }
        return years;
    }

    public static List<YearMonth> getAllMonths(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllMonths(LocalDate.of(1900, 1, 1), endDate);
        }

        List<YearMonth> months = new ArrayList<>();
        YearMonth currentMonth = YearMonth.from(startDate);
        // Works by month, so partial months at both ends are included.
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
        // Both ends are inclusive and each day is one entry, so long ranges produce large lists.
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
            // Maps a month to its quarter by integer division: May gives (5-1)/3+1 = 2.
            YearQuarter quarter = YearQuarter.of(currentMonth.getYear(), (currentMonth.getMonthValue() - 1) / 3 + 1);
            // Consecutive months of the same quarter map to the same value, and only the first is
            // kept.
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
            // YearWeek uses the ISO week-based year, so 2024-12-30 belongs to 2025-W01; the loop
            // walks every day and keeps each week once.
            YearWeek week = YearWeek.from(currentDay);
            if (!weeks.contains(week)) {
                weeks.add(week);
            }
            currentDay = currentDay.plusDays(1);
        }
        return weeks;
    }

    public static LocalDateTime getStartDate(@Nullable String dateString) {
        // Strings.isEmpty covers both null and ""; "-1" is also read as no bound.
        if (Strings.isEmpty(dateString) || "-1".equals(dateString)) {
            return LocalDateTime.MIN;
        }

        // Length picks the pattern: "2024/03/05" has 10 characters, is read as a date and starts
        // at 00:00:00. Anything longer must match the full datetime pattern, or parse throws
        // DateTimeParseException.
        if (dateString.length() > 10) {
            return LocalDateTime.parse(dateString, DATETIME_FORMATTER);
        } else {
            LocalDate date = LocalDate.parse(dateString, DATE_FORMATTER);
            return date.atStartOfDay();
        }
    }

    public static LocalDateTime getEndDate(@Nullable String dateString) {
        if (Strings.isEmpty(dateString) || "-1".equals(dateString)) {
            // An open end is capped at a fixed far-future instant rather than LocalDateTime.MAX.
            return LocalDateTime.of(2099, 12, 31, 23, 59, 59);
        }

        if (dateString.length() > 10) {
            return LocalDateTime.parse(dateString, DATETIME_FORMATTER);
        } else {
            LocalDate date = LocalDate.parse(dateString, DATE_FORMATTER);
            // A date-only end is widened to the last second of that day, so the range covers the
            // whole day.
            return date.atTime(23, 59, 59);
        }
    }

    public static String getFormatStartDate(DateRange dateRange) {
        LocalDateTime date = getStartDate(dateRange.getFrom_date());
        // An open start goes back out as "-1", the same value getStartDate accepts.
        if (Objects.equals(date, LocalDateTime.MIN)) {
            return "-1";
        }
        // The output format follows the length of date_format, not of from_date, so a date-only
        // from_date can be written out with 00:00:00.
        if (dateRange.getDate_format() != null && dateRange.getDate_format().length() > 10) {
            return date.format(DATETIME_FORMATTER);
        } else {
            //这里判断如果date_format为空或不超过10位则返回的就是yyyy/MM/dd格式
            return date.format(DATE_FORMATTER);
        }
    }

    public static String getFormatEndDate(DateRange dateRange) {
        // Unlike the start, an open end is not mapped back to "-1"; it is written as 2099/12/31,
        // plus 23:59:59 for long formats.
        LocalDateTime date = getEndDate(dateRange.getTo_date());
        if (dateRange.getDate_format() != null && dateRange.getDate_format().length() > 10) {
            return date.format(DATETIME_FORMATTER);
        } else {
            //这里判断如果date_format为空或不超过10位则返回的就是yyyy/MM/dd格式
            return date.format(DATE_FORMATTER);
        }
    }

    public static TimeUnitType parseTimeUnit(LocalDateTime startDate, LocalDateTime endDate) {
        // Counts whole days between the two instants, plus one: 2024/01/01 00:00:00 to 2024/01/31
        // 23:59:59 gives 30+1 = 31, so MONTH.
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

    public static TimeType parseTimeType(LocalDateTime startDate, LocalDateTime endDate) {
        // No +1 here, so the thresholds apply to the raw difference: exactly 92 days gives
        // YEAR_QUARTER, 93 gives YEAR, and 0 or 1 falls through to the second-level type.
        long dayInterval = ChronoUnit.DAYS.between(startDate, endDate);
        if (dayInterval > 92) {
            return TimeType.YEAR;
        } else if (dayInterval > 31) {
            return TimeType.YEAR_QUARTER;
        } else if (dayInterval > 7) {
            return TimeType.YEAR_MONTH;
        } else if (dayInterval > 1) {
            return TimeType.YEAR_WEEK;
        } else {
            return TimeType.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND;
        }
    }
    
    public static long calculateDateRangeDays(DateRange dateRange) {
        String fromDate = dateRange.getFrom_date();
        String toDate = dateRange.getTo_date();
        LocalDateTime startDate = getStartDate(fromDate);
        LocalDateTime endDate = getEndDate(toDate);
        // Same inclusive count as parseTimeUnit; the same date "2024/03/05" at both ends gives 0+1
        // = 1, because the end is 23:59:59.
        return ChronoUnit.DAYS.between(startDate, endDate) + 1;
    }

    public static boolean isDateUnitWithinRange(TimeUnit timeUnit, long days) {
        // Each bound is the longest span of its unit (31-day month, 366-day leap year, 92-day
        // quarter); any unit not listed counts as out of range.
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

    public static DateStaticValueBean transferDateStaticValueBean(LocalDateTime date) {
        // The open-start sentinel gives null instead of a bean.
        if (Objects.equals(date, LocalDateTime.MIN)) {
            return null;
        }
        DateStaticValueBean dateStaticValueBean = new DateStaticValueBean();
        // Fields are plain decimal strings with no padding, so 2024-03-05T08:00:00 gives month
        // "3", day "5", hour "8" and second "0".
        dateStaticValueBean.setYear(String.valueOf(date.getYear()));
        dateStaticValueBean.setMonth(String.valueOf(date.getMonthValue()));
        dateStaticValueBean.setDay(String.valueOf(date.getDayOfMonth()));
        dateStaticValueBean.setHour(String.valueOf(date.getHour()));
        dateStaticValueBean.setMinute(String.valueOf(date.getMinute()));
        dateStaticValueBean.setSecond(String.valueOf(date.getSecond()));
        return dateStaticValueBean;
    }
}
