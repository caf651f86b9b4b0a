/*
 * Normalizes a creator identifier into a directory name, so " a\b " becomes "a_b".
 */
package com.solberix.plugin.dora.agent.service.skill.custom;

/**
 * 自定义技能目录使用的用户标识规范化。
 */
public final class CustomSkillCreatorIdUtil {

    private CustomSkillCreatorIdUtil() {
    }

    /**
     * 将创建者标识规范化为 AI 可读路径中的目录名（去除首尾空白，反斜杠→下划线）。
     */
    public static String normalizeForAi(String creatorId) {
        // A null identifier yields an empty string instead of failing.
        if (creatorId == null) {
            return "";
        }
        return creatorId.trim().replace('\\', '_');
    }
}
