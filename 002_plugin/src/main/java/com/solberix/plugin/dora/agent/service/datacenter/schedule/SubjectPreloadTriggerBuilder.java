/*
 * Turns a base time, interval and unit into a Quartz calendar-interval trigger. resolveStartTime
 * supplies a default base when none is set: today's midnight, this week's Monday, or the month's
 * first day. resolveEffectiveStartTime steps a past base forward by whole intervals toward the
 * next slot after now. buildSchedule then repeats in the same unit, so fires stay on the base's
 * period grid. Every Calendar here is created with the JVM default time zone.
 */
package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.conversation.type.PreloadFrequencyUnit;
import com.fr.third.v2.org.quartz.CalendarIntervalScheduleBuilder;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;

import java.util.Calendar;
import java.util.Date;

/**
 * 默认主题预加载触发器构造与起始时间规整。
 * <p>
 * startTime 表示"本周期起算基准"，并不一定是 Quartz 的首个触发点。
 */
public final class SubjectPreloadTriggerBuilder {

    private SubjectPreloadTriggerBuilder() {
    }

    /**
     * The trigger is named after the job and starts at the effective start time, not at the raw
     * base.
     */
    public static Trigger build(String jobName, long startTime, int interval, PreloadFrequencyUnit unit) {
        return TriggerBuilder.newTrigger()
                .withIdentity(jobName)
                .startAt(new Date(resolveEffectiveStartTime(startTime, interval, unit)))
                .withSchedule(buildSchedule(interval, unit))
                .build();
    }

    public static long resolveStartTime(long startTime, PreloadFrequencyUnit unit) {
        // Any positive stored time is used unchanged, whatever the unit. Zero or a negative value
        // means no base was set.
        if (startTime > 0) {
            return startTime;
        }

        Calendar calendar = Calendar.getInstance();
        resetTime(calendar);

        switch (unit) {
            case HOUR:
                return calendar.getTimeInMillis();
            case DAY:
                return calendar.getTimeInMillis();
            case WEEK:
                // 回退到本周一零点
                calendar.add(Calendar.DAY_OF_MONTH, -(((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7)));
                return calendar.getTimeInMillis();
            case MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return calendar.getTimeInMillis();
            default:
                throw new IllegalArgumentException("unsupported preload frequency unit");
        }
    }

    public static long resolveEffectiveStartTime(long startTime, int interval, PreloadFrequencyUnit unit) {
        return resolveEffectiveStartTime(startTime, interval, unit, System.currentTimeMillis());
    }

    public static long resolveEffectiveStartTime(long startTime, int interval, PreloadFrequencyUnit unit, long now) {
        long resolved = resolveStartTime(startTime, unit);
        // A base still in the future becomes the first fire exactly.
        if (resolved > now) {
            return resolved;
        }

        switch (unit) {
            case HOUR:
                return advanceByMillis(resolved, now, interval * 3600000L);
            case DAY:
                return advanceByDays(resolved, now, interval);
            case WEEK:
                return advanceByDays(resolved, now, interval * 7);
            case MONTH:
                return advanceByMonths(resolved, now, interval);
            default:
                throw new IllegalArgumentException("unsupported preload frequency unit");
        }
    }

    private static long advanceByMillis(long resolved, long now, long intervalMillis) {
        // For a base of 08:00, now of 11:30 and a 2-hour interval, 3.5h/2h gives 1 and adding 1
        // gives 2, so the result is 12:00. If now is exactly 10:00, the result is still 12:00, so
        // a slot equal to now is skipped.
        long periods = ((now - resolved) / intervalMillis) + 1;
        return resolved + periods * intervalMillis;
    }

    private static long advanceByDays(long resolved, long now, int intervalDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(resolved);
        // The millisecond division only estimates the number of periods, because Calendar adds
        // wall-clock days that may not be 24h long. The loop then adds whole intervals until the
        // result is after now. For a base of Monday 00:00, now of Thursday 10:00 and 1 day, this
        // gives 3 periods, which lands on Thursday 00:00 (not after now), so the loop moves it to
        // Friday 00:00.
        long periods = (now - resolved) / (intervalDays * 86400000L);
        calendar.add(Calendar.DAY_OF_MONTH, (int) (periods * intervalDays));
        while (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_MONTH, intervalDays);
        }
        return calendar.getTimeInMillis();
    }

    private static long advanceByMonths(long resolved, long now, int interval) {
        // For a base of Jan 15 09:00 and now of Mar 20, 2 months have elapsed. With interval 1
        // there are 3 periods, giving Apr 15 09:00. With interval 2 there are 2 periods, giving
        // May 15 09:00.
        int elapsedMonths = elapsedCalendarMonths(resolved, now);
        long periods = (elapsedMonths / interval) + 1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(resolved);
        calendar.add(Calendar.MONTH, (int) (periods * interval));
        return calendar.getTimeInMillis();
    }

    private static int elapsedCalendarMonths(long resolved, long now) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(resolved);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(now);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + (end.get(Calendar.MONTH) - start.get(Calendar.MONTH));
        // The current month counts only once the base's day of month and time of day have been
        // reached. Jan 15 09:00 to Mar 15 08:00 counts as 1 month.
        if (end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH)) {
            months--;
        } else if (end.get(Calendar.DAY_OF_MONTH) == start.get(Calendar.DAY_OF_MONTH)
                && timeOfDayMillis(end) < timeOfDayMillis(start)) {
            months--;
        }
        return Math.max(months, 0);
    }

    private static long timeOfDayMillis(Calendar calendar) {
        // Milliseconds since local midnight, taken from the wall-clock fields.
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600000L
                + calendar.get(Calendar.MINUTE) * 60000L
                + calendar.get(Calendar.SECOND) * 1000L
                + calendar.get(Calendar.MILLISECOND);
    }

    private static CalendarIntervalScheduleBuilder buildSchedule(int interval, PreloadFrequencyUnit unit) {
        // With fire-and-proceed, Quartz fires once right away after a missed fire and then resumes
        // the regular interval.
        CalendarIntervalScheduleBuilder builder = CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
                .withMisfireHandlingInstructionFireAndProceed();
        switch (unit) {
            case HOUR:
                return builder.withIntervalInHours(interval);
            case DAY:
                return builder.withIntervalInDays(interval);
            case WEEK:
                return builder.withIntervalInWeeks(interval);
            case MONTH:
                return builder.withIntervalInMonths(interval);
            default:
                throw new IllegalArgumentException("unsupported preload frequency unit");
        }
    }

    /**
     * Zeroes every time field, leaving local midnight of the calendar's current date.
     */
    private static void resetTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

}
