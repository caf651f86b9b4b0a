/*
 * Carries the callback token and EncodingAESKey of the WeCom userid resolver server, both declared
 * not blank, with getters that return them trimmed.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of the WeCom userid resolver callback server config.
 */
@Data
public class ImWecomUseridResolverServerConfigRequest {

    @NotBlank(message = "token can not be blank")
    private String token;

    /**
     * Both the token and the key are required here, so neither can be left out when the body is
     * validated.
     */
    @NotBlank(message = "encodingAesKey can not be blank")
    private String encodingAesKey;

    public String getNormalizedToken() {
        return token == null ? null : token.trim();
    }

    public String getNormalizedEncodingAesKey() {
        return encodingAesKey == null ? null : encodingAesKey.trim();
    }
}
