/*
 * Task kinds read by fromString, which trims and upper-cases its input, so "user_subscription"
 * yields USER_SUBSCRIPTION; null, blank or unknown text returns null.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * Agent推送任务类型枚举
 */
public enum TaskType {
    /**
     * Agent 推送任务（直接推送配置内容）
     */
    AGENT_PUSH,
    /**
     * 用户订阅任务（由用户订阅的 Agent 任务）
     */
    USER_SUBSCRIPTION;

    public static TaskType fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return TaskType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
