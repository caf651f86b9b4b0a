/*
 * Registers each conversation pool as an enum constant, so every pool is one shared instance
 * looked up by name, as in COPILOT.getConversationTreadPool().getExecutor(). Initializing the enum
 * builds all fourteen pools at once, though their threads start only as tasks arrive.
 */
package com.solberix.plugin.conversation.thread;

public enum ConversationThreadPoolManager {
    METRIC(new ConversationMetricThreadPool()),
    METRIC_SCHEDULE(new ConversationMetricScheduleThreadPool()),
    MONITOR_RECORD_WRITER(new ConversationMonitorRecordWriterThreadPool()),
    MONITOR_RECORD_READER(new ConversationMonitorReaderThreadPool()),
    COPILOT(new ConversationCopilotThreadPool()),
    AI_GENERAL_STREAM(new AIGeneralStreamThreadPool()),
    SUBJECT_EDIT(new ConversationSubjectEditThreadPool()),
    HTTP_PROXY(new ConversationHttpProxyThreadPool()),
    BI_CALCULATION(new ConversationBICalculationThreadPool()),
    BI_SAVE_REPORT(new ConversationBISaveReportThreadPool()),
    DC_SEARCH(new ConversationDCSearchThreadPool()),
    SESSION_BUILDER(new ConversationSessionThreadPool()),
    AGENT_EXECUTOR(new ConversationAgentExecutorThreadPool()),
    AGENT_KNOWLEDGE_QUERY(new ConversationAgentKnowledgeQueryThreadPool());

    /**
     * Set once in the constructor and shared by every caller of the constant, so shutting its
     * executor down affects all users.
     */
    private final ConversationThreadPool threadPool;

    ConversationThreadPoolManager(ConversationThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public ConversationThreadPool getConversationTreadPool() {
        return threadPool;
    }
}
