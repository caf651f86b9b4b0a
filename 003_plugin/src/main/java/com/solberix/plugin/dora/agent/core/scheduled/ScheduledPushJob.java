/*
 * Runs one scheduled push. It takes the task id from the scheduler job name, then calls
 * executeTask(String) by reflection on an executor bean that ConversationContext returns for a
 * class looked up by name.
 */
package com.solberix.plugin.dora.agent.core.scheduled;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.fr.cluster.core.ClusterNode;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;

/**
 * 定时推送任务。
 */
public class ScheduledPushJob extends FineScheduleJob {

    private static final String JOB_NAME_PREFIX = "DORA_PUSH_TASK_";

    @Override
    public void run(JobExecutionContext jobExecutionContext, ClusterNode clusterNode) {
        String jobName = jobExecutionContext.getJobDetail().getKey().getName();
        // A job name that is null or lacks the prefix is rejected before any lookup.
        if (jobName == null || !jobName.startsWith(JOB_NAME_PREFIX)) {
            throw new IllegalArgumentException("Unexpected scheduled push job name: " + jobName);
        }

        // A job named "DORA_PUSH_TASK_42" gives task id "42".
        String taskId = jobName.substring(JOB_NAME_PREFIX.length());
        try {
            Class<?> executorClass = Class.forName("com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushExecutorService");
            Object executorService = ConversationContext.getBean(executorClass);
            executorClass.getMethod("executeTask", String.class).invoke(executorService, taskId);
        } catch (Exception ex) {
            throw new RuntimeException("Execute scheduled push task failed: " + taskId, ex);
        }
    }
}
