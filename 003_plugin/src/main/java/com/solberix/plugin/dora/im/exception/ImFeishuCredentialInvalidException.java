/*
 * Raises code 81217012 with its i18n key and no detail or arguments, so the exception message is
 * the key itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 飞书凭证无效.
 */
public class ImFeishuCredentialInvalidException extends ImBusinessException {
    public ImFeishuCredentialInvalidException() {
        super(ImGatewayWebError.FEISHU_CREDENTIAL_INVALID_CODE, ImGatewayWebError.FEISHU_CREDENTIAL_INVALID_KEY);
    }
}
