/*
 * Holds a match-mode update request whose two fields must be non-blank; each getNormalized
 * accessor returns its field with leading and trailing whitespace trimmed, or null when unset.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * 匹配方式更新请求模型。
 */
@Data
public class ImUserMatchModeUpdateRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    @NotBlank(message = "matchMode can not be blank")
    private String matchMode;

    public String getNormalizedChannelType() {
        return channelType == null ? null : channelType.trim();
    }

    public String getNormalizedMatchMode() {
        return matchMode == null ? null : matchMode.trim();
    }
}
