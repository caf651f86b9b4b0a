/*
 * Enumerates the business modes a session can run in and parses a mode name, defaulting to
 * CONVERSATION.
 */
package com.solberix.plugin.ai.base.session;

import org.jetbrains.annotations.Nullable;

/**
 * 会话类型枚举，定义本次会话的业务形态
 */
public enum SessionType {

    /**
     * 对话问答模式
     */
    CONVERSATION,

    /**
     * API模式
     */
    API,

    /**
     * 仪表板模式
     */
    DASHBOARD;

    /**
     * Matching ignores case, so "api" gives API; null or an unknown name such as "chat" falls back
     * to CONVERSATION.
     */
    public static SessionType fromString(@Nullable String type) {
        if (type == null) {
            return CONVERSATION;
        }
        for (SessionType sessionType : values()) {
            if (sessionType.name().equalsIgnoreCase(type)) {
                return sessionType;
            }
        }
        return CONVERSATION;
    }
}
