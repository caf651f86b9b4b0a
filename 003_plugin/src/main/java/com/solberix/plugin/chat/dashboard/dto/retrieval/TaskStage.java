/*
 * Retrieval task stages, declared from SEARCH through MATCH and SCORE to RENDER.
 */
package com.solberix.plugin.chat.dashboard.dto.retrieval;

/**
 * 检索任务处理阶段
 *
 */
public enum TaskStage {
    SEARCH,
    MATCH,
    SCORE,
    RENDER
}
