/*
 * Request body for IM history carrying a channel type, an external identity and an agent id, all
 * three required to be non-blank by bean validation.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

@Data
public class ImHistoryRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    @NotBlank(message = "externalIdentity can not be blank")
    private String externalIdentity;

    @NotBlank(message = "agentId can not be blank")
    private String agentId;
}
