/*
 * Unchecked exception for a history round that cannot be found by query id; the id is appended to
 * the message as given, including null.
 */
package com.solberix.plugin.conversation.exception.session;

/**
 * AI Server - AIQueryHistoryRoundNotFoundException
 * <p>
 * 对话历史轮次不存在异常
 *
 */
public class AIQueryHistoryRoundNotFoundException extends RuntimeException {

    public AIQueryHistoryRoundNotFoundException(String queryId) {
        super("ai query history round not found, query id is: " + queryId);
    }
}
