/*
 * Unchecked exception for a missing session history subject; the given subject id is concatenated
 * into the message, including a null id.
 */
package com.solberix.plugin.conversation.exception.session;

/**
 * AI Server - SessionHistorySubjectNotFoundException.
 */
public class SessionHistorySubjectNotFoundException extends RuntimeException {
    public SessionHistorySubjectNotFoundException(String subjectId) {
        super("session history subject not found, subject id is: " + subjectId);
    }
}
