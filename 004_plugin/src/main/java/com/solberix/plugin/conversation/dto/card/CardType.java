package com.solberix.plugin.conversation.dto.card;

/**
 * Kinds of recommendation card; each constant's trailing comment gives its meaning.
 */
public enum CardType {
    TRENDING, // 趋势分析
    ANALYSIS_PLAN, // 分析思路
    ANOMALY // 异常点分析
}
