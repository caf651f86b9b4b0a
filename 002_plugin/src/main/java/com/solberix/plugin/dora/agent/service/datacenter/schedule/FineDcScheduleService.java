/*
 * Registers, inspects and removes Quartz jobs through the platform's ScheduleJobManager and
 * FineScheduler, passing GROUP_NAME with every job name. restartSubjectPreloadSchedule cancels the
 * preload job, asks SubjectPreloadTriggerBuilder for a calendar-interval trigger, then commits
 * SubjectPreloadScheduleJob under the fixed preload job name.
 * restartSubjectPreloadScheduleFromConfig feeds that same path with the start time, interval and
 * unit held in DataCenterConfig.
 */
package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.PreloadFrequencyUnit;
import com.solberix.plugin.dora.agent.config.DataCenterConfig;
import com.solberix.plugin.dora.agent.service.datacenter.DcScheduleService;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.ScheduleJobManager;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.scheduler.job.FineScheduleJobShell;
import com.fr.scheduler.tool.FineScheduler;
import com.fr.third.v2.org.quartz.JobDataMap;
import com.fr.third.v2.org.quartz.SchedulerException;
import com.fr.third.v2.org.quartz.Trigger;

import java.util.Date;
import java.util.List;

/**
 * 基于 SolbeRix SDK 的 Quartz 调度实现。
 *
 */
@AutoBind
public class FineDcScheduleService implements DcScheduleService {
    /**
     * A single fixed name means each restart replaces the one preload job rather than adding
     * another.
     */
    public static final String DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME = "DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME";

    public static final String GROUP_NAME = "DC_SCHEDULE_GROUP";

    /**
     * Both fields hold the platform singletons, fetched once when this service is created.
     */
    private final ScheduleJobManager fineScheduleManager = ScheduleJobManager.getInstance();

    private final FineScheduler fineScheduler = FineScheduler.getInstance();

    @Override
    public void commit(String jobName, Class<? extends FineScheduleJob> clazz, Trigger trigger) {
        // Each committed job gets an empty JobDataMap. Failures are logged and rethrown wrapped in
        // RuntimeException, so the caller sees the commit fail.
        try {
            FineScheduleJobShell scheduleJob = FineScheduleJobShell.newBuilder()
                    .name(jobName)
                    .cleanExist(true)
                    .clazz(clazz)
                    .group(GROUP_NAME)
                    .jobDataMap(new JobDataMap())
                    .trigger(trigger)
                    .build();
            fineScheduleManager.addJob(scheduleJob);
            FineLoggerFactory.getLogger().info("[DataCenter] schedule job committed, jobName={}, group={}, nextFireTime={}",
                    jobName, GROUP_NAME, trigger.getNextFireTime());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataCenter] create schedule job error, jobName={}", jobName, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cancel(String jobName) {
        // Pause and remove run only when the job exists, so cancelling a name with no job does
        // nothing.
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
        // Returns the earliest start time among the job's triggers. For example, triggers starting
        // at 09:00 and 08:00 give 08:00. It returns null when the job has no triggers or the
        // lookup throws.
        try {
            List<Trigger> triggersOfJob = fineScheduler.getTriggersOfJob(jobName, GROUP_NAME);
            Date startTime = null;
            for (Trigger trigger : triggersOfJob) {
                Date triggerStartTime = trigger.getStartTime();
                // The first trigger seeds the minimum, and each later one replaces it only if it
                // starts earlier.
                startTime = startTime == null ? triggerStartTime : (startTime.before(triggerStartTime) ? startTime : triggerStartTime);
            }
            return startTime;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[DataCenter] get start time of job {} failed. ", jobName);
        }
        return null;
    }

    @Override
    public Date getPreFireTime(String jobName) {
        // A SchedulerException is logged and turned into a null result instead of being
        // propagated.
        try {
            return fineScheduleManager.getPreFireTime(jobName, GROUP_NAME);
        } catch (SchedulerException e) {
            FineLoggerFactory.getLogger().error(e, "[DataCenter] get preFireTime of job {} failed. ", jobName);
        }
        return null;
    }

    @Override
    public void restartSubjectPreloadSchedule(long startTime, int interval, PreloadFrequencyUnit unit) {
        // Cancelling first removes the old job before the new trigger is built and committed under
        // the same name. If the commit then fails, its exception propagates with no preload job
        // registered.
        cancel(DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME);
        Trigger trigger = SubjectPreloadTriggerBuilder.build(
                DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME, startTime, interval, unit);
        FineLoggerFactory.getLogger().info(
                "Restart dc subject preload schedule, jobName={}, interval={}, unit={}, startAt={}, nextFireTime={}",
                DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME, interval, unit, trigger.getStartTime(), trigger.getNextFireTime());
        commit(DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME, SubjectPreloadScheduleJob.class, trigger);
    }

    @Override
    public void restartSubjectPreloadScheduleFromConfig() {
        // A non-positive configured start time makes the builder choose a period-aligned default
        // base.
        DataCenterConfig cfg = DataCenterConfig.getInstance();
        restartSubjectPreloadSchedule(
                cfg.getSubjectAutoRefreshStartTime(),
                cfg.getTimeInterval(),
                cfg.getTimeIntervalUnit());
    }

}
