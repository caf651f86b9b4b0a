package com.solberix.plugin.dora.extension.im;

import com.fr.stable.fun.mark.Mutable;

/**
 * IM 平台基础 URL 扩展点。
 * <p>
 * 允许通过 Provider 机制替换飞书、钉钉、企业微信等开放平台地址。
 * </p>
 */
public interface ImPlatformBaseUrlProvider extends Mutable {
    String XML_TAG = "ImPlatformBaseUrlProvider";
    int CURRENT_LEVEL = 1;

    /**
     * 飞书 OpenAPI 基础地址。
     */
    String getFeishuBaseUrl();

    /**
     * 钉钉新 OpenAPI 基础地址，如 api.dingtalk.com。
     */
    String getDingtalkOpenApiBaseUrl();

    /**
     * 钉钉旧 OAPI 基础地址，如 oapi.dingtalk.com。
     */
    String getDingtalkOapiBaseUrl();

    /**
     * 企业微信 WebSocket 基础地址。
     */
    String getWecomWebSocketBaseUrl();

    /**
     * 企业微信 OpenAPI 基础地址。
     */
    String getWecomOpenApiBaseUrl();

    /**
     * The abstract base returns 0 unless a subclass overrides it.
     */
    int getPriority();
}
