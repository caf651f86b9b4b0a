package com.solberix.plugin.dora.agent.core.skill;

import com.solberix.plugin.dora.agent.bean.SkillBean;

import java.util.List;

/**
 * 技能注册表
 */
public interface SkillRegistry {

    /**
     * 根据技能名称获取技能
     *
     * @param skillId 技能名称
     */
    Skill getSkill(String skillId);

    /**
     * Looks a skill up from its bean rather than from its name.
     */
    Skill getSkill(SkillBean config);

    /**
     * 获取所有通用技能
     */
    List<SkillBean> getGeneralSkills();

}
