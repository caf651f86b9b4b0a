/*
 * Builds a skill view that adds resolved datasource bindings and knowledge base details to a
 * SkillDTO. fromSkillDTO copies the skill's descriptive fields and id lists and converts each enum
 * to its name. It then attaches the two lists the caller resolved and does not look anything up
 * itself.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import com.solberix.plugin.dora.agent.service.dto.KnowledgeBaseDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import lombok.Data;

import java.util.List;

/**
 * OpenClaw 技能视图：技能信息加上已解析的数据源绑定与知识库信息。枚举字段以名称字符串传递。
 */
@Data
public class OpenClawSkillDTO {
    private String id;
    private String name;
    private String description;
    private String icon;
    private String skillType;
    private String skillScenario;
    private String skillCategory;
    private String skillStatus;
    private List<String> datasourceIds;
    private List<String> knowledgeSpaceIds;
    /**
     * Filled only from the caller's argument and not derived from datasourceIds, so the two lists
     * can differ in length or order.
     */
    private List<OpenClawDatasourceBindingDTO> datasources;
    private List<KnowledgeBaseDTO> knowledgeBases;

    /**
     * A null skill gives a null DTO.
     */
    public static OpenClawSkillDTO fromSkillDTO(SkillDTO skill,
                                                List<OpenClawDatasourceBindingDTO> datasources,
                                                List<KnowledgeBaseDTO> knowledgeBases) {
        if (skill == null) {
            return null;
        }
        OpenClawSkillDTO dto = new OpenClawSkillDTO();
        dto.setId(skill.getId());
        dto.setName(skill.getName());
        dto.setDescription(skill.getDescription());
        dto.setIcon(skill.getIcon());
        // Each enum becomes its name() string, and null stays null; a SkillType constant named X
        // yields "X".
        dto.setSkillType(skill.getSkillType() == null ? null : skill.getSkillType().name());
        dto.setSkillScenario(skill.getSkillScenario() == null ? null : skill.getSkillScenario().name());
        dto.setSkillCategory(skill.getSkillCategory() == null ? null : skill.getSkillCategory().name());
        dto.setSkillStatus(skill.getSkillStatus() == null ? null : skill.getSkillStatus().name());
        dto.setDatasourceIds(skill.getDatasourceIds());
        dto.setKnowledgeSpaceIds(skill.getKnowledgeSpaceIds());
        dto.setDatasources(datasources);
        dto.setKnowledgeBases(knowledgeBases);
        return dto;
    }
}
