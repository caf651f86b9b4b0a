/*
 * Contract for submitting, cancelling and inspecting scheduled jobs, each given a job class and a
 * Quartz trigger and identified by its name.
 */
package com.solberix.plugin.conversation.schedule;

import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.Trigger;

import java.util.Date;

public interface ConversationScheduleService {
    void commit(String jobName, Class<? extends FineScheduleJob> clazz, Trigger trigger);

    void cancel(String jobName);

    boolean exist(String jobName);

    Date getStartTime(String jobName);

    Date getPreFireTime(String jobName);
}
