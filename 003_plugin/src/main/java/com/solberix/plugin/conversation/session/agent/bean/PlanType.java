package com.solberix.plugin.conversation.session.agent.bean;

/**
 * 智能体执行计划的类型，按步骤的数量和次序区分：
 * 只查知识库、只查数据、先知识库后数据、先数据后知识库、联网查询后查知识库和两次数据
 */
public enum PlanType {
    KNOWLEDGE,
    DATA,
    KNOWLEDGE_DATA,
    DATA_KNOWLEDGE,
    ONLINE_KNOWLEDGE_DATA_DATA
}
