/*
 * Unchecked exception carrying only a caller-supplied message, so callers need not declare it.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 问答创建字段异常
 *
 * 
 */
public class AIItemListError extends RuntimeException {
    public AIItemListError(String message) {
        super(message);
    }
}
