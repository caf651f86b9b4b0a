/*
 * Quartz job that runs on each preload fire: it asks PreloadRefreshCoordinator to refresh every
 * subject, then stamps the SELF and PUBLIC last-refresh times. The coordinator bean is looked up
 * once, when the job instance is created.
 */
package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.config.DataCenterConfig;
import com.solberix.plugin.dora.agent.service.datacenter.PreloadRefreshCoordinator;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.cluster.core.ClusterNode;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;

/**
 * 默认主题预加载 Quartz 任务。
 *
 */
public class SubjectPreloadScheduleJob extends FineScheduleJob {

    private final PreloadRefreshCoordinator preloadRefreshCoordinator =
            ConversationContext.getBean(PreloadRefreshCoordinator.class);

    public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) throws Exception {
        FineLoggerFactory.getLogger().info("[DataCenter Scheduler] Start to refresh all subjects.");
        // throwIfFailed can turn a failed refresh into an exception for the scheduler. The finally
        // block still runs, so the last-refresh stamps move forward on failed runs too.
        try {
            preloadRefreshCoordinator.refreshAll(true).throwIfFailed();
        } finally {
            // One timestamp is shared so both scopes record the same instant.
            long now = System.currentTimeMillis();
            DataCenterConfig.getInstance().setLastRefreshTime(DoraResourceScope.SELF, now);
            DataCenterConfig.getInstance().setLastRefreshTime(DoraResourceScope.PUBLIC, now);
        }
    }

}
