/*
 * Carries the corp id and secret used to test the WeCom userid resolver app, both declared not
 * blank, with getters that return them trimmed or null.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of testing the WeCom userid resolver app credentials.
 */
@Data
public class ImWecomUseridResolverConnectionTestRequest {

    @NotBlank(message = "corpId can not be blank")
    private String corpId;

    @NotBlank(message = "corpSecret can not be blank")
    private String corpSecret;

    public String getNormalizedCorpId() {
        return corpId == null ? null : corpId.trim();
    }

    public String getNormalizedCorpSecret() {
        return corpSecret == null ? null : corpSecret.trim();
    }
}
