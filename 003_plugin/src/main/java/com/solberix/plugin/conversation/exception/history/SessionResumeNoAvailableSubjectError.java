/*
 * Unchecked exception for a resumed session that holds no usable subject; the fixed message names
 * no session or subject id.
 */
package com.solberix.plugin.conversation.exception.history;

/**
 * Conversation Plugin - SessionResumeNoAvailableSubjectError.
 * <p>
 * 所回溯的会话中没有可用的Subject
 *
 */
public class SessionResumeNoAvailableSubjectError extends RuntimeException {

    public SessionResumeNoAvailableSubjectError() {
        super("session resume no available subject");
    }
}
