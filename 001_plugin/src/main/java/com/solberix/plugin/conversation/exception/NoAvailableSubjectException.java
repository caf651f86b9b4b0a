/*
 * Unchecked exception with a fixed English message saying no subject is available.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 没有可用数据集异常
 *
 */
public class NoAvailableSubjectException extends RuntimeException {

    public NoAvailableSubjectException() {
        super("There is no available subject.");
    }
}
