/*
 * Owner kind of a conversation. fromString trims and ignores case, and returns null for null,
 * blank or unrecognised values, so callers must check for null.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum ConversationOwnerType {
    USER,
    IM_GROUP;

    public static ConversationOwnerType fromString(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return ConversationOwnerType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
