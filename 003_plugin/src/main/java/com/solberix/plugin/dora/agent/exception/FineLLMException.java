/*
 * Unchecked wrapper that carries a failed LLM call as its cause.
 */
package com.solberix.plugin.dora.agent.exception;

/**
 * LLM 调用异常.
 */
public class FineLLMException extends RuntimeException {

    public FineLLMException(Throwable cause) {
        super(cause);
    }
}
