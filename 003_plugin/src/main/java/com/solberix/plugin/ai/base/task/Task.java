package com.solberix.plugin.ai.base.task;

import java.util.Map;
import java.util.UUID;

public interface Task {

    String getType();

    void execute(TaskContext context) throws Exception;

    /**
     * The default returns a new random UUID on each call, so two calls on one task give different
     * ids.
     */
    default String getTaskId() {
        return UUID.randomUUID().toString();
    }

    /**
     * 是否需要确认/中断
     * @param context 任务上下文
     * @return 是否需要中断
     */
    default boolean needConfirm(TaskContext context) {
        return false;
    }

    /**
     * 确认中断，携带参数信息
     * @param context 任务上下文
     * @param confirmParams 确认参数信息
     */
    default void confirm(TaskContext context, Map<String, Object> confirmParams) {
    }
}
