/*
 * Turns exceptions into the error code and message sent to the web client, and walks an exception
 * chain down to its deepest cause.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.dto.common.ConversationWebErrorInfoDTO;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandlerMapper;
import com.fr.decision.webservice.Response;

import com.solberix.plugin.conversation.exception.handler.ExceptionSupplier;

/**
 * 对话错误工具类
 */
public class ConversationErrorUtil {

    /**
     * 根据异常信息获取对应的错误信息（含错误码和错误信息）
     *
     * @param e 异常
     * @return 错误响应信息
     */
    public static ConversationWebErrorInfoDTO getWebErrorInfoFromException(Exception e) {
        ExceptionSupplier<?> supplier = AIExceptionHandlerMapper.getControllerMapper().getSupplier(e);
        // The supplier found for this exception is cast to Response, so a supplier that yields any
        // other type fails here with ClassCastException.
        Response errorResponse = (Response) supplier.get();
        String errorCode = errorResponse.getErrorCode();
        String errorMsg = errorResponse.getErrorMsg();
        return new ConversationWebErrorInfoDTO(errorCode, errorMsg);
    }

    public static Throwable getRootCause(Throwable throwable) {
        if (throwable == null) return null;
        Throwable rootCause = throwable;
        // 遍历异常链
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }
}
