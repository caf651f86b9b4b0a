package com.solberix.plugin.dora.agent.core.skill;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;

import java.util.Locale;

/**
 *
 * <p> Skill 将领域能力（领域知识 + 推荐工具）组织在一起的最小单元 <p>
 * <p> 封装领域名称与描述 <p>
 *
 *
 */
public interface Skill {

    /**
     * 技能唯一标识
     */
    String getId();

    /**
     * 技能名称
     */
    String getName();

    /**
     * 技能名称
     *
     * @param locale 返回的值可以是非英文，因为结果要展示给用户
     */
    default String getName(Locale locale){
       // Without a locale-specific override, the plain name is returned for every locale.
       return getName();
    }

    /**
     * 技能领域描述
     */
    String getDescription();

    /**
     * 技能领域描述
     *
     * @param locale 返回的值可以是非英文，因为结果要展示给用户
     */
    default String getDescription(Locale locale){
       return getDescription();
    }

    /**
     * 技能配置
     */
    default SkillBean getConfig() {
        // Null means the skill has no config, so callers must check for it.
        return null;
    }

    /**
     * 技能类型
     */
    default SkillType getSkillType() {
        // Every skill counts as GENERAL unless it overrides this.
        return SkillType.GENERAL;
    }

}
