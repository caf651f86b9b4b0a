/*
 * Adapts DcScheduleService to the platform scheduler: every job it creates, cancels or inspects is
 * keyed by job name inside the fixed DC_SCHEDULE_GROUP, so names need only be unique within that
 * group. commit() replaces any job with the same name, cancel() removes one if present, and the
 * two getters read trigger timing and return null when it cannot be read.
 */
package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.conversation.context.AutoBind;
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

@AutoBind
public class FineDcScheduleService implements DcScheduleService {
    public static final String DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME = "DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME";
    public static final String GROUP_NAME = "DC_SCHEDULE_GROUP";

    private final ScheduleJobManager fineScheduleManager = ScheduleJobManager.getInstance();
    private final FineScheduler fineScheduler = FineScheduler.getInstance();

    /**
     * 提交定时任务
     *
     * @param jobName 任务名
     * @param job     任务类
     * @param trigger 触发器
     */
    @Override
    public void commit(String jobName, Class<? extends FineScheduleJob> job, Trigger trigger) {
        // cleanExist(true) lets commit() replace a job with the same name, so calling it twice
        // re-registers instead of failing; builder or scheduler errors are logged and rethrown
        // unchecked.
        try {
            FineScheduleJobShell scheduleJob = FineScheduleJobShell.newBuilder()
                    .name(jobName)
                    .cleanExist(true)
                    .clazz(job)
                    .group(GROUP_NAME)
                    .jobDataMap(new JobDataMap())
                    .trigger(trigger)
                    .build();
            fineScheduleManager.addJob(scheduleJob);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[Conversation] Create schedule job error. ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 停止定时任务
     *
     * @param jobName 任务名
     */
    @Override
    public void cancel(String jobName) {
        // The existence check turns cancelling an unknown or already removed job into a no-op; the
        // job is paused before it is removed.
        if (fineScheduleManager.checkJobIsExist(jobName, GROUP_NAME)) {
            fineScheduleManager.pauseJob(jobName, GROUP_NAME);
            fineScheduleManager.removeJob(jobName, GROUP_NAME);
        }
    }

    /**
     * 任务是否存在
     *
     * @param jobName 任务名
     * @return 是否存在
     */
    @Override
    public boolean exist(String jobName) {
        return fineScheduleManager.checkJobIsExist(jobName, GROUP_NAME);
    }

    /**
     * 触发器最早开始时间
     *
     * @param jobName 任务名
     * @return 开始时间
     */
    @Override
    public Date getStartTime(String jobName) {
        try {
            List<Trigger> triggersOfJob = fineScheduler.getTriggersOfJob(jobName, GROUP_NAME);
            Date startTime = null;
            // Keeps the earliest trigger start: with triggers starting at 08:00 and 06:00 the
            // result is 06:00. A job with no triggers yields null, as does any exception caught
            // below.
            for (Trigger trigger : triggersOfJob) {
                Date triggerStartTime = trigger.getStartTime();
                startTime = startTime == null ? triggerStartTime : startTime.before(triggerStartTime) ? startTime : triggerStartTime;
            }
            return startTime;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[DataCenter] get start time of job {} failed. ", jobName);
        }
        return null;
    }

    /**
     * 触发器上次活动时间
     *
     * @param jobName 任务名
     * @return 上次活动时间
     */
    @Override
    public Date getPreFireTime(String jobName) {
        try {
            // Only SchedulerException is caught here, so other runtime exceptions from the manager
            // still reach the caller.
            return fineScheduleManager.getPreFireTime(jobName, GROUP_NAME);
        } catch (SchedulerException e) {
            FineLoggerFactory.getLogger().error(e, "[DataCenter] get preFireTime of job {} failed. ", jobName);
        }
        return null;
    }
}
