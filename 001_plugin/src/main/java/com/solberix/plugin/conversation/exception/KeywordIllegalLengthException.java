/*
 * Unchecked exception for a keyword of invalid length, with the message supplied by the caller.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 关键词长度不合法异常
 *
 * 
 */
public class KeywordIllegalLengthException extends RuntimeException {

    public KeywordIllegalLengthException(String message) {
        super(message);
    }
}
