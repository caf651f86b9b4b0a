package com.solberix.plugin.conversation.bean.monitor.record;

/**
 * Description: the type of dislike.
 * There are some dislike type as follows:
 * 1. PARSE_ERROR: the parse result is not exactly as I want.
 * 2. MISSING_CONTENT: missing some content to describe my real meaning.
 * 3. UNEXPECTED_DATA: the result is not consistent to my expectation.
 * 4. UNEXPECTED_CHART: the chart is not what I want.
 * 5. UGLY_CHART: the chart result is ugly.
 * 6. OTHER: other reasons.
 */
public enum DislikeType {
    /**
     * the parse result is not exactly as i want.
     */
    PARSE_ERROR,

    /**
     * missing some content to describe my real meaning.
     */
    MISSING_CONTENT,

    /**
     * the result is not consistent to my expectation.
     */
    UNEXPECTED_DATA,

    /**
     * the chart is not what I want.
     */
    UNEXPECTED_CHART,

    /**
     * the chart result is ugly.
     */
    UGLY_CHART,

    /**
     * other reasons.
     */
    OTHER
}
