/*
 * Carries the four fields a skill preview needs and can be made with the Lombok builder or with
 * either constructor.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 技能预览列表中的一项：技能 id、名称、描述与图标。
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SimpleSkillDTO {

    private String id;

    private String name;

    private String description;

    private String icon;
}
