/*
 * Raises code 81217011 with its i18n key and no detail or arguments, so the exception message is
 * the key itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 飞书 App 不可用.
 */
public class ImFeishuAppUnavailableException extends ImBusinessException {
    public ImFeishuAppUnavailableException() {
        super(ImGatewayWebError.FEISHU_APP_UNAVAILABLE_CODE, ImGatewayWebError.FEISHU_APP_UNAVAILABLE_KEY);
    }
}
