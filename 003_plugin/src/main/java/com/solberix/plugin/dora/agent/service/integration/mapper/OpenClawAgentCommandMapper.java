/*
 * Converts OpenClaw agent upsert requests into the internal AgentConfigDTO, and builds the config
 * used when creating an agent from a draft. toInternalAgentConfig copies the request field by
 * field: it turns blank text into null, parses enum names from strings, and converts the nested
 * session-experience and skill lists. buildDraftConfig starts from a draft bean's values and
 * overlays the request on them. It fills a default session experience and, for WRAPPED agents, a
 * fallback LLM config id. Its only state is the injected LLMConfigService, which is consulted only
 * for that fallback.
 */
package com.solberix.plugin.dora.agent.service.integration.mapper;

import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentQuestionCategoryConfig;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.service.dto.AgentConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentUpsertRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawQuestionCategoryDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSessionExperienceConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSkillConfigDTO;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OpenClawAgentCommandMapper {

    private final LLMConfigService llmConfigService;

    public OpenClawAgentCommandMapper(LLMConfigService llmConfigService) {
        this.llmConfigService = llmConfigService;
    }

    /**
     * agentConfig must be non-null. Id, name, description, LLM config id, API URL, API token and
     * bot id are trimmed, with blank becoming null. Avatar, welcome message, system prompt and
     * vendor are copied unchanged.
     */
    public AgentConfigDTO toInternalAgentConfig(OpenClawAgentUpsertRequestDTO agentConfig) {
        AgentConfigDTO dto = new AgentConfigDTO();
        dto.setId(trimToNull(agentConfig.getId()));
        dto.setName(trimToNull(agentConfig.getName()));
        dto.setDescription(trimToNull(agentConfig.getDescription()));
        dto.setAvatar(agentConfig.getAvatar());
        dto.setWelcomeMessage(agentConfig.getWelcomeMessage());
        dto.setSessionExperienceConfig(toInternalSessionExperience(agentConfig.getSessionExperienceConfig()));
        // skillIds wins whenever it is non-null, even if empty. The skills list is used only when
        // skillIds is null.
        dto.setSkillIds(agentConfig.getSkillIds() == null ? agentConfig.getSkills() : agentConfig.getSkillIds());
        dto.setSkillConfigs(toInternalSkillDTOs(agentConfig.getSkillConfigs()));
        dto.setDatasourceIds(agentConfig.getDatasourceIds());
        dto.setKnowledgeSpaceIds(agentConfig.getKnowledgeSpaceIds());
        dto.setLlmConfigId(trimToNull(agentConfig.getLlmConfigId()));
        dto.setSystemPrompt(agentConfig.getSystemPrompt());
        dto.setAgentType(parseAgentType(agentConfig.getAgentType()));
        dto.setPublishToWorkspace(agentConfig.isPublishToWorkspace());
        dto.setPublishToStandaloneUrl(agentConfig.isPublishToStandaloneUrl());
        dto.setVendor(agentConfig.getVendor());
        dto.setApiUrl(trimToNull(agentConfig.getApiUrl()));
        dto.setApiToken(trimToNull(agentConfig.getApiToken()));
        dto.setBotId(trimToNull(agentConfig.getBotId()));
        return dto;
    }

    /**
     * request must have a non-null name and description, because trim() is called on them
     * directly. A blank name becomes an empty string here, not null.
     */
    public AgentConfigDTO buildDraftConfig(AgentConfigDTO request, AgentBean draft, AgentType agentType) {
        // Starts from the draft's values, so any field not overwritten below keeps what fromBean
        // copied from the draft.
        AgentConfigDTO config = AgentConfigDTO.fromBean(draft);
        config.setName(request.getName().trim());
        config.setDescription(request.getDescription().trim());
        config.setAvatar(request.getAvatar());
        config.setWelcomeMessage(trimToNull(request.getWelcomeMessage()));
        // A missing session experience is replaced with the default: multi-turn on, first-round
        // recommendation off, no categories.
        config.setSessionExperienceConfig(
                request.getSessionExperienceConfig() == null
                        ? buildDefaultSessionExperienceConfig()
                        : request.getSessionExperienceConfig());
        config.setSkillIds(request.getSkillIds());
        config.setSkillConfigs(request.getSkillConfigs());
        config.setDatasourceIds(request.getDatasourceIds());
        config.setKnowledgeSpaceIds(request.getKnowledgeSpaceIds());
        // Uses the agentType argument rather than the request's own type, both here and when
        // setting the type below.
        config.setLlmConfigId(resolveLlmConfigIdForCreate(request.getLlmConfigId(), agentType));
        config.setSystemPrompt(trimToNull(request.getSystemPrompt()));
        config.setAgentType(agentType);
        config.setPublishToWorkspace(request.isPublishToWorkspace());
        config.setPublishToStandaloneUrl(request.isPublishToStandaloneUrl());
        config.setVendor(trimToNull(request.getVendor()));
        config.setApiUrl(trimToNull(request.getApiUrl()));
        config.setApiToken(trimToNull(request.getApiToken()));
        config.setBotId(trimToNull(request.getBotId()));
        return config;
    }

    /**
     * Returns null for null input. When categories is null, categories stays unset rather than
     * becoming an empty list.
     */
    private AgentSessionExperienceConfig toInternalSessionExperience(OpenClawSessionExperienceConfigDTO config) {
        if (config == null) {
            return null;
        }
        AgentSessionExperienceConfig dto = new AgentSessionExperienceConfig();
        dto.setMultiTurnEnabled(config.getMultiTurnEnabled());
        dto.setFirstRoundRecommendationEnabled(config.getFirstRoundRecommendationEnabled());
        if (config.getCategories() != null) {
            List<AgentQuestionCategoryConfig> categories = new ArrayList<>();
            for (OpenClawQuestionCategoryDTO item : config.getCategories()) {
                // Null category entries are dropped, so the result may be shorter than the input.
                if (item == null) {
                    continue;
                }
                AgentQuestionCategoryConfig category = new AgentQuestionCategoryConfig();
                category.setId(item.getId());
                category.setName(item.getName());
                category.setQuestions(item.getQuestions());
                categories.add(category);
            }
            dto.setCategories(categories);
        }
        return dto;
    }

    /**
     * Returns null for null input and an empty list for empty input. Null items are skipped.
     */
    private List<SkillDTO> toInternalSkillDTOs(List<OpenClawSkillConfigDTO> skills) {
        if (skills == null) {
            return null;
        }
        List<SkillDTO> result = new ArrayList<>();
        for (OpenClawSkillConfigDTO item : skills) {
            if (item == null) {
                continue;
            }
            SkillDTO dto = new SkillDTO();
            dto.setId(item.getId());
            dto.setName(item.getName());
            dto.setDescription(item.getDescription());
            dto.setIcon(item.getIcon());
            dto.setSkillType(parseSkillType(item.getSkillType()));
            dto.setSkillScenario(parseSkillScenario(item.getSkillScenario()));
            dto.setSkillCategory(parseSkillCategory(item.getSkillCategory()));
            dto.setSkillCustomConfig(parseSkillCustomConfig(item.getSkillCustomConfig()));
            dto.setSkillStatus(parseSkillStatus(item.getSkillStatus()));
            dto.setDatasourceIds(item.getDatasourceIds());
            dto.setKnowledgeSpaceIds(item.getKnowledgeSpaceIds());
            dto.setRecommendedScenarios(item.getRecommendedScenarios());
            dto.setCreatedBy(item.getCreatedBy());
            dto.setCreatedAt(item.getCreatedAt());
            dto.setUpdatedAt(item.getUpdatedAt());
            dto.setEditable(item.getEditable());
            dto.setDeletable(item.getDeletable());
            result.add(dto);
        }
        return result;
    }

    private SkillCustomConfig parseSkillCustomConfig(Object config) {
        if (config == null) {
            return null;
        }
        // Converts an arbitrary object, such as a map from the request, by writing it with
        // ConversationMapper and reading it back as SkillCustomConfig.
        return ConversationMapper.read(ConversationMapper.write(config), SkillCustomConfig.class);
    }

    private AgentType parseAgentType(String type) {
        return type == null ? null : AgentType.fromString(type);
    }

    private SkillType parseSkillType(String type) {
        return type == null ? null : SkillType.fromString(type);
    }

    private SkillScenarioType parseSkillScenario(String scenario) {
        // Blank gives null. Otherwise the value is trimmed and upper-cased before Enum.valueOf, so
        // " abc " is looked up as "ABC", and a name with no matching constant throws
        // IllegalArgumentException.
        return scenario == null || scenario.trim().isEmpty() ? null : SkillScenarioType.valueOf(scenario.trim().toUpperCase());
    }

    private SkillCategoryType parseSkillCategory(String category) {
        // The blank check trims, but the original untrimmed string is what goes to fromString.
        return category == null || category.trim().isEmpty() ? null : SkillCategoryType.fromString(category);
    }

    private SkillConfigStatusType parseSkillStatus(String status) {
        // Follows the same rule as the scenario parser: blank gives null, otherwise the trimmed
        // upper-cased name goes to Enum.valueOf, which throws on an unknown name.
        return status == null || status.trim().isEmpty() ? null : SkillConfigStatusType.valueOf(status.trim().toUpperCase());
    }

    /**
     * Non-WRAPPED types get the trimmed id or null. A WRAPPED agent with no id given falls back to
     * the first stored LLM config that has a non-blank id. For configs [null, id "  ", id "m1"]
     * this returns "m1". It returns null when the list is null or nothing qualifies.
     */
    private String resolveLlmConfigIdForCreate(String llmConfigId, AgentType agentType) {
        if (agentType != AgentType.WRAPPED) {
            return trimToNull(llmConfigId);
        }
        String normalized = trimToNull(llmConfigId);
        if (normalized != null) {
            return normalized;
        }
        java.util.List<LLMConfigBean> llmConfigs = llmConfigService.getAllLLMConfigs();
        if (llmConfigs == null) {
            return null;
        }
        for (LLMConfigBean llmConfig : llmConfigs) {
            if (llmConfig != null && StringUtils.isNotBlank(llmConfig.getId())) {
                return llmConfig.getId();
            }
        }
        return null;
    }

    private AgentSessionExperienceConfig buildDefaultSessionExperienceConfig() {
        return AgentSessionExperienceConfig.builder()
                .multiTurnEnabled(Boolean.TRUE)
                .firstRoundRecommendationEnabled(Boolean.FALSE)
                .categories(new ArrayList<>())
                .build();
    }

    /**
     * Null, empty and whitespace-only strings all give null. For example, "  a " becomes "a".
     */
    private String trimToNull(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }
}
