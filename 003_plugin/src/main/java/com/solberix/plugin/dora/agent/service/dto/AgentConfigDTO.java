/*
 * Carries an agent's full edit configuration between the bean layer and the API. fromBean copies
 * the editable fields from an AgentBean and converts each skill config through SkillDTO.fromBean.
 * toBean builds a new AgentBean from the same fields and converts the skills back through
 * SkillDTO.toBean. Neither method fills the display-only fields, so they stay null after fromBean
 * and toBean drops them.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.service.dto.datacenter.DataCenterNodeDTO;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushTaskDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import lombok.Data;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 智能体的完整编辑配置。除 AgentBean 的配置外，还带有只用于展示的详情字段
 * （大模型名称、知识库与数据源详情、创建人、可见范围、定时推送任务）。
 */
@Data
public class AgentConfigDTO {

    private String id;

    private String name;

    private String description;

    private String avatar;

    private String welcomeMessage;

    private AgentSessionExperienceConfig sessionExperienceConfig;

    private List<String> skillIds;

    /**
     * Full skill configurations, kept apart from skillIds; the two lists are copied independently
     * and neither is checked against the other.
     */
    private List<SkillDTO> skillConfigs;

    private List<String> datasourceIds;

    private List<String> knowledgeSpaceIds;

    private String llmConfigId;

    private String systemPrompt;

    private AgentType agentType;

    private boolean publishToWorkspace;

    private boolean publishToStandaloneUrl;

    private String vendor;

    private String apiUrl;

    private String apiToken;

    private String botId;

    /**
     * Display-only from here on: fromBean leaves these null and toBean ignores them.
     */
    private String llmConfigName;

    private List<KnowledgeBaseDTO> knowledgeSpaceDetails;

    private List<DataCenterNodeDTO> datasourceDetails;

    private List<ScheduledPushTaskDTO> scheduledPushTasks;

    private DoraUserDTO creator;

    private String reachabilityBaseMode;

    private List<DoraAgentReachabilityEntryDTO> reachabilityEntries;

    /**
     * A null bean gives a null DTO. Skill configs are converted one by one, null entries dropped.
     */
    public static AgentConfigDTO fromBean(AgentBean bean) {
        if (bean == null) {
            return null;
        }
        AgentConfigDTO dto = new AgentConfigDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        dto.setDescription(bean.getDescription());
        dto.setAvatar(bean.getAvatar());
        dto.setWelcomeMessage(bean.getWelcomeMessage());
        dto.setSessionExperienceConfig(bean.getSessionExperienceConfig());
        dto.setSkillIds(bean.getSkillIds());
        // A null list stays null rather than becoming empty. Null entries are filtered out before
        // conversion, so [s1, null, s2] gives two SkillDTOs.
        dto.setSkillConfigs(bean.getSkillConfigs() == null ? null : bean.getSkillConfigs().stream()
                .filter(Objects::nonNull)
                .map(SkillDTO::fromBean)
                .collect(Collectors.toList()));
        dto.setDatasourceIds(bean.getDatasourceIds());
        dto.setKnowledgeSpaceIds(bean.getKnowledgeSpaceIds());
        dto.setLlmConfigId(bean.getLlmConfigId());
        dto.setSystemPrompt(bean.getSystemPrompt());
        dto.setAgentType(bean.getAgentType());
        // The publish flags are primitive, so the DTO always holds true or false, never null.
        dto.setPublishToWorkspace(bean.isPublishToWorkspace());
        dto.setPublishToStandaloneUrl(bean.isPublishToStandaloneUrl());
        dto.setVendor(bean.getVendor());
        dto.setApiUrl(bean.getApiUrl());
        dto.setApiToken(bean.getApiToken());
        dto.setBotId(bean.getBotId());
        return dto;
    }

    /**
     * The editable configuration only; the display-only detail fields are not carried over.
     */
    public AgentBean toBean() {
        // Mirrors the conversion in fromBean: null stays null, and null entries are skipped before
        // SkillDTO.toBean.
        List<SkillBean> skills = skillConfigs == null ? null : skillConfigs.stream()
                .filter(Objects::nonNull)
                .map(SkillDTO::toBean)
                .collect(Collectors.toList());
        // The builder gets only the editable fields. Anything else the bean holds, such as status,
        // publish time or timestamps, is left at the builder's defaults.
        return AgentBean.builder()
                .id(id)
                .name(name)
                .description(description)
                .avatar(avatar)
                .welcomeMessage(welcomeMessage)
                .sessionExperienceConfig(sessionExperienceConfig)
                .skillIds(skillIds)
                .skillConfigs(skills)
                .datasourceIds(datasourceIds)
                .knowledgeSpaceIds(knowledgeSpaceIds)
                .llmConfigId(llmConfigId)
                .systemPrompt(systemPrompt)
                .agentType(agentType)
                .publishToWorkspace(publishToWorkspace)
                .publishToStandaloneUrl(publishToStandaloneUrl)
                .vendor(vendor)
                .apiUrl(apiUrl)
                .apiToken(apiToken)
                .botId(botId)
                .build();
    }
}
