/*
 * Unchecked exception for an out-of-range port; the caller writes the full message.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 端口越限异常
 *
 * 
 */
public class IllegalPortException extends RuntimeException {

    public IllegalPortException(String message) {
        super(message);
    }
}
