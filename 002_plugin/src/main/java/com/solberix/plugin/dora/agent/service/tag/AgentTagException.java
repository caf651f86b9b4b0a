package com.solberix.plugin.dora.agent.service.tag;

/**
 * Thrown when an agent tag request is refused; the error code is one of AgentTagErrorCode.
 */
public class AgentTagException extends RuntimeException {

    private final String errorCode;

    public AgentTagException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
