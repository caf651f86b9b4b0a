/*
 * fromString trims and ignores case; null, blank or unrecognised text gives null rather than
 * INACTIVE, so callers must check for null.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * 任务状态枚举
 */
public enum TaskStatus {
    /**
     * 激活
     */
    ACTIVE,
    /**
     * 未激活
     */
    INACTIVE,
    /**
     * 已完成
     */
    COMPLETED;

    public static TaskStatus fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return TaskStatus.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
