/*
 * Implements the schedule contract on the platform's ScheduleJobManager. Every job goes into one
 * fixed group, so a name only has to be unique among conversation jobs. commit builds a job shell
 * with an empty data map and hands it to the manager. cancel and exist look jobs up by that same
 * name and group.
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

@AutoBind
public class FineConversationScheduleService implements ConversationScheduleService {

    private static final String GROUP_NAME = "conversation_schedule";

    private final ScheduleJobManager fineScheduleManager = ScheduleJobManager.getInstance();
    private final FineScheduler fineScheduler = FineScheduler.getInstance();

    @Override
    public void commit(String name, Class<? extends FineScheduleJob> clazz, Trigger trigger) {
        try {
            FineScheduleJobShell scheduleJob = FineScheduleJobShell.newBuilder()
                    .name(name)
                    .cleanExist(true)
                    .clazz(clazz)
                    .group(GROUP_NAME)
                    .jobDataMap(new JobDataMap())
                    .trigger(trigger)
                    .build();
            fineScheduleManager.addJob(scheduleJob);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[Conversation] Create schedule job error. ", e);
            // Failures are logged and then rethrown unchecked, so callers see any scheduling error
            // as a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cancel(String name) {
        // The existence check comes first, so cancelling an unknown name does nothing. A job that
        // is found is paused before it is removed.
        if (fineScheduleManager.checkJobIsExist(name, GROUP_NAME)) {
            fineScheduleManager.pauseJob(name, GROUP_NAME);
            fineScheduleManager.removeJob(name, GROUP_NAME);
        }
    }

    @Override
    public boolean exist(String name) {
        return fineScheduleManager.checkJobIsExist(name, GROUP_NAME);
    }
}
