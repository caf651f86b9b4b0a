/*
 * Custom-skill settings that carry only the ID of the custom skill; in JSON they are marked with
 * type "custom".
 */
package com.solberix.plugin.dora.agent.bean.config.impl;

import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomSkillCustomConfig implements SkillCustomConfig {

    private String customSkillId;
}
