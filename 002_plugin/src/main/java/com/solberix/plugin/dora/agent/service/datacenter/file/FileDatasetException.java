package com.solberix.plugin.dora.agent.service.datacenter.file;

/**
 * Thrown when a file dataset operation fails. The code is an i18n error key the client shows.
 */
public class FileDatasetException extends RuntimeException {

    private final String code;

    public FileDatasetException(String code, String message) {
        super(message);
        this.code = code;
    }

    public FileDatasetException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
