/*
 * Exception for a failed DingTalk connection, built only from its fixed code and key, with no
 * detail message.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

public class ImDingtalkConnectionFailedException extends ImBusinessException {
    public ImDingtalkConnectionFailedException() {
        super(
            ImGatewayWebError.DINGTALK_CONNECTION_FAILED_CODE,
            ImGatewayWebError.DINGTALK_CONNECTION_FAILED_KEY
        );
    }
}
