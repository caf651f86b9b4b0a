/*
 * Scheduled job that refreshes all preloaded subject schemas through SubjectPreloadService. When a
 * DCPreloadService bean is available, it then refreshes that service's schema too. Both services
 * are looked up from ConversationContext when the job is constructed.
 */
package com.solberix.plugin.conversation.schedule;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;

/**
 * 定时刷新所有Subject Schema的定时任务
 */
public class SubjectPreloadScheduleJob extends FineScheduleJob {

    private final SubjectPreloadService preLoadConfigService = ConversationContext.getBean(SubjectPreloadService.class);

    private final DCPreloadService dcPreloadService = ConversationContext.getBean(DCPreloadService.class);

    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode currentNode) throws Exception {
        FineLoggerFactory.getLogger().info("[Conversation Scheduler] Start to refresh all subjects.");
        preLoadConfigService.refreshAllSubjects();
        // When the lookup returned null, the run ends after the subject refresh instead of
        // failing.
        if (null != dcPreloadService) {
            dcPreloadService.refreshSchema();
        }
    }
}
