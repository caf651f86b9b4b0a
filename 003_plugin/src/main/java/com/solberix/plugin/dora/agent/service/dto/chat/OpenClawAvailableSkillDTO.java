/*
 * Builds an OpenClaw skill list item from an AvailableSkillDTO: id, name, description and icon are
 * copied as they are, and the four enum fields become their constant names.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;
import lombok.Data;

/**
 * OpenClaw 可选技能列表项。枚举字段以名称字符串传递。
 */
@Data
public class OpenClawAvailableSkillDTO {
    private String id;
    private String name;
    private String description;
    private String icon;
    /**
     * These four fields hold what name() returns, the declared constant name, so they match the
     * enum constants exactly.
     */
    private String skillType;
    private String skillScenario;
    private String skillCategory;
    private String skillStatus;

    /**
     * A null skill gives a null DTO.
     */
    public static OpenClawAvailableSkillDTO fromAvailableSkill(AvailableSkillDTO skill) {
        if (skill == null) {
            return null;
        }
        OpenClawAvailableSkillDTO dto = new OpenClawAvailableSkillDTO();
        dto.setId(skill.getId());
        dto.setName(skill.getName());
        dto.setDescription(skill.getDescription());
        dto.setIcon(skill.getIcon());
        // Each enum is null-checked before name(), so an unset type, scenario, category or status
        // gives a null string rather than a NullPointerException.
        dto.setSkillType(skill.getSkillType() == null ? null : skill.getSkillType().name());
        dto.setSkillScenario(skill.getSkillScenario() == null ? null : skill.getSkillScenario().name());
        dto.setSkillCategory(skill.getSkillCategory() == null ? null : skill.getSkillCategory().name());
        dto.setSkillStatus(skill.getSkillStatus() == null ? null : skill.getSkillStatus().name());
        return dto;
    }
}
