/*
 * Translates agent configuration between the external OpenClaw request shape and the internal
 * AgentConfigDTO. toInternalAgentConfig copies the request fields, trims ids and text to null,
 * parses enum strings, and converts the nested session-experience and skill lists element by
 * element, dropping null entries. buildDraftConfig starts from an existing draft bean and
 * overwrites its fields from an internal request. It fills in a default session experience when
 * none is given, and for WRAPPED agents it picks a fallback LLM config id through
 * LLMConfigService. The two methods are independent, and only the LLM fallback uses the injected
 * service.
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

    /**
     * Used only to list LLM configs when a WRAPPED draft arrives without an LLM config id.
     */
    private final LLMConfigService llmConfigService;

    public OpenClawAgentCommandMapper(LLMConfigService llmConfigService) {
        this.llmConfigService = llmConfigService;
    }

    /**
     * Id, name, description, LLM id and the API fields are trimmed, with blanks turned into null.
     * Avatar, welcome message, system prompt and vendor are copied as they are. Null nested lists
     * stay null rather than becoming empty.
     */
    public AgentConfigDTO toInternalAgentConfig(OpenClawAgentUpsertRequestDTO agentConfig) {
        AgentConfigDTO dto = new AgentConfigDTO();
        dto.setId(trimToNull(agentConfig.getId()));
        dto.setName(trimToNull(agentConfig.getName()));
        dto.setDescription(trimToNull(agentConfig.getDescription()));
        dto.setAvatar(agentConfig.getAvatar());
        dto.setWelcomeMessage(agentConfig.getWelcomeMessage());
        dto.setSessionExperienceConfig(toInternalSessionExperience(agentConfig.getSessionExperienceConfig()));
        // skillIds wins whenever it is non-null, even when empty; only a null skillIds falls back
        // to skills. For example, skillIds [] with skills [a] yields [].
        dto.setSkillIds(agentConfig.getSkillIds() == null ? agentConfig.getSkills() : agentConfig.getSkillIds());
        dto.setSkillConfigs(toInternalSkillDTOs(agentConfig.getSkillConfigs()));
        dto.setDatasourceIds(agentConfig.getDatasourceIds());
        dto.setKnowledgeSpaceIds(agentConfig.getKnowledgeSpaceIds());
        dto.setLlmConfigId(trimToNull(agentConfig.getLlmConfigId()));
        dto.setSystemPrompt(agentConfig.getSystemPrompt());
        // A null type stays null. Any other string, blank included, goes to AgentType.fromString.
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
     * request.getName() and getDescription() are trimmed directly, so both must be non-null or a
     * NullPointerException follows. Whatever fromBean fills from the draft and is not overwritten
     * below keeps the draft's value.
     */
    public AgentConfigDTO buildDraftConfig(AgentConfigDTO request, AgentBean draft, AgentType agentType) {
        AgentConfigDTO config = AgentConfigDTO.fromBean(draft);
        config.setName(request.getName().trim());
        config.setDescription(request.getDescription().trim());
        config.setAvatar(request.getAvatar());
        config.setWelcomeMessage(trimToNull(request.getWelcomeMessage()));
        // With no session experience in the request, the draft gets the default: multi-turn on,
        // first-round recommendation off, no categories.
        config.setSessionExperienceConfig(request.getSessionExperienceConfig() == null
                ? buildDefaultSessionExperienceConfig()
                : request.getSessionExperienceConfig());
        config.setSkillIds(request.getSkillIds());
        config.setSkillConfigs(request.getSkillConfigs());
        config.setDatasourceIds(request.getDatasourceIds());
        config.setKnowledgeSpaceIds(request.getKnowledgeSpaceIds());
        // agentType here is the parameter, not the request's own type, and it also decides the LLM
        // fallback.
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

    private AgentSessionExperienceConfig toInternalSessionExperience(OpenClawSessionExperienceConfigDTO config) {
        if (config == null) {
            return null;
        }
        AgentSessionExperienceConfig dto = new AgentSessionExperienceConfig();
        dto.setMultiTurnEnabled(config.getMultiTurnEnabled());
        dto.setFirstRoundRecommendationEnabled(config.getFirstRoundRecommendationEnabled());
        if (config.getCategories() != null) {
            List<AgentQuestionCategoryConfig> categories = new ArrayList<>();
            // Null category entries are skipped, so the resulting list can be shorter than the
            // input.
            for (OpenClawQuestionCategoryDTO item : config.getCategories()) {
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

    private List<SkillDTO> toInternalSkillDTOs(List<OpenClawSkillConfigDTO> skills) {
        if (skills == null) {
            return null;
        }
        List<SkillDTO> result = new ArrayList<>();
        // Null skill entries are skipped the same way, and every other field is copied one to one.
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

    /**
     * Round-trips the untyped value through ConversationMapper write and then read, turning for
     * example a JSON-derived map into a SkillCustomConfig.
     */
    private SkillCustomConfig parseSkillCustomConfig(Object config) {
        if (config == null) {
            return null;
        }
        return ConversationMapper.read(ConversationMapper.write(config), SkillCustomConfig.class);
    }

    private AgentType parseAgentType(String type) {
        return type == null ? null : AgentType.fromString(type);
    }

    /**
     * Unlike the scenario, category and status parsers, a blank string is not mapped to null here;
     * it is passed on to fromString.
     */
    private SkillType parseSkillType(String type) {
        return type == null ? null : SkillType.fromString(type);
    }

    /**
     * Blank becomes null. Otherwise the value is trimmed and upper-cased for valueOf, so " abc "
     * is looked up as ABC, and a name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    private SkillScenarioType parseSkillScenario(String scenario) {
        return scenario == null || scenario.trim().isEmpty()
                ? null
                : SkillScenarioType.valueOf(scenario.trim().toUpperCase());
    }

    /**
     * Only the blank check trims; the original, untrimmed string is what goes to fromString.
     */
    private SkillCategoryType parseSkillCategory(String category) {
        return category == null || category.trim().isEmpty()
                ? null
                : SkillCategoryType.fromString(category);
    }

    /**
     * Same rules as the scenario parser: blank becomes null, otherwise trimmed and upper-cased
     * before valueOf.
     */
    private SkillConfigStatusType parseSkillStatus(String status) {
        return status == null || status.trim().isEmpty()
                ? null
                : SkillConfigStatusType.valueOf(status.trim().toUpperCase());
    }

    /**
     * Non-WRAPPED agents just get the trimmed id or null. A WRAPPED agent with no id takes the
     * first config, in getAllLLMConfigs order, whose id is non-blank. For example, [null, id "",
     * id "m1", id "m2"] gives "m1", and a null list or no usable id gives null.
     */
    private String resolveLlmConfigIdForCreate(String llmConfigId, AgentType agentType) {
        if (agentType != AgentType.WRAPPED) {
            return trimToNull(llmConfigId);
        }

        String normalized = trimToNull(llmConfigId);
        if (normalized != null) {
            return normalized;
        }

        List<LLMConfigBean> llmConfigs = llmConfigService.getAllLLMConfigs();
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

    /**
     * Each call builds a new categories list, so drafts never share one mutable list.
     */
    private AgentSessionExperienceConfig buildDefaultSessionExperienceConfig() {
        return AgentSessionExperienceConfig.builder()
                .multiTurnEnabled(Boolean.TRUE)
                .firstRoundRecommendationEnabled(Boolean.FALSE)
                .categories(new ArrayList<AgentQuestionCategoryConfig>())
                .build();
    }

    /**
     * " a " becomes "a", while null, empty and whitespace-only strings become null.
     */
    private String trimToNull(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }
}
