/*
 * Converts skills between the SkillBean storage form and this API form, in both directions.
 * fromBean and toBean map the same fourteen fields and rename the bean's category to skillScenario
 * and back. recommendedScenarios, editable and deletable are neither read from the bean nor
 * written to it, so fromBean leaves them null and toBean drops them.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import lombok.Data;

import java.util.List;

/**
 * 技能的接口视图。skillScenario 对应 SkillBean 的 category。
 */
@Data
public class SkillDTO {

    private String id;

    private String name;

    private String description;

    private String icon;

    private SkillType skillType;

    /**
     * Maps to SkillBean.category, not to SkillBean.skillCategory; that one pairs with
     * skillCategory below.
     */
    private SkillScenarioType skillScenario;

    private SkillCategoryType skillCategory;

    private SkillCustomConfig skillCustomConfig;

    private SkillConfigStatusType skillStatus;

    private List<String> datasourceIds;

    private List<String> knowledgeSpaceIds;

    /**
     * fromBean does not fill this, and toBean does not pass it to the bean.
     */
    private List<String> recommendedScenarios;

    private String createdBy;

    private Long createdAt;

    private Long updatedAt;

    /**
     * Boxed like recommendedScenarios and likewise left out of the bean conversion, so both are
     * null after fromBean unless a caller sets them.
     */
    private Boolean editable;

    private Boolean deletable;

    /**
     * A null bean gives a null DTO.
     */
    public static SkillDTO fromBean(SkillBean bean) {
        if (bean == null) {
            return null;
        }
        SkillDTO dto = new SkillDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        dto.setDescription(bean.getDescription());
        dto.setIcon(bean.getIcon());
        dto.setSkillType(bean.getSkillType());
        dto.setSkillScenario(bean.getCategory());
        dto.setSkillCategory(bean.getSkillCategory());
        dto.setSkillCustomConfig(bean.getSkillCustomConfig());
        dto.setSkillStatus(bean.getSkillStatus());
        dto.setDatasourceIds(bean.getDatasourceIds());
        dto.setKnowledgeSpaceIds(bean.getKnowledgeSpaceIds());
        dto.setCreatedBy(bean.getCreatedBy());
        dto.setCreatedAt(bean.getCreatedAt());
        dto.setUpdatedAt(bean.getUpdatedAt());
        return dto;
    }

    /**
     * There are no null checks: null fields go to the builder as null, and the three fields
     * outside the mapping are lost.
     */
    public SkillBean toBean() {
        return SkillBean.builder()
                .id(id)
                .name(name)
                .description(description)
                .icon(icon)
                .skillType(skillType)
                .category(skillScenario)
                .skillCategory(skillCategory)
                .skillCustomConfig(skillCustomConfig)
                .skillStatus(skillStatus)
                .datasourceIds(datasourceIds)
                .knowledgeSpaceIds(knowledgeSpaceIds)
                .createdBy(createdBy)
                .createdAt(createdAt)
                .updatedAt(updatedAt)
                .build();
    }
}
