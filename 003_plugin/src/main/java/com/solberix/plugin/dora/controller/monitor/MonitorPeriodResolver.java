/*
 * Converts an AgentDashboardPeriod into an inclusive millisecond range in the clock's time zone,
 * using null for both ends to mean no limit. The range runs from midnight of the first day to one
 * millisecond before midnight after the last day. The package-private constructor accepts any
 * Clock, so a fixed clock can be supplied.
 */
package com.solberix.plugin.dora.controller.monitor;

import com.solberix.plugin.dora.controller.request.monitor.AgentDashboardPeriod;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 时间周期解析器
 * <p>
 * 将 {@link AgentDashboardPeriod} 解析为毫秒时间戳区间
 * </p>
 *
 */
public class MonitorPeriodResolver {

    private final Clock clock;

    public MonitorPeriodResolver() {
        this(Clock.systemDefaultZone());
    }

    MonitorPeriodResolver(Clock clock) {
        // A null clock falls back to the system default zone, the same as the public constructor.
        this.clock = clock != null ? clock : Clock.systemDefaultZone();
    }

    public TimeRange resolve(AgentDashboardPeriod period) {
        // A null period, a null type and ALL all mean no time limit.
        if (period == null || period.getType() == null || period.getType() == AgentDashboardPeriod.PeriodType.ALL) {
            return new TimeRange(null, null);
        }

        ZoneId zoneId = clock.getZone();
        LocalDate today = LocalDate.now(clock);
        LocalDate start;
        LocalDate end;

        switch (period.getType()) {
            case TODAY:
                start = today;
                end = today;
                break;
            case YESTERDAY:
                start = today.minusDays(1);
                end = today.minusDays(1);
                break;
            // Today counts as one of the seven days: if today is the 10th, the range runs from the
            // 4th through the 10th.
            case LAST_7_DAYS:
                start = today.minusDays(6);
                end = today;
                break;
            case CUSTOM:
                // CUSTOM needs both dates in yyyy-MM-dd form. A blank date throws
                // IllegalArgumentException and a malformed one throws DateTimeParseException. A
                // start after the end is passed through unchanged.
                start = parseDate(period.getStartDate());
                end = parseDate(period.getEndDate());
                break;
            default:
                return new TimeRange(null, null);
        }

        // Each end is taken from a day start in the zone, so days of 23 or 25 hours are still
        // covered whole. In UTC, TODAY maps to 00:00:00.000 through 23:59:59.999.
        long startTime = start.atStartOfDay(zoneId).toInstant().toEpochMilli();
        long endExclusive = end.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli();
        long endTime = endExclusive - 1;

        return new TimeRange(startTime, endTime);
    }

    private static LocalDate parseDate(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            throw new IllegalArgumentException("date is required for CUSTOM period");
        }
        return LocalDate.parse(dateStr, DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * 时间区间结果，null 表示不限
     */
    public static class TimeRange {
        private final Long startTime;
        private final Long endTime;

        public TimeRange(Long startTime, Long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Long getStartTime() {
            return startTime;
        }

        public Long getEndTime() {
            return endTime;
        }
    }
}
