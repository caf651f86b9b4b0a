/*
 * Raises code 81217002 with its i18n key and no detail, so the message is the key itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 机器人未绑定.
 */
public class ImBotNotBoundException extends ImBusinessException {
    public ImBotNotBoundException() {
        super(ImGatewayWebError.BOT_NOT_BOUND_CODE, ImGatewayWebError.BOT_NOT_BOUND_KEY);
    }
}
