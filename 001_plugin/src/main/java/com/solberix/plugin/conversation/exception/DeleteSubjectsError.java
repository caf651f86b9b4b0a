/*
 * Unchecked exception for a failed subject deletion, with the message passed through from the
 * caller.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 删除数据集异常
 *
 * 
 */
public class DeleteSubjectsError extends RuntimeException {

    public DeleteSubjectsError(String message) {
        super(message);
    }
}
