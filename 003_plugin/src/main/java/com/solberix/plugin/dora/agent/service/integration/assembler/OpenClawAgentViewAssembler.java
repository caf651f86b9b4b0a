/*
 * Builds the agent views that the integration layer returns from stored agent beans and LLM
 * configs. The summary path reads base and display data from the bean and looks up each listed
 * skill id through the skill service. It then merges in the template skill configs and removes
 * duplicates by skill id before filling the summary. The detail view is built from that summary.
 * The editable view is built through AgentConfigDTO instead, turning enums into their names and
 * converting the nested session and skill configs. The class keeps only its two collaborators and
 * holds no state between calls.
 */
package com.solberix.plugin.dora.agent.service.integration.assembler;

import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentQuestionCategoryConfig;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.service.dto.AgentConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.LLMConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentSummaryDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawEditableAgentDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawLlmConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawQuestionCategoryDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSessionExperienceConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSkillConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSkillDTO;
import com.solberix.plugin.dora.agent.service.integration.resolver.OpenClawSkillMetadataResolver;
import com.solberix.plugin.dora.agent.service.skill.SkillService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class OpenClawAgentViewAssembler {

    /**
     * Looks up a skill by id for the summary path; lookups that return null are dropped.
     */
    private final SkillService skillService;

    /**
     * Converts skill beans into OpenClawSkillDTO, both for skills found by id and for template
     * skill configs.
     */
    private final OpenClawSkillMetadataResolver skillMetadataResolver;

    public OpenClawAgentViewAssembler(SkillService skillService, OpenClawSkillMetadataResolver skillMetadataResolver) {
        this.skillService = skillService;
        this.skillMetadataResolver = skillMetadataResolver;
    }

    /**
     * Example: skillIds [a, b], where b is not found, and template configs [a2 with id a, c].
     * Lookup gives a, and b is filtered out. a2 is skipped because id a is already present, and c
     * is added. The skills are [a, c], while skillIds stays [a, b].
     */
    public OpenClawAgentSummaryDTO toAgentSummaryDTO(AgentBean agentBean) {
        AgentDTO agentInfo = AgentDTO.fromBean(agentBean);
        AgentDisplayInfoDTO displayInfo = AgentDisplayInfoDTO.fromBean(agentBean);
        // A null id list becomes an empty list so the stream can run, and the summary reports ids
        // exactly as stored, including ids that were not found.
        List<String> skillIds = agentBean.getSkillIds() == null ? java.util.Collections.emptyList() : agentBean.getSkillIds();
        // A LinkedHashMap keeps the order in which skills were first seen, and putIfAbsent lets
        // the first entry for an id win.
        Map<String, OpenClawSkillDTO> skillMap = new java.util.LinkedHashMap<>();
        skillIds.stream()
                .map(skillService::getSkillById)
                .filter(Objects::nonNull)
                .map(skillMetadataResolver::toOpenClawSkillDTO)
                .forEach(skill -> skillMap.putIfAbsent(skill.getId(), skill));
        // Template configs are merged after the id lookups, so a skill found by the service keeps
        // its looked-up form over a template with the same id.
        List<SkillBean> templateSkills = agentBean.getSkillConfigs();
        if (templateSkills != null) {
            templateSkills.stream()
                    .filter(Objects::nonNull)
                    .map(skillMetadataResolver::toOpenClawSkillDTO)
                    .forEach(skill -> skillMap.putIfAbsent(skill.getId(), skill));
        }
        // The merged values are copied into a new ArrayList, so the summary does not hold a view
        // backed by the map.
        return toOpenClawAgentSummaryDTO(agentInfo, displayInfo, skillIds, new ArrayList<>(skillMap.values()));
    }

    public OpenClawAgentDetailDTO toAgentDetailDTO(AgentBean agentBean) {
        // Detail is derived from the full summary, so both views resolve and merge skills the same
        // way.
        return OpenClawAgentDetailDTO.fromSummary(toAgentSummaryDTO(agentBean));
    }

    /**
     * Every field is read from AgentConfigDTO.fromBean rather than from the bean. Enum fields
     * become their name strings, or null when unset.
     */
    public OpenClawEditableAgentDTO toEditableAgentDTO(AgentBean bean) {
        AgentConfigDTO config = AgentConfigDTO.fromBean(bean);
        OpenClawEditableAgentDTO dto = new OpenClawEditableAgentDTO();
        dto.setId(config.getId());
        dto.setName(config.getName());
        dto.setDescription(config.getDescription());
        dto.setAvatar(config.getAvatar());
        dto.setWelcomeMessage(config.getWelcomeMessage());
        // A null session config stays null here rather than becoming an empty object.
        dto.setSessionExperienceConfig(toOpenClawSessionExperienceConfigDTO(config.getSessionExperienceConfig()));
        dto.setSkillIds(config.getSkillIds());
        // A null skill config list stays null, and null entries in the list become null entries.
        dto.setSkillConfigs(toOpenClawSkillConfigDTOs(config.getSkillConfigs()));
        dto.setDatasourceIds(config.getDatasourceIds());
        dto.setKnowledgeSpaceIds(config.getKnowledgeSpaceIds());
        dto.setLlmConfigId(config.getLlmConfigId());
        dto.setSystemPrompt(config.getSystemPrompt());
        dto.setAgentType(config.getAgentType() == null ? null : config.getAgentType().name());
        dto.setPublishToWorkspace(config.isPublishToWorkspace());
        dto.setPublishToStandaloneUrl(config.isPublishToStandaloneUrl());
        dto.setVendor(config.getVendor());
        dto.setApiUrl(config.getApiUrl());
        dto.setBotId(config.getBotId());
        return dto;
    }

    /**
     * The llm argument must not be null, because its fields are read without a check. Protocol is
     * passed on as its enum name, or null when unset.
     */
    public OpenClawLlmConfigDTO toOpenClawLlmConfigDTO(LLMConfigDTO llm) {
        OpenClawLlmConfigDTO dto = new OpenClawLlmConfigDTO();
        dto.setId(llm.getId());
        dto.setProtocol(llm.getProtocol() == null ? null : llm.getProtocol().name());
        dto.setName(llm.getName());
        dto.setApiKey(llm.getApiKey());
        dto.setEndPoint(llm.getEndPoint());
        dto.setApiVersion(llm.getApiVersion());
        return dto;
    }

    /**
     * Merges data from two sources: id, name, status and publish state come from agentInfo, while
     * type, image, welcome words and question categories come from displayInfo.
     */
    private OpenClawAgentSummaryDTO toOpenClawAgentSummaryDTO(AgentDTO agentInfo,
                                                              AgentDisplayInfoDTO displayInfo,
                                                              List<String> skillIds,
                                                              List<OpenClawSkillDTO> skills) {
        OpenClawAgentSummaryDTO dto = new OpenClawAgentSummaryDTO();
        dto.setId(agentInfo.getId());
        dto.setName(agentInfo.getName());
        dto.setType(displayInfo.getType() == null ? null : displayInfo.getType().name());
        dto.setDescription(agentInfo.getDescription());
        dto.setImageSrc(displayInfo.getImageSrc());
        dto.setWelcomeWords(displayInfo.getWelcomeWords());
        dto.setAgentStatus(agentInfo.getAgentStatus() == null ? null : agentInfo.getAgentStatus().name());
        dto.setPublished(agentInfo.isPublished());
        dto.setLastPublishTime(agentInfo.getPublishedAt());
        // The publish flags of the view are taken from the workspace and standalone URL flags of
        // AgentDTO.
        dto.setPublishToWorkspace(agentInfo.isHasDoraWorkspace());
        dto.setPublishToStandaloneUrl(agentInfo.isHasStandaloneUrl());
        // Yields an empty list when there is no session config or no categories, so the view never
        // holds a null question list.
        dto.setRecommendQuestions(toOpenClawQuestionCategories(displayInfo.getSessionExperienceConfig()));
        dto.setSkillIds(skillIds);
        dto.setSkills(skills);
        return dto;
    }

    /**
     * Returns an empty, immutable list when the config or its categories are null. Null categories
     * are skipped, and null question lists become empty lists.
     */
    private List<OpenClawQuestionCategoryDTO> toOpenClawQuestionCategories(AgentSessionExperienceConfig config) {
        if (config == null || config.getCategories() == null) {
            return java.util.Collections.emptyList();
        }
        List<OpenClawQuestionCategoryDTO> result = new ArrayList<>();
        for (AgentQuestionCategoryConfig category : config.getCategories()) {
            if (category == null) {
                continue;
            }
            OpenClawQuestionCategoryDTO item = new OpenClawQuestionCategoryDTO();
            item.setId(category.getId());
            item.setName(category.getName());
            item.setQuestions(category.getQuestions() == null ? java.util.Collections.emptyList() : category.getQuestions());
            result.add(item);
        }
        return result;
    }

    private OpenClawSessionExperienceConfigDTO toOpenClawSessionExperienceConfigDTO(AgentSessionExperienceConfig config) {
        if (config == null) {
            return null;
        }
        OpenClawSessionExperienceConfigDTO dto = new OpenClawSessionExperienceConfigDTO();
        dto.setMultiTurnEnabled(config.getMultiTurnEnabled());
        dto.setFirstRoundRecommendationEnabled(config.getFirstRoundRecommendationEnabled());
        // Uses the same category conversion as the summary, so null categories are skipped here
        // too.
        dto.setCategories(toOpenClawQuestionCategories(config));
        return dto;
    }

    /**
     * A null input gives null rather than an empty list, so an unset list stays distinct from an
     * empty one.
     */
    private List<OpenClawSkillConfigDTO> toOpenClawSkillConfigDTOs(List<SkillDTO> skills) {
        if (skills == null) {
            return null;
        }
        return skills.stream().map(this::toOpenClawSkillConfigDTO).collect(Collectors.toList());
    }

    private OpenClawSkillConfigDTO toOpenClawSkillConfigDTO(SkillDTO skill) {
        if (skill == null) {
            return null;
        }
        OpenClawSkillConfigDTO dto = new OpenClawSkillConfigDTO();
        dto.setId(skill.getId());
        dto.setName(skill.getName());
        dto.setDescription(skill.getDescription());
        dto.setIcon(skill.getIcon());
        dto.setSkillType(skill.getSkillType() == null ? null : skill.getSkillType().name());
        dto.setSkillScenario(skill.getSkillScenario() == null ? null : skill.getSkillScenario().name());
        dto.setSkillCategory(skill.getSkillCategory() == null ? null : skill.getSkillCategory().name());
        // The custom config is written with ConversationMapper and read back as Object, so the DTO
        // gets the value parsed from that serialised form, not the object held by the SkillDTO.
        dto.setSkillCustomConfig(skill.getSkillCustomConfig() == null ? null : ConversationMapper.read(
                ConversationMapper.write(skill.getSkillCustomConfig()), Object.class));
        dto.setSkillStatus(skill.getSkillStatus() == null ? null : skill.getSkillStatus().name());
        dto.setDatasourceIds(skill.getDatasourceIds());
        dto.setKnowledgeSpaceIds(skill.getKnowledgeSpaceIds());
        dto.setRecommendedScenarios(skill.getRecommendedScenarios());
        dto.setCreatedBy(skill.getCreatedBy());
        dto.setCreatedAt(skill.getCreatedAt());
        dto.setUpdatedAt(skill.getUpdatedAt());
        dto.setEditable(skill.getEditable());
        dto.setDeletable(skill.getDeletable());
        return dto;
    }
}
