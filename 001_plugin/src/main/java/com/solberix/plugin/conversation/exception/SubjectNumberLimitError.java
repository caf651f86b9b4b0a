/*
 * Unchecked exception for exceeding the subject count limit; the caller writes the message.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 数据集数量超过限制
 *
 */
public class SubjectNumberLimitError extends RuntimeException {

    public SubjectNumberLimitError(String message) {
        super(message);
    }
}
