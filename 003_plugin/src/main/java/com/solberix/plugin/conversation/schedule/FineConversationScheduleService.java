/*
 * Implements the schedule contract on the platform's ScheduleJobManager and FineScheduler
 * singletons and places every job in one fixed group, so the job name alone identifies it.
 * Submission builds a job shell with an empty data map, and cancellation pauses a job before
 * removing it. The two time lookups log failures and return null instead of throwing, while
 * submission rethrows unchecked.
 */
package com.solberix.plugin.conversation.schedule;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.ScheduleJobManager;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.scheduler.job.FineScheduleJobShell;
import com.fr.scheduler.tool.FineScheduler;
import com.fr.third.v2.org.quartz.JobDataMap;
import com.fr.third.v2.org.quartz.Trigger;

import java.util.Date;
import java.util.List;

@AutoBind
public class FineConversationScheduleService implements ConversationScheduleService {

    /**
     * All jobs share this group, so submitting the same name again addresses the same job.
     */
    private static final String GROUP_NAME = "conversation_schedule";

    private final ScheduleJobManager fineScheduleManager = ScheduleJobManager.getInstance();

    private final FineScheduler fineScheduler = FineScheduler.getInstance();

    @Override
    public void commit(String jobName, Class<? extends FineScheduleJob> clazz, Trigger trigger) {
        try {
            // The job gets an empty JobDataMap, so the job class receives no per-job parameters
            // from here; any build or add failure is logged and rethrown unchecked.
            FineScheduleJobShell scheduleJob = FineScheduleJobShell.newBuilder().name(jobName)
                    .cleanExist(true).clazz(clazz).group(GROUP_NAME).jobDataMap(new JobDataMap()).trigger(trigger)
                    .build();
            fineScheduleManager.addJob(scheduleJob);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[Conversation] Create schedule job error. ", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cancel(String jobName) {
        // Cancelling a name that does not exist does nothing; an existing job is paused before it
        // is removed.
        if (fineScheduleManager.checkJobIsExist(jobName, GROUP_NAME)) {
            fineScheduleManager.pauseJob(jobName, GROUP_NAME);
            fineScheduleManager.removeJob(jobName, GROUP_NAME);
        }
    }

    @Override
    public boolean exist(String jobName) {
        return fineScheduleManager.checkJobIsExist(jobName, GROUP_NAME);
    }

    @Override
    public Date getStartTime(String jobName) {
        try {
            List<Trigger> triggersOfJob = fineScheduler.getTriggersOfJob(jobName, GROUP_NAME);
            Date startTime = null;
            for (Trigger trigger : triggersOfJob) {
                Date triggerStartTime = trigger.getStartTime();
                // Keeps the earliest start time among the job's triggers; for example, triggers
                // starting at 08:00 and 06:00 yield 06:00. With no triggers the result stays null.
                startTime = (startTime == null) ? triggerStartTime : startTime.before(triggerStartTime) ? startTime : triggerStartTime;
            }
            return startTime;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[Conversation] get start time of job {} failed. ", jobName);
            return null;
        }
    }

    @Override
    public Date getPreFireTime(String jobName) {
        try {
            // Any exception is logged and turned into null, so a null here can also mean the
            // lookup failed.
            return fineScheduleManager.getPreFireTime(jobName, GROUP_NAME);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[Conversation] get pre fire time of job {} failed. ", jobName);
            return null;
        }
    }
}
