/*
 * Kind of agent, parsed leniently: text is trimmed and upper-cased, and null, blank or
 * unrecognised input yields WRAPPED.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * Agent类型枚举
 */
public enum AgentType {
    /**
     * 包装型
     */
    WRAPPED,
    /**
     * 集成型
     */
    INTEGRATION,
    /**
     * Dora Agent
     */
    DORA;

    /**
     * 从字符串转换为枚举值
     *
     * @param value 类型字符串
     * @return 枚举值，如果无法识别则返回WRAPPED
     */
    public static AgentType fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return WRAPPED;
        }
        try {
            // For example " dora " becomes "DORA" and resolves to DORA.
            return AgentType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return WRAPPED;
        }
    }
}
