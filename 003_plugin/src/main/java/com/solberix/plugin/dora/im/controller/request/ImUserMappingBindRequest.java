/*
 * Holds a bind request's fields, where channel type, external identity and user name must be
 * non-blank under bean validation; each getNormalized accessor returns its field trimmed of
 * surrounding whitespace, or null when the field is null.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * bind 请求模型。
 */
@Data
public class ImUserMappingBindRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    @NotBlank(message = "externalIdentity can not be blank")
    private String externalIdentity;

    /**
     * Optional: it has no constraint, so its normalized form may be null or empty.
     */
    private String externalDisplayName;

    @NotBlank(message = "doraUserName can not be blank")
    private String doraUserName;

    public String getNormalizedChannelType() {
        return channelType == null ? null : channelType.trim();
    }

    public String getNormalizedExternalIdentity() {
        return externalIdentity == null ? null : externalIdentity.trim();
    }

    public String getNormalizedExternalDisplayName() {
        return externalDisplayName == null ? null : externalDisplayName.trim();
    }

    public String getNormalizedDoraUserName() {
        return doraUserName == null ? null : doraUserName.trim();
    }
}
