/*
 * Scheduled job that refreshes all subjects through PreloadService, then the DC schema when a
 * DCPreloadService bean is present, and finally all dashboards only when chat dashboards are
 * enabled in CopilotConfig.
 */
package com.solberix.plugin.conversation.schedule;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.copilot.CopilotConfig;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;

public class SubjectPreloadScheduleJob extends FineScheduleJob {

    private final PreloadService preloadService = ConversationContext.getBean(PreloadService.class);

    private final DCPreloadService dcPreloadService = ConversationContext.getBean(DCPreloadService.class);

    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) throws Exception {
        FineLoggerFactory.getLogger().info("[Conversation Scheduler] Start to refresh all subjects.");
        preloadService.refreshAllSubjects();
        // The DC preload bean may be null, in which case the schema refresh is skipped. The steps
        // run in sequence, so an exception in one stops the steps after it.
        if (dcPreloadService != null) {
            dcPreloadService.refreshSchema();
        }
        // The dashboard flag is read on every run, so enabling it takes effect at the next firing.
        if (CopilotConfig.getInstance().getLlmEnableBean().isChatDashboardEnabled()) {
            preloadService.refreshAllDashboards();
        }
    }
}
