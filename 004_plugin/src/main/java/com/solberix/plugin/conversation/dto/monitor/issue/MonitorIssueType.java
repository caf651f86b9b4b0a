/*
 * Lists seven monitored measures: user and query counts, response rate, and records with ambiguous
 * or unknown words, abnormal results or user dislikes.
 */
package com.solberix.plugin.conversation.dto.monitor.issue;

public enum MonitorIssueType {
    /**
     * 用户数
     */
    USER_COUNT,
    /**
     * 查询总数
     */
    QUERY_COUNT,
    /**
     * 查询响应率
     */
    RESPONSE_RATE,
    /**
     * 存在歧义字段
     */
    DISAMBIGUATED_WORDS,
    /**
     * 存在未知字段
     */
    UNKNOWN_WORDS,
    /**
     * 结果异常
     */
    ABNORMAL_RESULTS,
    /**
     * 用户点踩
     */
    USER_DISLIKE
}
