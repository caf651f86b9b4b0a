/*
 * Submits, cancels and checks named scheduled jobs that run a FineScheduleJob subclass on a Quartz
 * trigger.
 */
package com.solberix.plugin.conversation.schedule;

import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.Trigger;

public interface ConversationScheduleService {
    void commit(String name, Class<? extends FineScheduleJob> clazz, Trigger trigger);

    void cancel(String name);

    boolean exist(String name);
}
