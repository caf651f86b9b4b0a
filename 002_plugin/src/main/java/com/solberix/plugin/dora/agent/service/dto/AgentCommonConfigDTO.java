/*
 * Bundles the public-share flag, default avatar and tag tree; the primitive flag is false when
 * never set.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agent 通用配置 DTO。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentCommonConfigDTO {

    private boolean publicShareEnabled;

    private AgentDefaultAvatarDTO defaultAvatar;

    private AgentTagTreeDTO tagTree;
}
