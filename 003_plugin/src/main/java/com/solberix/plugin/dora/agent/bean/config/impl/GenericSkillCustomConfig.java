package com.solberix.plugin.dora.agent.bean.config.impl;

import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Chosen when the JSON "type" is "generic": a general skill that carries no settings of its own.
 */
@Data
@NoArgsConstructor
public class GenericSkillCustomConfig implements SkillCustomConfig {
}
