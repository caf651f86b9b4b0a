package com.solberix.plugin.dora.im.controller.support;

import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.solberix.plugin.dora.im.exception.ImBusinessException;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;

import java.util.Locale;

/**
 * 将 IM 业务异常转换为统一接口响应。
 */
public class ImBusinessErrorResponseResolver {

    /**
     * 根据业务异常构造统一错误响应。
     *
     * @param exception 业务异常
     * @param locale 请求语言环境
     * @param action 动作名称
     * @return 错误响应
     */
    public Response resolve(ImBusinessException exception, Locale locale, String action) {
        // Only the action and the error code are logged, not the localized text.
        FineLoggerFactory.getLogger().info("IM business request rejected, action={}, errorCode={}",
                action, exception.getErrorCode());
        // The error code reaches the client unchanged; only the message depends on the locale.
        return Response.error(exception.getErrorCode(), resolveMessage(exception, locale));
    }

    /**
     * 解析业务异常对应的展示文案。
     *
     * @param exception 业务异常
     * @param locale 请求语言环境
     * @return 展示文案
     */
    protected String resolveMessage(ImBusinessException exception, Locale locale) {
        // The exception's arguments fill the placeholders of its i18n key.
        return DoraI18nUtils.getText(locale, exception.getI18nKey(), exception.getMessageArgs());
    }
}
