/*
 * Unchecked SecurityException thrown when a valid OpenClaw key lacks the required permission code.
 */
package com.solberix.plugin.dora.agent.service.integration.exception;

/**
 * OpenClaw 权限不足。
 *
 */
public class OpenClawForbiddenException extends SecurityException {
    public OpenClawForbiddenException(String message) {
        super(message);
    }
}
