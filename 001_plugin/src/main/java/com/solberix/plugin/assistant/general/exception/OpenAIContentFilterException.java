/*
 * Unchecked error for OpenAI output blocked by a content filter.
 */
package com.solberix.plugin.assistant.general.exception;

public class OpenAIContentFilterException extends RuntimeException {
    public OpenAIContentFilterException(String message) {
        super(message);
    }
}
