/*
 * Publication state of an agent, with a lenient parser that maps null or unrecognised text to
 * DRAFT.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * Agent 状态枚举
 */
public enum AgentStatus {
    DRAFT,
    PUBLISHED;

    /**
     * 从字符串转换为枚举值
     *
     * @param status 状态字符串
     * @return 状态枚举值，如果无法识别则返回 DRAFT
     */
    public static AgentStatus fromString(String status) {
        if (status == null) {
            return DRAFT;
        }
        try {
            // Matching ignores case but does not trim, so " published" falls back to DRAFT.
            return AgentStatus.valueOf(status.toUpperCase());
        } catch (IllegalArgumentException e) {
            return DRAFT;
        }
    }
}
