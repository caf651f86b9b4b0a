package com.solberix.plugin.dora.agent.service.skill.custom.exception;

/**
 * A business error reported by the AI server for a custom skill operation (for example a failed
 * security scan). Controllers return its code and message to the client as a normal response
 * body instead of a generic error.
 */
public class CustomSkillAiException extends RuntimeException {

    private final String errorCode;
    private final String errorMsg;

    public CustomSkillAiException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
