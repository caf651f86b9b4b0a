package com.solberix.plugin.dora.agent.bean.config.impl;

import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Chosen when the JSON "type" is "generic": a general skill whose settings are free key/value
 * pairs (e.g. the FR skill's frConnectionId).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenericSkillCustomConfig implements SkillCustomConfig {

    private Map<String, Object> values;
}
