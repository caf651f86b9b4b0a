/*
 * Contract for the steps of one agent task; its completion hook queues no follow-up task by
 * default.
 */
package com.solberix.plugin.conversation.session.agent.task;

import java.util.Queue;

public interface AgentTask<R extends AgentTaskResult<?>> {

    void beforeTask();

    R doTask();

    void reportToMemory();

    void respond();

    default void complete(Queue<AgentTask<?>> taskQueue) {
        // 默认不入队，由具体任务自行决定
    }
}
