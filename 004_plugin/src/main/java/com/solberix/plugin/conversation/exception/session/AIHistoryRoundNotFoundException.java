/*
 * Reports that a session's last history round is missing, embedding the session id.
 */
package com.solberix.plugin.conversation.exception.session;

public class AIHistoryRoundNotFoundException extends RuntimeException {

    public AIHistoryRoundNotFoundException(String sessionId) {
        super(String.format("AI session [%s] last history round not found!", sessionId));
    }

}
