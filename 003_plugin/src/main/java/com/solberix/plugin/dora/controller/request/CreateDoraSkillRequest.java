/*
 * Holds the input for creating a Dora skill: a scenario template, name, description, icon and
 * custom configuration template, with Lombok generating accessors, a builder, an empty constructor
 * and an all-fields constructor.
 */
package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateDoraSkillRequest {
    /** Skill scenario template */
    private SkillScenarioType skillScenario;
    private String name;
    /** Skill description */
    private String description;
    private String icon;
    private SkillCustomConfig configTemplate;
}
