/*
 * Carries the Feishu app id and secret, both declared not blank, with getters that return them
 * trimmed while the stored fields stay as sent.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of the Feishu enterprise app integration config.
 */
@Data
public class ImFeishuAppIntegrationConfigRequest {

    @NotBlank(message = "appId can not be blank")
    private String appId;

    @NotBlank(message = "appSecret can not be blank")
    private String appSecret;

    public String getNormalizedAppId() {
        return appId == null ? null : appId.trim();
    }

    public String getNormalizedAppSecret() {
        return appSecret == null ? null : appSecret.trim();
    }
}
