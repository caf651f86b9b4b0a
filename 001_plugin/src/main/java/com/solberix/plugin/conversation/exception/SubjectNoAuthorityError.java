/*
 * Unchecked exception for asking about an unauthorized subject, with a caller-supplied message.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 询问无权限数据集时的异常
 *
 */
public class SubjectNoAuthorityError extends RuntimeException {

    public SubjectNoAuthorityError(String message) {
        super(message);
    }
}
