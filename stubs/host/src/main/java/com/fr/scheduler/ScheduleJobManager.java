package com.fr.scheduler;

import com.fr.third.v2.org.quartz.Trigger;
import java.util.Date;
import com.fr.scheduler.job.FineScheduleJobShell;
import com.fr.third.v2.org.quartz.JobBuilder;
import com.fr.third.v2.org.quartz.JobDataMap;
import com.fr.third.v2.org.quartz.JobDetail;
import com.fr.third.v2.org.quartz.JobKey;
import com.fr.third.v2.org.quartz.Scheduler;
import com.fr.third.v2.org.quartz.SchedulerException;
import com.fr.third.v2.org.quartz.impl.StdSchedulerFactory;
import com.fr.third.v2.org.quartz.simpl.RAMJobStore;
import com.fr.third.v2.org.quartz.simpl.SimpleThreadPool;
import java.util.Properties;

/**
 * Host stand-in: the BI platform's ScheduleJobManager, with only the members the plug-in calls.
 */
public class ScheduleJobManager {

    private static final ScheduleJobManager INSTANCE = new ScheduleJobManager();

    private Scheduler scheduler;

    public static ScheduleJobManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the job with its trigger on an in-memory Quartz scheduler, started on first use.
     * With cleanExist, a job already registered under the same key is replaced.
     */
    public synchronized void addJob(FineScheduleJobShell shell) throws SchedulerException {
        try {
            scheduleJob(shell);
        } catch (SchedulerException e) {
            throw new IllegalStateException("schedule job failed: " + shell.getName(), e);
        }
    }

    private void scheduleJob(FineScheduleJobShell shell) throws SchedulerException {
        Scheduler quartz = scheduler();
        JobKey key = JobKey.jobKey(shell.getName(), shell.getGroup());
        if (quartz.checkExists(key)) {
            if (!shell.isCleanExist()) {
                return;
            }
            quartz.deleteJob(key);
        }
        JobDetail detail = JobBuilder.newJob(shell.getClazz())
                .withIdentity(key)
                .usingJobData(shell.getJobDataMap() == null ? new JobDataMap() : shell.getJobDataMap())
                .build();
        quartz.scheduleJob(detail, shell.getTrigger());
    }

    private Scheduler scheduler() throws SchedulerException {
        if (scheduler == null) {
            // the relocated Quartz reads its settings under the relocated key names, which its bundled
            // default quartz.properties does not use, so the in-memory settings are given here
            Properties properties = new Properties();
            properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, SimpleThreadPool.class.getName());
            properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".threadCount", "10");
            properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, RAMJobStore.class.getName());
            scheduler = new StdSchedulerFactory(properties).getScheduler();
            scheduler.start();
        }
        return scheduler;
    }

    public synchronized boolean checkJobIsExist(String name, String group) {
        try {
            return scheduler().checkExists(JobKey.jobKey(name, group));
        } catch (SchedulerException e) {
            throw new IllegalStateException("check job failed: " + name, e);
        }
    }

    public synchronized void pauseJob(String name, String group) {
        try {
            scheduler().pauseJob(JobKey.jobKey(name, group));
        } catch (SchedulerException e) {
            throw new IllegalStateException("pause job failed: " + name, e);
        }
    }

    public synchronized void removeJob(String name, String group) {
        try {
            scheduler().deleteJob(JobKey.jobKey(name, group));
        } catch (SchedulerException e) {
            throw new IllegalStateException("remove job failed: " + name, e);
        }
    }

    /**
     * @return the latest previous fire time among the job's triggers, or null when it never fired
     */
    public synchronized Date getPreFireTime(String name, String group) throws SchedulerException {
        Date latest = null;
        for (Trigger trigger : scheduler().getTriggersOfJob(JobKey.jobKey(name, group))) {
            Date previous = trigger.getPreviousFireTime();
            if (previous != null && (latest == null || previous.after(latest))) {
                latest = previous;
            }
        }
        return latest;
    }
}
