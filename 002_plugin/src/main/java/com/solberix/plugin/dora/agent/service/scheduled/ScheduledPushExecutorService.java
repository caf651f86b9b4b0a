package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;

/**
 * Schedules scheduled push tasks and runs them. executeTask(String) is also looked up by
 * reflection from the scheduled job, so its name and parameter must stay as they are.
 */
public interface ScheduledPushExecutorService {

    void scheduleTask(ScheduledPushTaskBean task);

    void unscheduleTask(String taskId);

    void rescheduleTask(ScheduledPushTaskBean task);

    void executeTask(String taskId);

    /**
     * Marks execution records left running by a stopped node as finished.
     */
    void recoverStaleRunningRecords();

    /**
     * Schedules every active task again, e.g. after a restart.
     */
    void recoverAllActiveTasks();
}
