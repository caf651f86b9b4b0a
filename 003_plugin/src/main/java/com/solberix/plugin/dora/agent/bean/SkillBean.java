/*
 * Converts a skill between its business form and SkillEntity. toEntity stores the four enum fields
 * by name(), and stores the custom config and the id lists as JSON text passed through
 * UnicodeUtil.encodeFourByteChars. fromEntity reverses this: toEnum maps blank or unknown names to
 * null, and fromJson maps blank text to null. datasourceRefs has no column and comes back null
 * from fromEntity. toEnum has the same body as in KnowledegeBaseRuleBean, and toJson and fromJson
 * the same as in AgentBean, so a storage-format change must be made in each.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.entity.skill.SkillEntity;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 技能 Bean。与 SkillEntity 区分：Entity 面向持久化（枚举存名称，集合与自定义配置存 JSON），Bean 面向业务。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkillBean {

    private String id;

    private String name;

    private String description;

    private String icon;

    private SkillType skillType;

    /** 技能场景 */
    private SkillScenarioType category;

    /** 技能分类 */
    private SkillCategoryType skillCategory;

    private SkillConfigStatusType skillStatus;

    /**
     * Stored as one JSON text column and parsed back into SkillCustomConfig by fromJson.
     */
    private SkillCustomConfig skillCustomConfig;

    private List<String> datasourceIds;

    /** 运行时由 datasourceIds 解析出的数据源引用，不持久化 */
    private List<DatasourceRef> datasourceRefs;

    private List<String> knowledgeSpaceIds;

    private String createdBy;

    private Long createdAt;

    private Long updatedAt;

    public SkillEntity toEntity() {
        SkillEntity entity = new SkillEntity();
        entity.setId(this.id);
        entity.setName(this.name);
        entity.setDescription(this.description);
        entity.setIcon(this.icon);
        // A null enum gives a null column, and toEnum turns that back into null, so absence
        // survives the round trip.
        entity.setSkillType(this.skillType == null ? null : this.skillType.name());
        entity.setCategory(this.category == null ? null : this.category.name());
        entity.setSkillCategory(this.skillCategory == null ? null : this.skillCategory.name());
        entity.setSkillStatus(this.skillStatus == null ? null : this.skillStatus.name());
        entity.setSkillCustomConfig(toJson(this.skillCustomConfig));
        entity.setDatasourceIds(toJson(this.datasourceIds));
        entity.setKnowledgeSpaceIds(toJson(this.knowledgeSpaceIds));
        entity.setCreatedBy(this.createdBy);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);
        return entity;
    }

    /**
     * A null entity gives a null bean. Unknown enum names read back as null.
     */
    public static SkillBean fromEntity(SkillEntity entity) {
        if (entity == null) {
            return null;
        }
        // An enum column holding a name that no constant matches comes back null, so a later
        // toEntity writes null and the unrecognised text is lost.
        return SkillBean.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .icon(entity.getIcon())
                .skillType(toEnum(SkillType.class, entity.getSkillType()))
                .category(toEnum(SkillScenarioType.class, entity.getCategory()))
                .skillCategory(toEnum(SkillCategoryType.class, entity.getSkillCategory()))
                .skillStatus(toEnum(SkillConfigStatusType.class, entity.getSkillStatus()))
                .skillCustomConfig(fromJson(entity.getSkillCustomConfig(), new TypeReference<SkillCustomConfig>() { }))
                .datasourceIds(fromJson(entity.getDatasourceIds(), new TypeReference<List<String>>() { }))
                .knowledgeSpaceIds(fromJson(entity.getKnowledgeSpaceIds(), new TypeReference<List<String>>() { }))
                .createdBy(entity.getCreatedBy())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Trims, then requires the exact, case-sensitive constant name; the IllegalArgumentException
     * from valueOf is swallowed.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        try {
            return Enum.valueOf(type, name.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String toJson(Object value) {
        return value == null ? null : UnicodeUtil.encodeFourByteChars(CopilotUtils.write(value));
    }

    /**
     * Blank text gives null. Other text is decoded with decodeFourByteChars first, mirroring
     * toJson, and a parse failure is not caught here.
     */
    private static <T> T fromJson(String json, TypeReference<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return CopilotUtils.parse(UnicodeUtil.decodeFourByteChars(json), type);
    }
}
