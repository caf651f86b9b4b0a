package com.solberix.plugin.dora.agent.core.skill;

import com.solberix.plugin.dora.agent.bean.SkillBean;

import java.util.List;

/**
 * 技能注册表
 */
public interface SkillRegistry {

    /**
     * 根据技能ID获取技能
     *
     * @param skillId 技能ID
     */
    Skill getSkill(String skillId);

    /**
     * Looks a skill up from its bean rather than from its id.
     */
    Skill getSkill(SkillBean config);

    /**
     * 获取所有通用技能
     */
    List<SkillBean> getGeneralSkills();

}
