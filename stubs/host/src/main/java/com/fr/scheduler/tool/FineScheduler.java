package com.fr.scheduler.tool;

import com.fr.third.v2.org.quartz.JobKey;
import com.fr.third.v2.org.quartz.SchedulerException;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.impl.StdSchedulerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's FineScheduler, with only the members the plug-in calls. It
 * reads the same in-memory Quartz scheduler ScheduleJobManager schedules on.
 */
public class FineScheduler {

    private static final FineScheduler INSTANCE = new FineScheduler();

    public static FineScheduler getInstance() {
        return INSTANCE;
    }

    public List<Trigger> getTriggersOfJob(String name, String group) throws SchedulerException {
        return new ArrayList<>(new StdSchedulerFactory().getScheduler().getTriggersOfJob(JobKey.jobKey(name, group)));
    }
}
