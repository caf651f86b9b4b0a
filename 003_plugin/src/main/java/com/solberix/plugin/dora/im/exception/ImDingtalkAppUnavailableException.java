/*
 * Raises code 81217013 with its i18n key and no detail or arguments, so the exception message is
 * the key itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 钉钉 App 不可用.
 */
public class ImDingtalkAppUnavailableException extends ImBusinessException {
    public ImDingtalkAppUnavailableException() {
        super(ImGatewayWebError.DINGTALK_APP_UNAVAILABLE_CODE, ImGatewayWebError.DINGTALK_APP_UNAVAILABLE_KEY);
    }
}
