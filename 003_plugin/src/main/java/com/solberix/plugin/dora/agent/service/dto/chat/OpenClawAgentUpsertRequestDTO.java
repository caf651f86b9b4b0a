/*
 * Request body for creating or updating an agent; enum-like values such as agentType are carried
 * as strings.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

import java.util.List;

/**
 * OpenClaw 创建 / 更新智能体的请求。skillIds 缺省时使用 skills。
 */
@Data
public class OpenClawAgentUpsertRequestDTO {
    private String id;
    private String name;
    private String description;
    private String avatar;
    private String welcomeMessage;
    private OpenClawSessionExperienceConfigDTO sessionExperienceConfig;
    private List<String> skillIds;
    /**
     * Plain id strings offered as an alternative to skillIds; unlike skillConfigs they carry no
     * configuration.
     */
    private List<String> skills;
    private List<OpenClawSkillConfigDTO> skillConfigs;
    private List<String> datasourceIds;
    private List<String> knowledgeSpaceIds;
    private String llmConfigId;
    private String systemPrompt;
    private String agentType;
    private boolean publishToWorkspace;
    private boolean publishToStandaloneUrl;
    private String vendor;
    private String apiUrl;
    /**
     * Accepted here but absent from OpenClawEditableAgentDTO, so it can be written but is not
     * returned in that view.
     */
    private String apiToken;
    private String botId;
}
