/*
 * Read view of an agent's editable settings, field for field the same as
 * OpenClawAgentUpsertRequestDTO but without the skills list and apiToken.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

import java.util.List;

/**
 * OpenClaw 可编辑的智能体配置视图（不含接口令牌）。agentType 为 AgentType 的名称。
 */
@Data
public class OpenClawEditableAgentDTO {
    private String id;
    private String name;
    private String description;
    private String avatar;
    private String welcomeMessage;
    private OpenClawSessionExperienceConfigDTO sessionExperienceConfig;
    private List<String> skillIds;
    private List<OpenClawSkillConfigDTO> skillConfigs;
    private List<String> datasourceIds;
    private List<String> knowledgeSpaceIds;
    private String llmConfigId;
    private String systemPrompt;
    private String agentType;
    private boolean publishToWorkspace;
    private boolean publishToStandaloneUrl;
    private String vendor;
    /**
     * apiUrl and botId are present, but no token field follows them.
     */
    private String apiUrl;
    private String botId;
}
