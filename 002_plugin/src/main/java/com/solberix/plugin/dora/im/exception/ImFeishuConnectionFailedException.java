/*
 * Exception for a failed Feishu connection, built only from its fixed code and key, with no detail
 * message.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

public class ImFeishuConnectionFailedException extends ImBusinessException {
    public ImFeishuConnectionFailedException() {
        super(
            ImGatewayWebError.FEISHU_CONNECTION_FAILED_CODE,
            ImGatewayWebError.FEISHU_CONNECTION_FAILED_KEY
        );
    }
}
