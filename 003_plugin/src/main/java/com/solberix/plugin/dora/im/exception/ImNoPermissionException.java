/*
 * Raises code 81217007 with its i18n key and no detail, so the message is the key itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * 无权限操作.
 */
public class ImNoPermissionException extends ImBusinessException {
    public ImNoPermissionException() {
        super(ImGatewayWebError.NO_PERMISSION_CODE, ImGatewayWebError.NO_PERMISSION_KEY);
    }
}
