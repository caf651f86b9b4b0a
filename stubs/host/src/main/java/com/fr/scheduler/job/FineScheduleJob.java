package com.fr.scheduler.job;

import com.fr.cluster.core.ClusterNode;
import com.fr.third.v2.org.quartz.Job;
import com.fr.third.v2.org.quartz.JobExecutionContext;
import com.fr.third.v2.org.quartz.JobExecutionException;

/**
 * Host stand-in: the BI platform's FineScheduleJob, with only the members the plug-in calls.
 */
public abstract class FineScheduleJob implements Job {

    /**
     * The job body; the cluster node is the node the job runs on, null on a single node.
     */
    public abstract void run(JobExecutionContext context, ClusterNode clusterNode) throws Exception;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            run(context, null);
        } catch (JobExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new JobExecutionException(e);
        }
    }
}
