package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;

import java.util.List;

/**
 * Stores and reads SkillBean records and lists agents that reference a skill. createSkill returns
 * a String, while saveSkill returns nothing.
 */
public interface SkillService {
    /**
     * 根据ID获取技能
     *
     * @param skillId 技能ID
     * @return 技能对象
     */
    SkillBean getSkillById(String skillId);

    /**
     * 获取所有技能
     *
     * @return 技能列表
     */
    List<SkillBean> getAllSkills();

    /**
     * 保存技能
     *
     * @param bean 技能对象
     */
    void saveSkill(SkillBean bean);

    /**
     * 创建技能
     */
    String createSkill(SkillBean bean);

    /**
     * 删除技能
     *
     * @param skillId 技能ID
     */
    void deleteSkill(String skillId);

    /**
     * 批量删除独占技能
     *
     * @param skillIds 待删除的技能 ID 列表
     */
    void deleteExclusiveSkills(List<String> skillIds);

    /**
     * 获取引用了指定技能的所有 Agent 列表
     *
     * @param skillId 技能 ID
     * @return 使用该技能的 Agent 列表
     */
    List<AgentBean> getAgentsUsingSkill(String skillId);
}
