/*
 * Unchecked exception for an update whose user id does not match, with caller-written text.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 用户id不匹配的更新异常
 *
 * 
 */
public class DismatchUserIdUpdateError extends RuntimeException {

    public DismatchUserIdUpdateError(String message) {
        super(message);
    }
}
