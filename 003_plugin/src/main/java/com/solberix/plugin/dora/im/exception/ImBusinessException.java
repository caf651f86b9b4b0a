/*
 * Base runtime exception for the IM gateway that carries an error code, an i18n key and message
 * arguments. Subclasses fix the code and key and may add a detail message.
 */
package com.solberix.plugin.dora.im.exception;

/**
 * IM Gateway 业务异常基类
 *
 * <p>携带错误码 {@link #errorCode}、i18n key {@link #i18nKey} 及可选的消息参数。
 * 未给出 detailMessage 时，异常消息为 i18nKey。
 *
 * @see com.solberix.plugin.dora.im.error.ImGatewayWebError
 */
public class ImBusinessException extends RuntimeException {

    private final String errorCode;

    private final String i18nKey;

    private final Object[] messageArgs;

    /**
     * Passing a String as the third argument resolves to the detail constructor below, because its
     * signature is more specific, so that String is not treated as a message argument.
     */
    public ImBusinessException(String errorCode, String i18nKey, Object... messageArgs) {
        this(errorCode, i18nKey, null, messageArgs);
    }

    public ImBusinessException(String errorCode, String i18nKey, String detailMessage, Object... messageArgs) {
        // new ImValidationException() ends here with detailMessage null, so its message is
        // "Fine-Plugin-ChatBI_Dora_IM_Invalid_Param".
        super(detailMessage == null ? i18nKey : detailMessage);
        this.errorCode = errorCode;
        this.i18nKey = i18nKey;
        // Copies the array so later changes by the caller do not reach the exception; a null array
        // becomes an empty one.
        this.messageArgs = messageArgs == null ? new Object[0] : messageArgs.clone();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    /**
     * Returns a copy so callers cannot change the stored arguments.
     */
    public Object[] getMessageArgs() {
        return messageArgs.clone();
    }
}
