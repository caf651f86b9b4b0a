package com.fr.scheduler.job;

import com.fr.third.v2.org.quartz.Job;
import com.fr.third.v2.org.quartz.JobDataMap;
import com.fr.third.v2.org.quartz.Trigger;

/**
 * Host stand-in: the BI platform's FineScheduleJobShell, with only the members the plug-in calls.
 */
public class FineScheduleJobShell {

    private final String name;
    private final String group;
    private final boolean cleanExist;
    private final Class<? extends Job> clazz;
    private final JobDataMap jobDataMap;
    private final Trigger trigger;

    private FineScheduleJobShell(Builder builder) {
        this.name = builder.name;
        this.group = builder.group;
        this.cleanExist = builder.cleanExist;
        this.clazz = builder.clazz;
        this.jobDataMap = builder.jobDataMap;
        this.trigger = builder.trigger;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Whether a job already registered under the same name and group is replaced.
     */
    public boolean isCleanExist() {
        return cleanExist;
    }

    public Class<? extends Job> getClazz() {
        return clazz;
    }

    public JobDataMap getJobDataMap() {
        return jobDataMap;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public static class Builder {
        private String name;
        private String group;
        private boolean cleanExist;
        private Class<? extends Job> clazz;
        private JobDataMap jobDataMap = new JobDataMap();
        private Trigger trigger;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Builder cleanExist(boolean cleanExist) {
            this.cleanExist = cleanExist;
            return this;
        }

        public Builder clazz(Class<? extends Job> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Builder jobDataMap(JobDataMap jobDataMap) {
            this.jobDataMap = jobDataMap;
            return this;
        }

        public Builder trigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public FineScheduleJobShell build() {
            return new FineScheduleJobShell(this);
        }
    }
}
