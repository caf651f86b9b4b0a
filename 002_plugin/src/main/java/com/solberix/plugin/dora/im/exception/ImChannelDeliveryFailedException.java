/*
 * Exception for a failed channel delivery, carrying its fixed code and key plus a detail message
 * supplied by the thrower.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

public class ImChannelDeliveryFailedException extends ImBusinessException {
    public ImChannelDeliveryFailedException(String detailMessage) {
        super(
            ImGatewayWebError.CHANNEL_DELIVERY_FAILED_CODE,
            ImGatewayWebError.CHANNEL_DELIVERY_FAILED_KEY,
            detailMessage
        );
    }
}
