/*
 * Unchecked error for an OpenAI request that hit its token limit.
 */
package com.solberix.plugin.assistant.general.exception;

public class OpenAITokenReachedException extends RuntimeException {
    public OpenAITokenReachedException(String message) {
        super(message);
    }
}
