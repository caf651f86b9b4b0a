/*
 * Skill categories. Unlike most parsers here, fromString returns null only for null or blank
 * input.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum SkillCategoryType {
    DATA_QUERY_ANALYSIS,
    DATA_VISUALIZATION,
    REPORT_GENERATION,
    RESEARCH_ANALYSIS,
    CONTENT_CREATION,
    CODE_CAPABILITY,
    CONVERSATION_INTERACTION,
    META_CAPABILITY_GOVERNANCE,
    PRESALES_SKILLS,
    CUSTOM_SKILL;

    public static SkillCategoryType fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Unknown names are not caught, so valueOf throws IllegalArgumentException to the caller.
        return SkillCategoryType.valueOf(value.trim().toUpperCase());
    }
}
