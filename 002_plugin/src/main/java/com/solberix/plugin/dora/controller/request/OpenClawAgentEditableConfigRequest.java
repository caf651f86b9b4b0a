/*
 * Carries the editable config of an existing agent, declaring id and channelType as not blank for
 * bean validation. toUpsertRequestDTO maps it onto the upsert DTO, trimming some text fields and
 * leaving the rest as sent.
 */
package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentUpsertRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSessionExperienceConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSkillConfigDTO;

import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Body of saving the editable config of an existing agent through OpenClaw.
 */
@Data
public class OpenClawAgentEditableConfigRequest {
    @NotBlank(message = "id cannot be empty")
    private String id;
    private String name;
    private String description;
    private String avatar;
    private String welcomeMessage;
    private OpenClawSessionExperienceConfigDTO sessionExperienceConfig;
    private List<String> skills;
    private List<String> skillIds;
    private List<OpenClawSkillConfigDTO> skillConfigs;
    private List<String> datasourceIds;
    private List<String> knowledgeSpaceIds;
    private String llmConfigId;
    private String systemPrompt;
    private String agentType;
    /**
     * These are primitive booleans, so a flag missing from the body reads as false rather than
     * null.
     */
    private boolean publishToWorkspace;
    private boolean publishToStandaloneUrl;
    private String vendor;
    private String apiUrl;
    private String apiToken;
    private String botId;
    /**
     * userConfirmed, channelType and traceId are not copied by toUpsertRequestDTO, so any code
     * that needs them must read them from this request.
     */
    private boolean userConfirmed;
    @NotBlank(message = "channelType cannot be empty")
    private String channelType;
    private String traceId;

    /**
     * Text ids and names are trimmed; skillIds falls back to skills only when it is null.
     */
    public OpenClawAgentUpsertRequestDTO toUpsertRequestDTO() {
        OpenClawAgentUpsertRequestDTO dto = new OpenClawAgentUpsertRequestDTO();
        // trim only strips whitespace, so a whitespace-only id becomes an empty string, not null.
        dto.setId(this.id == null ? null : this.id.trim());
        dto.setName(this.name == null ? null : this.name.trim());
        dto.setDescription(this.description == null ? null : this.description.trim());
        // The avatar, welcome message, session config, system prompt and vendor pass through
        // untrimmed.
        dto.setAvatar(this.avatar);
        dto.setWelcomeMessage(this.welcomeMessage);
        dto.setSessionExperienceConfig(this.sessionExperienceConfig);
        dto.setSkills(this.skills);
        // Example: skills [a, b] with skillIds null gives skillIds [a, b]. An empty skillIds list
        // is kept as empty and does not fall back.
        dto.setSkillIds(this.skillIds == null ? this.skills : this.skillIds);
        dto.setSkillConfigs(this.skillConfigs);
        dto.setDatasourceIds(this.datasourceIds);
        dto.setKnowledgeSpaceIds(this.knowledgeSpaceIds);
        dto.setLlmConfigId(this.llmConfigId == null ? null : this.llmConfigId.trim());
        dto.setSystemPrompt(this.systemPrompt);
        dto.setAgentType(this.agentType == null ? null : this.agentType.trim());
        dto.setPublishToWorkspace(this.publishToWorkspace);
        dto.setPublishToStandaloneUrl(this.publishToStandaloneUrl);
        dto.setVendor(this.vendor);
        // The API URL, token and bot id are trimmed, so surrounding spaces in pasted credentials
        // do not reach the DTO.
        dto.setApiUrl(this.apiUrl == null ? null : this.apiUrl.trim());
        dto.setApiToken(this.apiToken == null ? null : this.apiToken.trim());
        dto.setBotId(this.botId == null ? null : this.botId.trim());
        return dto;
    }
}
