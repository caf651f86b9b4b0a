package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of the WeCom userid resolver config: the app that resolves user ids and the callback token and key.
 */
@Data
public class ImWecomUseridResolverConfigRequest {

    @NotBlank(message = "corpId can not be blank")
    private String corpId;

    @NotBlank(message = "corpSecret can not be blank")
    private String corpSecret;

    private String token;

    private String encodingAesKey;

    public String getNormalizedCorpId() {
        return corpId == null ? null : corpId.trim();
    }

    public String getNormalizedCorpSecret() {
        return corpSecret == null ? null : corpSecret.trim();
    }

    public String getNormalizedToken() {
        return token == null ? null : token.trim();
    }

    public String getNormalizedEncodingAesKey() {
        return encodingAesKey == null ? null : encodingAesKey.trim();
    }
}
