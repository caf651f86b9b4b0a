/*
 * Unchecked error raised when an OpenAI tool call fails to execute.
 */
package com.solberix.plugin.assistant.general.exception;

public class OpenAIToolExecutionException extends RuntimeException {
    public OpenAIToolExecutionException(String message) {
        super(message);
    }
}
