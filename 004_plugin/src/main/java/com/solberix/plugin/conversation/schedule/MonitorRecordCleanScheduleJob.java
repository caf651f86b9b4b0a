/*
 * Scheduled job that removes monitor records older than the end of the previous month. run
 * computes a cutoff timestamp and passes it to MonitorService.cleanBefore. The service is fetched
 * from ConversationContext when the job object is constructed.
 */
package com.solberix.plugin.conversation.schedule;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.MonitorService;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

/**
 * 问答监控图片的定时清理任务
 */
public class MonitorRecordCleanScheduleJob extends FineScheduleJob {
    private final MonitorService monitorService = ConversationContext.getBean(MonitorService.class);
    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode currentNode) throws Exception {
        FineLoggerFactory.getLogger().info("[Conversation Scheduler] Start to clean monitor image records.");
        monitorService.cleanBefore(getLastMonthTimestamp());
    }

    /**
     * Cutoff in epoch milliseconds. minusMonths runs before lastDayOfMonth, so the month length is
     * that of the previous month. For example, running on the 31st of a month that follows a
     * 30-day month gives the 30th at 23:59:59.
     */
    private Long getLastMonthTimestamp() {
        LocalDateTime now = LocalDateTime.now();
        // 先减去 1 个月，再获取上个月的最后一天，并将时间部分设置为 23:59:59
        LocalDateTime lastDayOfPreviousMonth = now.minusMonths(1)
                .with(TemporalAdjusters.lastDayOfMonth())
                .withHour(23)
                .withMinute(59)
                .withSecond(59);
        // The local time is read in the JVM's default zone, so the same wall-clock cutoff maps to
        // a different instant on servers in other zones.
        ZonedDateTime zonedDateTime = lastDayOfPreviousMonth.atZone(ZoneId.systemDefault());
        return zonedDateTime.toInstant().toEpochMilli();
    }
}
