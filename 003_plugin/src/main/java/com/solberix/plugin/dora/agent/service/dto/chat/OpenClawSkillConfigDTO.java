/*
 * Wire form of a skill configuration that mirrors SkillDTO's seventeen fields, with the enums as
 * strings.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

import java.util.List;

/**
 * OpenClaw 技能配置。枚举字段以名称字符串传递，skillCustomConfig 为通用 JSON 结构。
 */
@Data
public class OpenClawSkillConfigDTO {
    private String id;
    private String name;
    private String description;
    private String icon;
    private String skillType;
    private String skillScenario;
    private String skillCategory;
    /**
     * Object rather than SkillCustomConfig, so the structure travels untyped through this DTO.
     */
    private Object skillCustomConfig;
    private String skillStatus;
    private List<String> datasourceIds;
    private List<String> knowledgeSpaceIds;
    private List<String> recommendedScenarios;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;
    private Boolean editable;
    private Boolean deletable;
}
