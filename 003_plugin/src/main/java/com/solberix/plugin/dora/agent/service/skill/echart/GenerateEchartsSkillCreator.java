/*
 * Registers chart generation with SkillFactory by supplying its scenario type, a localized default
 * SkillBean template and a factory method that wraps a given bean in GenerateEchartsSkill.
 */
package com.solberix.plugin.dora.agent.service.skill.echart;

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

@AutoBind
public class GenerateEchartsSkillCreator implements SkillFactory.SkillCreator {

    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.ECHARTS_GENERATION;
    }

    @Override
    public SkillBean getTemplate() {
        // Without an explicit locale the template is built for Locale.CHINA.
        return getTemplate(Locale.CHINA);
    }

    @Override
    public SkillBean getTemplate(@NotNull Locale locale) {
        // Each call builds a new bean with the fixed id "generate_echarts"; since the skill
        // reports its bean's id, skills created from this template report that id, while name and
        // description follow the requested locale.
        return SkillBean.builder()
                .id("generate_echarts")
                .name(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Echarts_Skill_Name"))
                .description(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Echarts_Skill_Description"))
                .skillType(SkillType.GENERAL)
                .category(SkillScenarioType.ECHARTS_GENERATION)
                .skillCategory(SkillCategoryType.DATA_VISUALIZATION)
                .build();
    }

    @Override
    public Skill create(SkillBean config) {
        // The given config is wrapped as-is without validation, so a bean with a null name makes
        // the skill fall back to the localized default name.
        return new GenerateEchartsSkill(config);
    }
}
