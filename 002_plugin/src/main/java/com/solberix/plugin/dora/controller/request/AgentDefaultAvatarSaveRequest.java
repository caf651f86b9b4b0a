package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.bean.enums.AgentDefaultAvatarMode;
import lombok.Data;

/**
 * The default avatar part of the agent common config save: random, or one custom image.
 */
@Data
public class AgentDefaultAvatarSaveRequest {

	private AgentDefaultAvatarMode mode;

	private String avatar;
}
