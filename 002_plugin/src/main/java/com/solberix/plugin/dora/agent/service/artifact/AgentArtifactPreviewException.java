package com.solberix.plugin.dora.agent.service.artifact;

/**
 * Thrown when an artifact cannot be previewed. Carries an error code for the client and the HTTP
 * status to answer with; the message is the detail.
 */
public class AgentArtifactPreviewException extends RuntimeException {

    private final String code;
    private final int status;

    public AgentArtifactPreviewException(String code, int status, String detail) {
        super(detail);
        this.code = code;
        this.status = status;
    }

    public AgentArtifactPreviewException(String code, int status, String detail, Throwable cause) {
        super(detail, cause);
        this.code = code;
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }
}
