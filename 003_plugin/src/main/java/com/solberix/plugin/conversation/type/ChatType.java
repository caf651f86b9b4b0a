/*
 * Names the two chat targets, with a lenient parser that never fails and falls back to SUBJECT.
 */
package com.solberix.plugin.conversation.type;

import org.jetbrains.annotations.Nullable;

public enum ChatType {
    SUBJECT,
    DASHBOARD;

    /**
     * 从字符串转换 ChatType
     */
    public static ChatType fromString(@Nullable String value) {
        // Matching is exact and case-sensitive, so null, "subject" or "chart" all end at SUBJECT.
        for (ChatType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        // 默认回退到 SUBJECT
        return SUBJECT;
    }
}
