/*
 * Unchecked error for absent LLM settings, with a default or caller-supplied message.
 */
package com.solberix.plugin.assistant.general.exception;

public class LLMConfNotExitException extends RuntimeException {

    public LLMConfNotExitException() {
        super("LLM conf not exit!");
    }

    public LLMConfNotExitException(String message) {
        super(message);
    }
}
