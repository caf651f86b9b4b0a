/*
 * Unchecked error carrying a caller-supplied message about invalid OpenAI configuration.
 */
package com.solberix.plugin.assistant.general.exception;

public class OpenAIConfigException extends RuntimeException {
    public OpenAIConfigException(String message) {
        super(message);
    }
}
