/*
 * Date helpers for conversation intents. They parse "yyyy/MM/dd" bounds from a DateRange, list
 * every year, quarter, month, ISO week or day a range touches, and choose a granularity from the
 * range length. A missing or "-1" bound is an open end: the start becomes LocalDate.MIN and the
 * end becomes today. Each enumerator swaps the start LocalDate.MIN for 1900-01-01 before walking
 * forward. The enumerations include the units that contain both end points.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.model.bi.basic.TimeType;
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

    /**
     * One pattern serves both bounds, and text in any other layout makes LocalDate.parse throw
     * DateTimeParseException.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    public static List<Integer> getAllYears(LocalDate startDate, LocalDate endDate) {
        // The check matches the constant that getStartDate returns for an open start. Without the
        // swap, the walk would begin at year -999999999.
        if (startDate == LocalDate.MIN) {
            return getAllYears(LocalDate.of(1900, 1, 1), endDate);
        }
        List<Integer> years = new ArrayList<>();
        // Snapping to 1 January makes the start year count even when startDate falls late in it:
        // 2022-11-05 to 2023-02-01 gives [2022, 2023].
        LocalDate tmp = startDate.withDayOfYear(1);
        while (!tmp.isAfter(endDate)) {
            years.add(tmp.getYear());
            tmp = tmp.plusYears(1);
        }
        return years;
    }

    public static List<YearMonth> getAllMonths(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllMonths(LocalDate.of(1900, 1, 1), endDate);
        }
        List<YearMonth> months = new ArrayList<>();
        YearMonth tmp = YearMonth.from(startDate);
        while (!tmp.isAfter(YearMonth.from(endDate))) {
            months.add(tmp);
            tmp = tmp.plusMonths(1);
        }
        return months;
    }

    public static List<LocalDate> getAllDates(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllDates(LocalDate.of(1900, 1, 1), endDate);
        }
        List<LocalDate> dates = new ArrayList<>();
        LocalDate tmp = startDate;
        while (!tmp.isAfter(endDate)) {
            dates.add(tmp);
            tmp = tmp.plusDays(1);
        }
        return dates;
    }

    public static List<YearQuarter> getAllQuarters(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllQuarters(LocalDate.of(1900, 1, 1), endDate);
        }
        List<YearQuarter> quarters = new ArrayList<>();
        YearMonth tmp = YearMonth.from(startDate);
        while (!tmp.isAfter(YearMonth.from(endDate))) {
            // A month maps to its quarter as (m-1)/3+1, so May gives (5-1)/3+1 = 2. The contains
            // check drops repeats, because three months share one quarter.
            YearQuarter yq = YearQuarter.of(tmp.getYear(), (tmp.getMonthValue() - 1) / 3 + 1);
            if (!quarters.contains(yq)) {
                quarters.add(yq);
            }
            tmp = tmp.plusMonths(1);
        }
        return quarters;
    }

    public static List<YearWeek> getAllWeeks(LocalDate startDate, LocalDate endDate) {
        if (startDate == LocalDate.MIN) {
            return getAllWeeks(LocalDate.of(1900, 1, 1), endDate);
        }
        List<YearWeek> weeks = new ArrayList<>();
        LocalDate tmp = startDate;
        while (!tmp.isAfter(endDate)) {
            // YearWeek uses ISO week-based years, so 2021-01-01 falls in 2020-W53. The list stays
            // in order because the days are walked forward.
            YearWeek yw = YearWeek.from(tmp);
            if (!weeks.contains(yw)) {
                weeks.add(yw);
            }
            tmp = tmp.plusDays(1);
        }
        return weeks;
    }

    public static LocalDate getStartDate(@Nullable String dateString) {
        // A null, empty or "-1" string means the range has no lower bound.
        if (Strings.isEmpty(dateString) || "-1".equals(dateString)) {
            return LocalDate.MIN;
        }
        return LocalDate.parse(dateString, FORMATTER);
    }

    public static LocalDate getEndDate(@Nullable String dateString) {
        if (Strings.isEmpty(dateString) || "-1".equals(dateString)) {
            // An open end resolves to the current date at the moment of the call.
            return LocalDate.now();
        }
        return LocalDate.parse(dateString, FORMATTER);
    }

    public static TimeUnitType parseTimeUnit(LocalDate startDate, LocalDate endDate) {
        // The count includes both ends, so 2023/01/01 to 2023/01/30 gives 29+1 = 30 days, which is
        // MONTH rather than DAY.
        long days = ChronoUnit.DAYS.between(startDate, endDate) + 1;
        if (days < 30) {
            return TimeUnitType.DAY;
        } else if (days < 90) {
            return TimeUnitType.MONTH;
        } else if (days < 365) {
            return TimeUnitType.QUARTER;
        } else {
            return TimeUnitType.YEAR;
        }
    }

    public static TimeType parseTimeType(LocalDate startDate, LocalDate endDate) {
        // This count excludes the end day and uses other cut-offs: a gap of 7 days gives
        // YEAR_WEEK, 8 days gives YEAR_MONTH, and 0 or 1 day gives YEAR_MONTH_DAY.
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
            return TimeType.YEAR_MONTH_DAY;
        }
    }

    /**
     * 计算日期范围日期天数，不能估算，结果必须是少的，和时间颗粒度比较
     */
    public static long calculateDateRangeDays(DateRange dateRange) {
        String fromDate = dateRange.getFrom_date();
        String toDate = dateRange.getTo_date();
        LocalDate startDate = getStartDate(fromDate);
        LocalDate endDate = getEndDate(toDate);
        // Nothing swaps in 1900 here, so a "-1" start counts from LocalDate.MIN. That gives a very
        // large number, which is outside every unit in isDateUnitWithinRange.
        return ChronoUnit.DAYS.between(startDate, endDate) + 1;
    }

    /**
     * 计算日期颗粒度标识的最大天数，用来和范围日期天数比较
     *
     * @return true 表示在颗粒度范围内；false表示颗粒度比天数小
     */
    public static boolean isDateUnitWithinRange(TimeUnit timeUnit, long days) {
        // Each bound is the longest span a unit can cover: a 31-day month, a 366-day leap year and
        // a 92-day quarter. For example, 2023/02/01 to 2023/02/28 is 28 days and fits MONTH. Any
        // other unit returns false.
        switch (timeUnit.getTime_unit()) {
            case MONTH:
                //注意，这里不能正确区分2个月：2023/2/28 - 2023/3/2
                return days <= 31L;
            case YEAR:
                return days <= 366L;
            case QUARTER:
                return days <= 92L;
            case WEEK:
                return days <= 7L;
            case DAY:
                return days <= 1L;
            default:
                return false;
        }
    }

}
