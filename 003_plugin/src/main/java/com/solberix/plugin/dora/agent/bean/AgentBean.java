/*
 * Moves one agent's settings between the business layer and an AgentEntity row. toEntity turns
 * enums into their names and turns every collection or nested config into JSON text through
 * toJson. fromSummaryEntity undoes that through fromJson and maps nullable Boolean columns to
 * false. fromEntity and fromEntityWithSkills both start from the summary view and differ only in
 * where skill configs come from: the stored aggregated JSON, or a list the caller passes in. None
 * of these conversions writes skillIds into the row, and none touches mcpConfigIds, tagIds or
 * tagDetails at all.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.conversation.entity.agent.AgentEntity;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.plugin.dora.agent.bean.enums.AgentStatus;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 智能体 Bean：草稿配置、发布快照与列表摘要共用。
 * <p>
 * 与 AgentEntity 区分：Entity 面向持久化，集合与嵌套配置以 JSON 文本存储；Bean 面向业务。
 * skillIds / skillConfigs / mcpConfigIds / tagIds 由各自的关联表维护，不写入 AgentEntity
 * （skillConfigs 聚合 JSON 例外，用于整体还原技能快照）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentBean {

    private String id;

    private String name;

    private String description;

    private String avatar;

    /**
     * Can be null here; read it through resolveAgentType when a concrete type is needed.
     */
    private AgentType agentType;

    /**
     * Stored as the enum name; isPublished is true only for PUBLISHED, so a null status counts as
     * unpublished.
     */
    private AgentStatus agentStatus;

    private String systemPrompt;

    private String welcomeMessage;

    private String safetyConstraints;

    private String llmConfigId;

    /**
     * Set only by fromEntity and fromEntityWithSkills, from the caller's argument; toEntity leaves
     * it out.
     */
    private List<String> skillIds;

    /**
     * toEntity writes this as one JSON array, and fromEntity reads it back; fromEntityWithSkills
     * replaces it with the caller's list.
     */
    private List<SkillBean> skillConfigs;

    private List<String> datasourceIds;

    /** 数据源 id -> 保存时的数据源快照 */
    private Map<String, AgentDatasourceSnapshot> datasourceSnapshots;

    private List<String> knowledgeSpaceIds;

    /**
     * Not mapped by any conversion here, so it is null after fromEntity.
     */
    private List<String> mcpConfigIds;

    /**
     * Primitive flag: a null column reads back as false, and toEntity always writes true or false.
     */
    private boolean enableBuiltinMcp;

    private AgentSessionExperienceConfig sessionExperienceConfig;

    private boolean publishToWorkspace;

    private boolean publishToStandaloneUrl;

    private List<String> publishBIEntryIds;

    private Long publishedAt;

    /**
     * tagIds and tagDetails are not mapped to the entity, so both stay null after any of the from
     * methods.
     */
    private List<String> tagIds;

    private List<AgentTagBean> tagDetails;

    /** 包装型智能体的外部平台、接口地址、令牌与机器人 id */
    private String vendor;

    private String apiUrl;

    private String apiToken;

    private String botId;

    private String createdBy;

    private Long createdAt;

    private Long updatedAt;

    /**
     * A null type counts as WRAPPED, the default type of a newly created agent.
     */
    public AgentType resolveAgentType() {
        return agentType == null ? AgentType.WRAPPED : agentType;
    }

    public boolean isPublished() {
        return agentStatus == AgentStatus.PUBLISHED;
    }

    /**
     * Writes the draft configuration. Status, publishedAt and publishedConfig are left to the
     * publish flow; skillConfigs is written as the aggregated JSON when present.
     */
    public AgentEntity toEntity() {
        AgentEntity entity = new AgentEntity();
        entity.setId(this.id);
        entity.setName(this.name);
        entity.setDescription(this.description);
        entity.setAvatar(this.avatar);
        entity.setAgentType(this.agentType == null ? null : this.agentType.name());
        // Status and publishedAt are copied as they are; a null enum gives a null column rather
        // than a default.
        entity.setStatus(this.agentStatus == null ? null : this.agentStatus.name());
        entity.setPublishedAt(this.publishedAt);
        entity.setSystemPrompt(this.systemPrompt);
        entity.setWelcomeMessage(this.welcomeMessage);
        entity.setSafetyConstraints(this.safetyConstraints);
        entity.setLlmConfigId(this.llmConfigId);
        // A null field gives a null column, but an empty collection is still serialised, so null
        // and empty stay distinct in storage.
        entity.setSkillConfigs(toJson(this.skillConfigs));
        entity.setDatasourceIds(toJson(this.datasourceIds));
        entity.setDatasourceSnapshots(toJson(this.datasourceSnapshots));
        entity.setKnowledgeSpaceIds(toJson(this.knowledgeSpaceIds));
        entity.setSessionExperienceConfig(toJson(this.sessionExperienceConfig));
        entity.setPublishToWorkspace(this.publishToWorkspace);
        entity.setPublishToStandaloneUrl(this.publishToStandaloneUrl);
        entity.setPublishBIEntryIds(toJson(this.publishBIEntryIds));
        entity.setEnableBuiltinMcp(this.enableBuiltinMcp);
        entity.setVendor(this.vendor);
        entity.setApiUrl(this.apiUrl);
        entity.setApiToken(this.apiToken);
        entity.setBotId(this.botId);
        entity.setCreatedBy(this.createdBy);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);
        return entity;
    }

    /**
     * Summary view: the stored columns only, without skills. A null entity gives a null bean.
     */
    public static AgentBean fromSummaryEntity(AgentEntity entity) {
        if (entity == null) {
            return null;
        }
        // agentType is null-checked before fromString, but status is handed to
        // AgentStatus.fromString as is, null included. JSON columns that are null or blank give
        // null rather than empty collections, and the skill fields are left null.
        return AgentBean.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .avatar(entity.getAvatar())
                .agentType(entity.getAgentType() == null ? null : AgentType.fromString(entity.getAgentType()))
                .agentStatus(AgentStatus.fromString(entity.getStatus()))
                .systemPrompt(entity.getSystemPrompt())
                .welcomeMessage(entity.getWelcomeMessage())
                .safetyConstraints(entity.getSafetyConstraints())
                .llmConfigId(entity.getLlmConfigId())
                .datasourceIds(fromJson(entity.getDatasourceIds(), new TypeReference<List<String>>() { }))
                .datasourceSnapshots(fromJson(entity.getDatasourceSnapshots(),
                        new TypeReference<Map<String, AgentDatasourceSnapshot>>() { }))
                .knowledgeSpaceIds(fromJson(entity.getKnowledgeSpaceIds(), new TypeReference<List<String>>() { }))
                .sessionExperienceConfig(fromJson(entity.getSessionExperienceConfig(),
                        new TypeReference<AgentSessionExperienceConfig>() { }))
                .publishToWorkspace(Boolean.TRUE.equals(entity.getPublishToWorkspace()))
                .publishToStandaloneUrl(Boolean.TRUE.equals(entity.getPublishToStandaloneUrl()))
                .publishBIEntryIds(fromJson(entity.getPublishBIEntryIds(), new TypeReference<List<String>>() { }))
                .enableBuiltinMcp(Boolean.TRUE.equals(entity.getEnableBuiltinMcp()))
                .publishedAt(entity.getPublishedAt())
                .vendor(entity.getVendor())
                .apiUrl(entity.getApiUrl())
                .apiToken(entity.getApiToken())
                .botId(entity.getBotId())
                .createdBy(entity.getCreatedBy())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Summary view plus the skill ids given; skill configs are read from the aggregated JSON.
     */
    public static AgentBean fromEntity(AgentEntity entity, List<String> skillIds) {
        // The summary call handles a null entity first, so the entity read below is never null.
        AgentBean bean = fromSummaryEntity(entity);
        if (bean == null) {
            return null;
        }
        bean.setSkillIds(skillIds);
        // A blank skillConfigs column gives null, not an empty list.
        bean.setSkillConfigs(fromJson(entity.getSkillConfigs(), new TypeReference<List<SkillBean>>() { }));
        return bean;
    }

    /**
     * Works like fromEntity, except that the skill configs come from the caller and the stored
     * skillConfigs JSON is not read.
     */
    public static AgentBean fromEntityWithSkills(AgentEntity entity, List<String> skillIds, List<SkillBean> skillConfigs) {
        AgentBean bean = fromSummaryEntity(entity);
        if (bean == null) {
            return null;
        }
        bean.setSkillIds(skillIds);
        bean.setSkillConfigs(skillConfigs);
        return bean;
    }

    /**
     * Serialises through CopilotUtils and then applies UnicodeUtil.encodeFourByteChars; fromJson
     * applies decodeFourByteChars before parsing, so the two steps must change together.
     */
    private static String toJson(Object value) {
        return value == null ? null : UnicodeUtil.encodeFourByteChars(CopilotUtils.write(value));
    }

    /**
     * Null, empty or whitespace-only text returns null without parsing; parse failures are not
     * caught here.
     */
    private static <T> T fromJson(String json, TypeReference<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return CopilotUtils.parse(UnicodeUtil.decodeFourByteChars(json), type);
    }
}
