/*
 * Raises code 81217004 with its i18n key and no detail or arguments, so the exception message is
 * the key itself.
 */
package com.solberix.plugin.dora.im.exception;

import com.solberix.plugin.dora.im.error.ImGatewayWebError;

/**
 * IM 用户映射未找到.
 */
public class ImUserMappingNotFoundException extends ImBusinessException {
    public ImUserMappingNotFoundException() {
        super(ImGatewayWebError.USER_MAPPING_NOT_FOUND_CODE, ImGatewayWebError.USER_MAPPING_NOT_FOUND_KEY);
    }
}
