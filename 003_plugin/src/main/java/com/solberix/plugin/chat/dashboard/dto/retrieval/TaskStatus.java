/*
 * Retrieval task states, from START and PROCESSING to a SUCCESS or FAIL result.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

/**
 * 检索任务状态
 *
 */
public enum TaskStatus {
    START,
    PROCESSING,
    SUCCESS,
    FAIL
}
