/*
 * Supplies frontend design skills to the SkillFactory. getTemplate builds a default SkillBean with
 * a localized name and description, and create wraps any given bean in a FrontendDesignSkill.
 */
package com.solberix.plugin.dora.agent.service.skill.frontend;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.service.skill.SkillFactory;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * 报表开发技能创建器。
 */
@AutoBind
public class FrontendDesignSkillCreator implements SkillFactory.SkillCreator {

    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.FRONTEND_DESIGN;
    }

    @Override
    public SkillBean getTemplate() {
        // Defaults to the Chinese locale, matching the skill's own getters that take no locale.
        return getTemplate(Locale.CHINA);
    }

    @Override
    public SkillBean getTemplate(@NotNull Locale locale) {
        // Builds a new bean on each call. Its id matches FrontendDesignSkill's fallback id, so a
        // skill reports the same id with or without this template.
        return SkillBean.builder()
                .id("frontend_design")
                .name(DoraI18nUtils.getText(
                        locale,
                        "Fine-Plugin-ChatBI_Dora_Frontend_Skill_Name"))
                .description(DoraI18nUtils.getText(
                        locale,
                        "Fine-Plugin-ChatBI_Dora_Frontend_Skill_Description"))
                .skillType(SkillType.GENERAL)
                .category(SkillScenarioType.FRONTEND_DESIGN)
                .skillCategory(SkillCategoryType.REPORT_GENERATION)
                .build();
    }

    @Override
    public Skill create(SkillBean config) {
        // A null config is accepted; the skill then uses its fallback id and resource text.
        return new FrontendDesignSkill(config);
    }

}
