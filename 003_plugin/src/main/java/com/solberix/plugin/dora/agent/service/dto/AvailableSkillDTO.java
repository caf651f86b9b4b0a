/*
 * Holds one skill offered for selection and can be made with the builder or with either
 * constructor. Unlike SkillDTO it has no knowledgeSpaceIds and no conversion methods.
 * OpenClawAvailableSkillDTO.fromAvailableSkill reads it to produce a view with string-typed
 * fields.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 可供智能体选用的技能（来自各 AvailableSkillProvider），字段与 SkillDTO 一致。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AvailableSkillDTO {

    private String id;

    private String name;

    private String description;

    private String icon;

    private SkillType skillType;

    private SkillScenarioType skillScenario;

    private SkillCategoryType skillCategory;

    /**
     * OpenClawAvailableSkillDTO.fromAvailableSkill does not read this field, so it does not reach
     * that view.
     */
    private SkillCustomConfig skillCustomConfig;

    private SkillConfigStatusType skillStatus;

    private List<String> datasourceIds;

    private List<String> recommendedScenarios;

    private String createdBy;

    private Long createdAt;

    private Long updatedAt;

    /**
     * Boxed flags, so null means unset, as distinct from true or false.
     */
    private Boolean editable;

    private Boolean deletable;
}
