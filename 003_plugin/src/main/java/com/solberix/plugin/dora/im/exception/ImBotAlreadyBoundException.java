/*
 * Raises code 81217009 with its i18n key and no detail, so the exception message is the key
 * itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 机器人已绑定.
 */
public class ImBotAlreadyBoundException extends ImBusinessException {
    public ImBotAlreadyBoundException() {
        super(ImGatewayWebError.BOT_ALREADY_BOUND_CODE, ImGatewayWebError.BOT_ALREADY_BOUND_KEY);
    }
}
