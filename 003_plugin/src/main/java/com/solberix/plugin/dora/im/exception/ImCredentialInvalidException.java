/*
 * Raises code 81217008 with its key, using the given detail text as the message and the key when
 * that text is null.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 凭证无效.
 */
public class ImCredentialInvalidException extends ImBusinessException {
    public ImCredentialInvalidException(String detailMessage) {
        super(ImGatewayWebError.CREDENTIAL_INVALID_CODE, ImGatewayWebError.CREDENTIAL_INVALID_KEY, detailMessage);
    }
}
