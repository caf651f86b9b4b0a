/*
 * Unchecked exception carrying a caller-built message about an unknown query id.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 异步任务中，查询id不存在的error
 *
 */
public class ErrorQueryIdException extends RuntimeException {
    public ErrorQueryIdException(String message) {
        super(message);
    }
}
