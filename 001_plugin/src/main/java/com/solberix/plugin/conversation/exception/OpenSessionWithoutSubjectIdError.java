/*
 * Unchecked exception with a fixed lowercase message for opening a session that has no subject id.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 没有subjectId开启会话的异常
 *
 */
public class OpenSessionWithoutSubjectIdError extends RuntimeException {
    public OpenSessionWithoutSubjectIdError() {
        super("open session without subject id");
    }
}
