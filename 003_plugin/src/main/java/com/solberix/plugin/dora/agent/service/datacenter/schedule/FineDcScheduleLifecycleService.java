/*
 * Rebuilds or removes the subject-preload job that FineDcScheduleService keeps in its group,
 * reading start time, interval and unit from DataCenterConfig at the moment of the call. Both
 * methods catch every exception and only log it, so the caller cannot tell whether the schedule
 * changed.
 */
package com.solberix.plugin.dora.agent.service.datacenter.schedule;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.config.DataCenterConfig;
import com.solberix.plugin.dora.agent.service.datacenter.DcScheduleService;
import com.fr.log.FineLoggerFactory;

@AutoBind
public class FineDcScheduleLifecycleService {

    private final DcScheduleService dcScheduleService = ConversationContext.getBean(DcScheduleService.class);

    public void restartSubjectPreloadSchedule() {
        try {
            // Cancel runs before the trigger arguments are evaluated, so if building the new
            // trigger fails, for example for an unsupported unit, the job stays removed rather
            // than keeping the old schedule.
            dcScheduleService.cancel(FineDcScheduleService.DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME);
            dcScheduleService.commit(FineDcScheduleService.DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME,
                    SubjectPreloadScheduleJob.class,
                    SubjectPreloadTriggerBuilder.build(
                            FineDcScheduleService.DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME,
                            DataCenterConfig.getInstance().getSubjectAutoRefreshStartTime(),
                            DataCenterConfig.getInstance().getTimeInterval(),
                            DataCenterConfig.getInstance().getTimeIntervalUnit()));
            FineLoggerFactory.getLogger().info("Restart dc subject preload schedule, jobName={}",
                    FineDcScheduleService.DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "Restart dc subject preload schedule failed, jobName={}",
                    FineDcScheduleService.DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME);
        }
    }

    public void clearSubjectPreloadSchedule() {
        try {
            dcScheduleService.cancel(FineDcScheduleService.DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME);
            FineLoggerFactory.getLogger().info("Clear dc subject preload schedule, jobName={}",
                    FineDcScheduleService.DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "Clear dc subject preload schedule failed, jobName={}",
                    FineDcScheduleService.DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME);
        }
    }
}
