/*
 * Raises code 81217003 with its i18n key and no detail, so the exception message is the key
 * itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * IM 用户未匹配.
 */
public class ImUserNotMatchedException extends ImBusinessException {
    public ImUserNotMatchedException() {
        super(ImGatewayWebError.USER_NOT_MATCHED_CODE, ImGatewayWebError.USER_NOT_MATCHED_KEY);
    }
}
