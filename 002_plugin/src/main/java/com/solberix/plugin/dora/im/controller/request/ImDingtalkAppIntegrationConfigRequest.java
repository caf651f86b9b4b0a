/*
 * Carries the DingTalk corp id, client id and client secret, each declared not blank, with getters
 * that return them trimmed while the stored fields stay as sent.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of the DingTalk enterprise app integration config.
 */
@Data
public class ImDingtalkAppIntegrationConfigRequest {

    @NotBlank(message = "corpId can not be blank")
    private String corpId;

    @NotBlank(message = "clientId can not be blank")
    private String clientId;

    @NotBlank(message = "clientSecret can not be blank")
    private String clientSecret;

    /**
     * Trimming does not turn a whitespace-only value into null; the not-blank constraint rejects
     * that case only when the body is validated.
     */
    public String getNormalizedCorpId() {
        return corpId == null ? null : corpId.trim();
    }

    public String getNormalizedClientId() {
        return clientId == null ? null : clientId.trim();
    }

    public String getNormalizedClientSecret() {
        return clientSecret == null ? null : clientSecret.trim();
    }
}
