package com.solberix.plugin.ai.base.task;

import java.util.Map;

/**
 * Waiting tasks are keyed by task id, the same id that confirmTask and removeWaitingTask take.
 */
public interface TaskExecutor {

    void execute(TaskContext context);


    /**
     * 提供一个确认的动作给外部线程
     * @param queryId 查询ID
     * @param taskId 待确认的任务ID
     * @param confirmParams 确认参数信息
     */
    void confirmTask(String queryId, String taskId, Map<String, Object> confirmParams);

    Map<String, Task> getWaitingTasks();

    void removeWaitingTask(String taskId);

}
