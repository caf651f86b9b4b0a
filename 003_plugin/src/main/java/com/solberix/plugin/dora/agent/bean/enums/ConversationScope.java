/*
 * Parsed by fromString, which trims and upper-cases its input.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * 会话作用域枚举
 * <p>
 * 定义会话的可见性范围
 */
public enum ConversationScope {
    /**
     * 私有会话（仅会话创建者可见）
     */
    PRIVATE,
    /**
     * 共享会话（场景下所有人可见）
     */
    SHARED;

    /**
     * Returns null rather than a default for blank or unknown text, so a missing scope stays
     * distinct from an explicit PRIVATE.
     */
    public static ConversationScope fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return ConversationScope.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
