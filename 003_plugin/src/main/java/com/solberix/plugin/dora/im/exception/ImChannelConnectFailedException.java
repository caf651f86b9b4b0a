/*
 * Raises code 81217010 with its i18n key; the caller's detail text becomes the exception message,
 * or the key when that text is null.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 渠道连接失败.
 */
public class ImChannelConnectFailedException extends ImBusinessException {
    public ImChannelConnectFailedException(String detailMessage) {
        super(ImGatewayWebError.CHANNEL_CONNECT_FAILED_CODE, ImGatewayWebError.CHANNEL_CONNECT_FAILED_KEY,
                detailMessage);
    }
}
