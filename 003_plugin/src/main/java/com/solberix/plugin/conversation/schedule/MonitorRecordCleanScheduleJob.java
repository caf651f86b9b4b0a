/*
 * Scheduled job that asks SubjectMonitorQueryService to clean records before a cutoff. The cutoff
 * is 23:59:59 on the last day of the previous calendar month, in the server's default time zone,
 * as epoch milliseconds.
 */
package com.solberix.plugin.conversation.schedule;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.SubjectMonitorQueryService;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

public class MonitorRecordCleanScheduleJob extends FineScheduleJob {

    private final SubjectMonitorQueryService subjectMonitorQueryService =
            ConversationContext.getBean(SubjectMonitorQueryService.class);

    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) throws Exception {
        FineLoggerFactory.getLogger().info("[Conversation Scheduler] Start to clean monitor image records.");
        subjectMonitorQueryService.cleanBefore(getLastMonthTimestamp());
    }

    /**
     * Example: a run on the 15th of any month gives the last day of the month before at 23:59:59.
     * The nanoseconds of now are not reset, so the cutoff carries the current sub-second part.
     */
    private Long getLastMonthTimestamp() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime lastDayOfPreviousMonth = now.minusMonths(1)
                .with(TemporalAdjusters.lastDayOfMonth())
                .withHour(23).withMinute(59).withSecond(59);
        ZonedDateTime zonedDateTime = lastDayOfPreviousMonth.atZone(ZoneId.systemDefault());
        return zonedDateTime.toInstant().toEpochMilli();
    }
}
