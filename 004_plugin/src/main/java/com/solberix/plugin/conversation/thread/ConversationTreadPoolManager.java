/*
 * Holds one shared pool per constant, created when the enum loads: METRIC runs each task once, and
 * METRIC_SCHEDULE repeats each task daily.
 */
package com.solberix.plugin.conversation.thread;

public enum ConversationTreadPoolManager {
    /**
     * 指标线程
     */
    METRIC(new ConversationMetricTreadPool()),
    METRIC_SCHEDULE(new ConversationMetricScheduleThreadPool());

    private final ConversationTreadPool threadPool;

    ConversationTreadPoolManager(ConversationTreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public ConversationTreadPool getConversationTreadPool() {
        return threadPool;
    }
}
