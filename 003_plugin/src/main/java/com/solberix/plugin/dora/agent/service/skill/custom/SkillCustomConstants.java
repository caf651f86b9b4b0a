/*
 * Holds the creator directory name under which shared custom skills are kept.
 */
package com.solberix.plugin.dora.agent.service.skill.custom;

/**
 * 自定义技能模块常量。
 */
public final class SkillCustomConstants {

    /** 公共自定义技能的创建者目录名。 */
    public static final String COMMON_CREATOR = "COMMON_CUSTOM_SKILL";

    private SkillCustomConstants() {
    }
}
