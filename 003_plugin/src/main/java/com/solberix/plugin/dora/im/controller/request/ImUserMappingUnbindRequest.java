/*
 * Holds an unbind request's fields; each getNormalized accessor returns its field trimmed of
 * surrounding whitespace, or null when unset.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * unbind 请求模型。
 */
@Data
public class ImUserMappingUnbindRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    /**
     * Unlike channelType, this field and doraUserName carry no constraint, so either may be null
     * or blank.
     */
    private String externalIdentity;

    private String doraUserName;

    public String getNormalizedChannelType() {
        return channelType == null ? null : channelType.trim();
    }

    public String getNormalizedExternalIdentity() {
        return externalIdentity == null ? null : externalIdentity.trim();
    }

    public String getNormalizedDoraUserName() {
        return doraUserName == null ? null : doraUserName.trim();
    }
}
