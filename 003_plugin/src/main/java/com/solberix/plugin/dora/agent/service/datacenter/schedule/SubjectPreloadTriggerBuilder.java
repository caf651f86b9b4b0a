/*
 * Turns the data-center preload settings into a calendar-interval trigger. A configured start time
 * wins; otherwise the start is midnight today for HOUR and DAY, Monday of this week for WEEK, or
 * the first of this month for MONTH. The interval then counts in that same unit.
 */
package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.conversation.type.PreloadFrequencyUnit;
import com.fr.third.v2.org.quartz.CalendarIntervalScheduleBuilder;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;

import java.util.Calendar;
import java.util.Date;

public final class SubjectPreloadTriggerBuilder {

    private SubjectPreloadTriggerBuilder() {
    }

    public static Trigger build(String jobName, long startTime, int interval, PreloadFrequencyUnit unit) {
        return TriggerBuilder.newTrigger()
                .withIdentity(jobName)
                .startAt(new Date(resolveStartTime(startTime, unit)))
                .withSchedule(buildSchedule(interval, unit))
                .build();
    }

    public static long resolveStartTime(long startTime, PreloadFrequencyUnit unit) {
        // Any positive value is taken as an explicit epoch start; zero or negative means none is
        // configured.
        if (startTime > 0) {
            return startTime;
        }

        Calendar calendar = Calendar.getInstance();
        resetTime(calendar);

        switch (unit) {
            case HOUR:
            case DAY:
                return calendar.getTimeInMillis();
            case WEEK:
                // Rewind to Monday of the current week.
                calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                return calendar.getTimeInMillis();
            case MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return calendar.getTimeInMillis();
            default:
                throw new IllegalArgumentException("unsupported preload frequency unit");
        }
    }

    private static CalendarIntervalScheduleBuilder buildSchedule(int interval, PreloadFrequencyUnit unit) {
        // With do-nothing misfire handling, fires missed while the scheduler was not running are
        // dropped and the trigger waits for its next regular time instead of firing a catch-up run
        // at once.
        CalendarIntervalScheduleBuilder builder = CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
                .withMisfireHandlingInstructionDoNothing();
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

    private static void resetTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
