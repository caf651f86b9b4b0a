/*
 * Unchecked SecurityException thrown when an OpenClaw key is missing, unknown, inactive or
 * expired.
 */
package com.solberix.plugin.dora.agent.service.integration.exception;

/**
 * OpenClaw 鉴权失败。
 *
 */
public class OpenClawUnauthorizedException extends SecurityException {
    public OpenClawUnauthorizedException(String message) {
        super(message);
    }
}
