/*
 * Flattens an AgentBean into a row view for agent listings. fromBean copies identity, type,
 * status, publish state and timestamps. It does not set the tags field, so tags stays null until
 * it is assigned elsewhere.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentStatus;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import lombok.Data;

import java.util.List;

/**
 * 智能体列表项视图：基本信息、发布状态与发布渠道。
 */
@Data
public class AgentDTO {

    private String id;

    private String name;

    private String description;

    private String avatar;

    private AgentType agentType;

    private AgentStatus agentStatus;

    private boolean published;

    /**
     * Copied from the bean as a raw Long, so it is null when the bean has no publish time.
     */
    private Long publishedAt;

    /** 是否发布到 Dora 工作台 */
    private boolean hasDoraWorkspace;

    /** 是否发布为独立链接 */
    private boolean hasStandaloneUrl;

    private List<String> skillIds;

    private List<SkillBean> skillConfigs;

    private List<AgentTagDTO> tags;

    private String createdBy;

    private Long createdAt;

    private Long updatedAt;

    /**
     * A null bean gives a null DTO.
     */
    public static AgentDTO fromBean(AgentBean bean) {
        if (bean == null) {
            return null;
        }
        AgentDTO dto = new AgentDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        dto.setDescription(bean.getDescription());
        dto.setAvatar(bean.getAvatar());
        // Takes the type from resolveAgentType() rather than from the raw field, so the view shows
        // whatever that method settles on.
        dto.setAgentType(bean.resolveAgentType());
        dto.setAgentStatus(bean.getAgentStatus());
        dto.setPublished(bean.isPublished());
        dto.setPublishedAt(bean.getPublishedAt());
        // The bean's publishToWorkspace and publishToStandaloneUrl flags are renamed here to
        // hasDoraWorkspace and hasStandaloneUrl.
        dto.setHasDoraWorkspace(bean.isPublishToWorkspace());
        dto.setHasStandaloneUrl(bean.isPublishToStandaloneUrl());
        dto.setSkillIds(bean.getSkillIds());
        dto.setSkillConfigs(bean.getSkillConfigs());
        dto.setCreatedBy(bean.getCreatedBy());
        dto.setCreatedAt(bean.getCreatedAt());
        dto.setUpdatedAt(bean.getUpdatedAt());
        return dto;
    }
}
