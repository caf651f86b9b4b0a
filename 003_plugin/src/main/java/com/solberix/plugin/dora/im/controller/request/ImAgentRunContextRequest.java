/*
 * Request body naming an IM channel type, bot id and external identity; bean validation rejects
 * each one when blank, and Lombok generates the accessors.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

@Data
public class ImAgentRunContextRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    @NotBlank(message = "botId can not be blank")
    private String botId;

    @NotBlank(message = "externalIdentity can not be blank")
    private String externalIdentity;
}
