/*
 * Raises code 81217006 with its i18n key and no detail, so the exception message is the key
 * itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * Bot 绑定不存在.
 */
public class ImBotBindingNotFoundException extends ImBusinessException {
    public ImBotBindingNotFoundException() {
        super(ImGatewayWebError.BOT_BINDING_NOT_FOUND_CODE, ImGatewayWebError.BOT_BINDING_NOT_FOUND_KEY);
    }
}
