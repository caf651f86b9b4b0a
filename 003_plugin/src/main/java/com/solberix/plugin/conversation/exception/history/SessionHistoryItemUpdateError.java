/*
 * Unchecked exception for a failed update of a session history item; its fixed message carries no
 * cause or item identifier.
 */
package com.solberix.plugin.conversation.exception.history;

/**
 * Conversation Plugin - SessionHistoryItemUpdateError
 * <p>
 * 会话历史数据更新失败异常
 *
 */
public class SessionHistoryItemUpdateError extends RuntimeException {

    public SessionHistoryItemUpdateError() {
        super("session history item update error");
    }
}
