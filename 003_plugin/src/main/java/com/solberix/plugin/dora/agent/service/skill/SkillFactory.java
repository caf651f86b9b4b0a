package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.core.skill.Skill;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * 技能工厂接口，用于创建各种类型的技能实例
 * 提供两种创建方式：
 * 1. 基于技能 ID 的内置技能创建
 * 2. 基于配置对象的动态技能构建
 */
public interface SkillFactory {
    
    /**
     * 技能创建者接口，用于创建特定场景类型的技能实例。
     * <p>
     * 可选职责：
     * <ul>
     *   <li>{@link #getTemplate()} — 提供该场景类型的静态模板 SkillBean。
     *       如果返回 null，说明该 creator 只负责动态创建，不提供固定模板。</li>
     * </ul>
     * </p>
     */
    interface SkillCreator {
        /**
         * 获取该创建者负责的场景类型
         * 
         * @return 场景类型枚举值
         */
        SkillScenarioType getScenarioType();
        
        /**
         * 创建指定场景类型的技能实例
         * 
         * @param config 技能配置对象
         * @return 创建好的技能实例
         */
        Skill create(SkillBean config);
        
        /**
         * 获取该场景对应的静态模板 SkillBean。
         * <p>
         * 默认返回 null。如果不需要提供固定模板，无需重写此方法。
         * </p>
         *
         * @return 模板 SkillBean，或 null（表示该 creator 仅负责动态创建）
         */
        default SkillBean getTemplate() {
            // A creator that overrides neither template method contributes no template.
            return null;
        }

        /**
         * 获取该场景对应的静态模板 SkillBean（按 locale 返回对应语言的 name / description）。
         * <p>
         * 默认实现委派给 {@link #getTemplate()}。需要翻译模板的 creator 可以重写此方法。
         * </p>
         *
         * @param locale 语言区域
         * @return 模板 SkillBean，或 null
         */
        default SkillBean getTemplate(@NotNull Locale locale) {
            // A creator that overrides only the no-argument version returns the same untranslated
            // template for every locale. To get localized name and description, override this
            // method, as ConversationSubscriptionSkillCreator does.
            return getTemplate();
        }
    }

    /**
     * 根据技能 ID 创建内置技能实例
     * 
     * @param skillId 技能ID
     * @return 创建好的技能实例
     */
    Skill createSkill(String skillId);
    
    /**
     * 根据技能配置对象创建技能实例
     *
     * @param config 技能配置对象
     * @return 创建好的技能实例
     */
    Skill createSkill(SkillBean config);
    
    /**
     * 注册技能创建者
     *
     * @param scenarioType 技能场景类型
     * @param creator 技能创建者实例
     */
    void registerCreator(SkillScenarioType scenarioType, SkillCreator creator);

    /**
     * 获取通用技能模板列表。
     *
     * @return 通用技能模板列表
     */
    List<SkillBean> getGeneralTemplates();

    /**
     * 获取通用技能模板列表，按 locale 翻译 name / description。
     *
     * @param locale 语言区域
     * @return 通用技能模板列表
     */
    List<SkillBean> getGeneralTemplates(Locale locale);
}
