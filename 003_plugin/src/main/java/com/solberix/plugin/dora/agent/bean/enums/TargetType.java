/*
 * Recipient kind for a push. fromString trims and ignores case, and returns null for null, blank
 * or unrecognised text, so callers must check for null.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * 推送目标类型枚举
 */
public enum TargetType {
    PLATFORM_USER,
    IM_USER,
    IM_GROUP,
    WECOM_USER,
    FEISHU_USER,
    DINGTALK_USER,
    TEAMS_USER,
    TELEGRAM_USER,
    IM_CHANNEL;

    public static TargetType fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return TargetType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
