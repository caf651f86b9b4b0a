/*
 * Skill ownership kind. fromString ignores case but does not trim, and falls back to GENERAL for
 * null or unknown text, so " custom" yields GENERAL.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum SkillType {
    /**
     * 自定义Skill
     */
    CUSTOM,

    /**
     * 通用Skill
     */
    GENERAL;

    /**
     * 从字符串转换为枚举值
     *
     * @param value 字符串值
     * @return 枚举值，如果无法识别则返回 GENERAL
     */
    public static SkillType fromString(String value) {
        if (value == null) {
            return GENERAL;
        }
        try {
            return SkillType.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return GENERAL;
        }
    }
}
