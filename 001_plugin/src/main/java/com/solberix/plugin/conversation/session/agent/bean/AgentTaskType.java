/*
 * Agent task kinds; AgentTaskFactory builds query tasks for every kind except ReportGenerate,
 * which it rejects.
 */
package com.solberix.plugin.conversation.session.agent.bean;

/**
 * 智能体任务的类型
 */
public enum AgentTaskType {
    DataQuery,
    ContractDataQuery,
    ContractOpportunityDataQueryTask,
    KnowledgeQuery,
    OnlineQuery,
    ReportGenerate
}
