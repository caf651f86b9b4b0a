package com.solberix.plugin.ai.base.task;

import java.util.Map;

/**
 * Waiting tasks are keyed by task id, the same id that confirmTask and removeWaitingTask take.
 */
public interface TaskExecutor {

    void execute(TaskContext context);


    /**
     * 提供一个确认的动作给外部线程
     * @param queryId 任务ID
     * @param taskId 需要执行的动作
     * @param confirmParams 确认参数信息
     */
    void confirmTask(String queryId, String taskId, Map<String, Object> confirmParams);

    Map<String, Task> getWaitingTasks();

    void removeWaitingTask(String taskId);

}
