/*
 * Unchecked exception for a failed voice-to-text conversion, carrying the caller's message.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 语音转换错误的异常
 *
 * 
 */
public class VoiceToTextFailException extends RuntimeException {

    public VoiceToTextFailException(String message) {
        super(message);
    }
}
