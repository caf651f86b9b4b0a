/*
 * Unchecked error signalling that an LLM model name is already in use.
 */
package com.solberix.plugin.assistant.general.exception;

public class LLMConfAlreadyExistException extends RuntimeException {

    public LLMConfAlreadyExistException() {
        super("llm model name already exist!");
    }
}
