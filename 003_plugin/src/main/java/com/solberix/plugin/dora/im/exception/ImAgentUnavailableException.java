/*
 * Raises code 81217005 with its i18n key and no detail, so the exception message is the key
 * itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 无可用 Agent.
 */
public class ImAgentUnavailableException extends ImBusinessException {
    public ImAgentUnavailableException() {
        super(ImGatewayWebError.AGENT_UNAVAILABLE_CODE, ImGatewayWebError.AGENT_UNAVAILABLE_KEY);
    }
}
