/*
 * Supplies the skill creator for the FINE_REPORT scenario, which is annotated @AutoBind. create
 * wraps a SkillBean in a FineFRSkill. getTemplate builds the default definition: id "fine_report",
 * a localized name and description, GENERAL skill type and the DATA_QUERY_ANALYSIS category.
 */
package com.solberix.plugin.dora.agent.service.skill.fr;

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
 * Factory that creates {@link FineFRSkill} instances for the fine_report scenario
 * and provides the default "fine_report" template.
 */
@AutoBind
public class FineFRSkillCreator implements SkillFactory.SkillCreator {

    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.FINE_REPORT;
    }

    @Override
    public Skill create(SkillBean config) {
        return new FineFRSkill(config);
    }

    @Override
    public SkillBean getTemplate() {
        // Without an explicit locale, the name and description are resolved for Locale.CHINA.
        return getTemplate(Locale.CHINA);
    }

    @Override
    public SkillBean getTemplate(@NotNull Locale locale) {
        // Each call builds a fresh SkillBean, and only the two i18n texts depend on the locale
        // argument.
        return SkillBean.builder()
                .id("fine_report")
                .name(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Fine_Report_Skill_Name"))
                .description(DoraI18nUtils.getText(locale,
                        "Fine-Plugin-ChatBI_Dora_Fine_Report_Skill_Description"))
                .skillType(SkillType.GENERAL)
                .category(SkillScenarioType.FINE_REPORT)
                .skillCategory(SkillCategoryType.DATA_QUERY_ANALYSIS)
                .build();
    }
}
