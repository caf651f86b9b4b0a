/*
 * Schedule frequency for pushes or subscriptions. fromString trims and upper-cases its input and
 * returns null for null, blank or unknown text.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * 推送或订阅的调度频率枚举
 */
public enum PushFrequency {
    /**
     * 每天
     */
    DAILY,
    /**
     * 每周
     */
    WEEKLY,
    /**
     * 每月
     */
    MONTHLY,
    /**
     * 按间隔
     */
    INTERVAL,
    ONCE;

    public static PushFrequency fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // For example " weekly " becomes "WEEKLY" and resolves to WEEKLY.
            return PushFrequency.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
