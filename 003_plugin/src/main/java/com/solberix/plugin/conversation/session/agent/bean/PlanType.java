/*
 * Names the step orders an agent plan can take. Each order offers a hook that may adjust the
 * intention found for a data step.
 */
package com.solberix.plugin.conversation.session.agent.bean;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;

/**
 * 智能体执行计划的类型，按步骤的数量和次序区分：
 * 只查知识库、只查数据、先知识库后数据、先数据后知识库、联网查询后查知识库和两次数据
 */
public enum PlanType {
    KNOWLEDGE,
    DATA,
    KNOWLEDGE_DATA,
    DATA_KNOWLEDGE,
    ONLINE_KNOWLEDGE_DATA_DATA;

    /**
     * 数据查询步骤识别出意图后，按计划类型修正意图。现有的计划类型都不修正，意图原样使用
     */
    public PlanIntentionUpdater getPlanIntentionUpdater() {
        // No constant overrides this method, so one identity lambda serves all five. It returns
        // the given intention unchanged, so a null intention stays null.
        return (intention, query, context) -> intention;
    }

    /**
     * 按计划修正一个数据查询步骤的意图；intention 可能为空
     */
    @FunctionalInterface
    public interface PlanIntentionUpdater {
        Intention update(Intention intention, String query, AgentTaskContext context);
    }
}
