/*
 * Unchecked error raised when an OpenAI query cannot be built.
 */
package com.solberix.plugin.assistant.general.exception;

public class OpenAIBuildQueryException extends RuntimeException {
    public OpenAIBuildQueryException(String message) {
        super(message);
    }
}
