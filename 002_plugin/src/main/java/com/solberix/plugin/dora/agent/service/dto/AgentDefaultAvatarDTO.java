package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class AgentDefaultAvatarDTO {

    private String mode;

    private String avatar;
}
