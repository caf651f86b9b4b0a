/*
 * Request body carrying agent-wide settings: a public-sharing flag, a default avatar and a tag
 * tree.
 */
package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.service.dto.AgentTagTreeDTO;
import lombok.Data;

@Data
public class AgentCommonConfigSaveRequest {

	private boolean publicShareEnabled;

	private AgentDefaultAvatarSaveRequest defaultAvatar;

	private AgentTagTreeDTO tagTree;
}
