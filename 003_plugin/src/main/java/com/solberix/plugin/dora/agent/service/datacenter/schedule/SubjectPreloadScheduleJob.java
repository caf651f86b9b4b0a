/*
 * Scheduled body of the subject preload job: it refreshes all subjects, then all dashboards, and
 * records the last refresh time in DataCenterConfig.
 */
package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.dora.agent.config.DataCenterConfig;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;

public class SubjectPreloadScheduleJob extends FineScheduleJob {

    private final PreloadService preloadService = ConversationContext.getBean(PreloadService.class);

    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) throws Exception {
        FineLoggerFactory.getLogger().info("[DataCenter Scheduler] Start to refresh all subjects.");
        // If the subject refresh throws, the dashboards are skipped, but the finally block still
        // stamps the time, so lastRefreshTime marks an attempt rather than a success.
        try {
            // 刷新所有业务包数据
            preloadService.refreshAllSubjects();
            // 刷新所有dashboard数据
            preloadService.refreshAllDashboards();
        } finally {
            DataCenterConfig.getInstance().setLastRefreshTime(System.currentTimeMillis());
        }
    }
}
