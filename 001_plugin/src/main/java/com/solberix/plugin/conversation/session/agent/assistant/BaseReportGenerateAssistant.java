/*
 * Declares four report generators that share one signature and lets callers pick one by PlanType
 * as a ReportGenerator.
 */
package com.solberix.plugin.conversation.session.agent.assistant;

import com.solberix.plugin.conversation.session.agent.bean.PlanType;

public interface BaseReportGenerateAssistant<T> {
    T knowledgeDataReportGenerator(String userQuestion, String dataQueryResult, String knowledgeQueryResult, String thinkOption);

    T dataKnowledgeReportGenerator(String userQuestion, String dataQueryResult, String knowledgeQueryResult, String thinkOption);

    T dataReportGenerator(String userQuestion, String dataQueryResult, String knowledgeQueryResult, String thinkOption);

    T knowledgeReportGenerator(String userQuestion, String dataQueryResult, String knowledgeQueryResult, String thinkOption);

    /**
     * Returns a method reference bound to the given assistant, so DATA yields
     * assistant::dataReportGenerator.
     */
    static <T> ReportGenerator<T> getReportGenerator(BaseReportGenerateAssistant<T> assistant, PlanType type) {
        // A null type fails here with IllegalArgumentException rather than with a
        // NullPointerException from the switch.
        if (type == null) {
            throw new IllegalArgumentException("GenerateReportType cannot be null");
        }
        return switch (type) {
            case KNOWLEDGE_DATA -> assistant::knowledgeDataReportGenerator;
            case DATA_KNOWLEDGE -> assistant::dataKnowledgeReportGenerator;
            case DATA -> assistant::dataReportGenerator;
            case KNOWLEDGE -> assistant::knowledgeReportGenerator;
            // Reached by any PlanType constant other than the four mapped above.
            default -> throw new IllegalArgumentException("Unsupported report type: " + type);
        };
    }

    /**
     * Matches the four generator methods' parameter list, so any of them fits as a method
     * reference.
     */
    @FunctionalInterface
    interface ReportGenerator<T> {
        T generate(String userQuestion, String dataQueryResult, String knowledgeQueryResult, String thinkOption);
    }
}
