/*
 * Raises code 81217014 with its i18n key and no detail or arguments, so the exception message is
 * the key itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 钉钉凭证无效.
 */
public class ImDingtalkCredentialInvalidException extends ImBusinessException {
    public ImDingtalkCredentialInvalidException() {
        super(ImGatewayWebError.DINGTALK_CREDENTIAL_INVALID_CODE, ImGatewayWebError.DINGTALK_CREDENTIAL_INVALID_KEY);
    }
}
