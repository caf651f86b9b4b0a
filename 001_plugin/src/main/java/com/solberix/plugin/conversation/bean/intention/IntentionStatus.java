/*
 * Lists the possible outcomes of general intent recognition, and converts the lowercase status
 * strings used for them into these constants.
 */
package com.solberix.plugin.conversation.bean.intention;

/**
 * 通用意图识别的返回结果
 */
public enum IntentionStatus {
    /**
     * 识别通过
     */
    INTENT_PASS,

    /**
     * 无法识别，拒绝识别
     */
    INTENT_REJECTION,

    /**
     * 归因分析
     */
    INTENTION_ATTRIBUTION_ANALYSIS,

    /**
     * 歧义/纠错
     */
    INTENT_REWRITE,

    /**
     * 复杂分析/分析拆解
     */
    INTENT_ANALYSIS_BREAK,

    /**
     * 分析规划
     */
    INTENT_ANALYSIS_PLAN,

    /**
     * 复合意图
     */
    INTENT_SUB_QUERY,

    /** * 正规模型 */
    DSL_TO_INTENT,

    /**
     * 复合意图，但是暂时不支持
     */
    INTENT_UN_SUPPORTED_SUB_QUERY;

    /**
     * Maps an exact, case-sensitive status string to its constant; for example "intent_subQuery"
     * gives INTENT_SUB_QUERY, while "INTENT_SUB_QUERY" falls to the default case and throws. A
     * null status throws NullPointerException from the String switch.
     * INTENT_UN_SUPPORTED_SUB_QUERY has no string here, so this method never returns it.
     */
    public static IntentionStatus fromStatusString(String status) {
        switch (status) {
            case "intent_rejection":
                return INTENT_REJECTION;
            case "intent_pass":
                return INTENT_PASS;
            case "intent_attributionAnalysis":
                return INTENTION_ATTRIBUTION_ANALYSIS;
            case "intent_rewrite":
                return INTENT_REWRITE;
            case "intent_analysis_break":
                return INTENT_ANALYSIS_BREAK;
            case "intent_analysis_plan":
                return INTENT_ANALYSIS_PLAN;
            case "intent_subQuery":
                return INTENT_SUB_QUERY;
            case "dsl_to_intent":
                return DSL_TO_INTENT;
            default:
                throw new IllegalArgumentException("unknown intention status: " + status);
        }
    }
}
