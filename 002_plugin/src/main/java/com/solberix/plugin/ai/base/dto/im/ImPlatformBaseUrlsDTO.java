/*
 * Immutable holder, built through the Lombok builder, for the base URLs of the instant-messaging
 * platforms that robots call.
 */
package com.solberix.plugin.ai.base.dto.im;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class ImPlatformBaseUrlsDTO {

    private final String feishuBaseUrl;

    private final String dingtalkOpenApiBaseUrl;

    private final String dingtalkOapiBaseUrl;

    private final String wecomWebSocketBaseUrl;

    private final String wecomOpenApiBaseUrl;

}
