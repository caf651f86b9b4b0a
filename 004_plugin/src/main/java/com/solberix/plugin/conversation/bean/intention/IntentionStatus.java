package com.solberix.plugin.conversation.bean.intention;

/**
 * 意图状态
 */

public enum IntentionStatus {

    /**
     * 意图通过
     */
    INTENT_PASS,

    /**
     * 意图拒绝
     */
    INTENT_REJECTION,

    /**
     * 意图归因分析
     */
    INTENTION_ATTRIBUTION_ANALYSIS,

    /**
     * 意图重写
     */

    INTENT_REWRITE,

    /**
     * 意图分析中断
     */
    INTENT_ANALYSIS_BREAK,

    /**
     * 意图分析规划
     */

    INTENT_ANALYSIS_PLAN

}
