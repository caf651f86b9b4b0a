/*
 * Scheduled job whose run logs a start message, has the PreloadService refresh all subjects, and
 * then refreshes all dashboards too, but only if the chat-dashboard switch is on.
 */
package com.solberix.plugin.conversation.schedule;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.copilot.CopilotConfig;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;

/**
 * 主题数据预热定时任务
 */
public class SubjectPreloadScheduleJob extends FineScheduleJob {

    /**
     * Looked up from ConversationContext once, when the job object is constructed, rather than on
     * every run.
     */
    private final PreloadService preloadService = ConversationContext.getBean(PreloadService.class);

    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) throws Exception {
        FineLoggerFactory.getLogger().info("[Conversation Scheduler] Start to refresh all subjects.");
        preloadService.refreshAllSubjects();
        // The switch is read again on each run, so toggling it affects the next firing without any
        // rescheduling.
        if (CopilotConfig.getInstance().getLlmEnableBean().isChatDashboardEnabled()) {
            preloadService.refreshAllDashboards();
        }
    }
}
