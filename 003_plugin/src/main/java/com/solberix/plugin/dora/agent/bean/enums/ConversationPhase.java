/*
 * Conversation processing phases. fromString ignores case but does not trim, and maps null or
 * unknown text, including padded names, to IDLE.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum ConversationPhase {
    IDLE,
    PROCESSING,
    WAITING_CLARIFICATION,
    WAITING_CONFIRMATION,
    EXECUTING,

    STREAMING_RESPONSE;

    public static ConversationPhase fromString(String phase) {
        if (phase == null) return IDLE;
        try {
            return ConversationPhase.valueOf(phase.toUpperCase());
        } catch (IllegalArgumentException e) {
            return IDLE;
        }
    }
}
