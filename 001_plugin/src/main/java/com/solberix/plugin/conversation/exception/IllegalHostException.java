/*
 * Unchecked exception for a rejected host value; the caller writes the full message.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 非法host异常
 *
 * 
 */
public class IllegalHostException extends RuntimeException {

    public IllegalHostException(String message) {
        super(message);
    }
}
