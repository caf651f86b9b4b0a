package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.enums.AgentDefaultAvatarMode;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Data;

/**
 * The default avatar config of agents: random, or one custom image.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentDefaultAvatarDTO {

    private AgentDefaultAvatarMode mode;
    private String avatar;
}
