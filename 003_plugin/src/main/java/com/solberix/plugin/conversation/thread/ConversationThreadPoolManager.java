/*
 * Registers one shared pool per named purpose as enum constants, and callers reach each pool
 * through getConversationTreadPool. Every pool is constructed when the enum class is first
 * initialized, even if its constant is never used. ThreadPoolExecutor starts threads only as tasks
 * arrive.
 */
package com.solberix.plugin.conversation.thread;

public enum ConversationThreadPoolManager {
    /**
     * If any constructor in this list throws, enum initialization fails and every later use of any
     * constant fails too.
     */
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
    AGENT_KNOWLEDGE_QUERY(new ConversationAgentKnowledgeQueryThreadPool()),
    ASSET_RETRIEVAL(new ChatDashboardAssetRetrievalThreadPool()),
    SESSION_HISTORY_WRITER(new ConversationSessionHistoryWriterThreadPool()),
    SESSION_HISTORY_READER(new ConversationSessionHistoryReaderThreadPool()),
    COPILOT_CONCLUSION(new ConversationCopilotConclusionThreadPool()),
    WIDGET_CALCULATE(new ChatDashboardWidgetCalculateThreadPool()),
    CUT_EXECUTOR(new ConversationCutExecutorThreadPool()),
    AGENT_CHAT(new AgentChatExecutorThreadPool()),
    REPORT_SECTION_TASK(new ReportSectionTaskExecutorThreadPool()),
    AGENT_PREVIEW_CHAT(new AgentPreviewChatExecutorThreadPool()),
    DASHBOARD_INDEX_LEARN(new DashboardIndexLearnThreadPool()),
    PRELOAD_REFRESH(new ConversationPreloadRefreshThreadPool());

    /**
     * This single instance lives as long as the enum class, so shutting it down affects every
     * caller of that constant.
     */
    private final ConversationThreadPool threadPool;

    ConversationThreadPoolManager(ConversationThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Returns the same pool object on every call for a given constant.
     */
    public ConversationThreadPool getConversationTreadPool() {
        return this.threadPool;
    }
}
