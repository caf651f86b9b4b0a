package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of clearing all user mappings of one channel.
 */
@Data
public class ImUserMappingClearRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    public String getNormalizedChannelType() {
        return channelType == null ? null : channelType.trim();
    }
}
