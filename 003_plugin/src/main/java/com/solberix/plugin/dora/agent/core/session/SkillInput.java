/*
 * Lombok data class pairing the question text with a name-to-value argument map. No defaults are
 * set, so either field can be null.
 */
package com.solberix.plugin.dora.agent.core.session;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 一次技能调用的输入：模型给出的问题与调用参数。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkillInput {

    private String query;

    private Map<String, Object> arguments;
}
