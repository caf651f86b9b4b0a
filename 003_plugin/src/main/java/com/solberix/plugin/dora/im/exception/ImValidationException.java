/*
 * Raises code 81217001 with its i18n key; the no-argument form uses the key as the message.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 参数校验失败.
 */
public class ImValidationException extends ImBusinessException {
    public ImValidationException() {
        super(ImGatewayWebError.INVALID_PARAM_CODE, ImGatewayWebError.INVALID_PARAM_KEY);
    }

    /**
     * The caller's detail text becomes the message; a null text falls back to the key.
     */
    public ImValidationException(String detailMessage) {
        super(ImGatewayWebError.INVALID_PARAM_CODE, ImGatewayWebError.INVALID_PARAM_KEY, detailMessage);
    }
}
