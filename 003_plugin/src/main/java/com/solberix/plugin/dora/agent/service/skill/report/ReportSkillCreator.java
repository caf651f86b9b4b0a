/*
 * Implements the skill factory's creator contract for the report-generation scenario: it supplies
 * a default SkillBean template and turns a stored SkillBean into a ReportSKill. The template's
 * name and description come from the i18n texts for the requested locale, with Locale.CHINA used
 * when none is given, and its id is fixed to "report_generation".
 */
package com.solberix.plugin.dora.agent.service.skill.report;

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
 * 报告生成技能创建器
 * 提供对应场景的技能模板和具体 Skill 实现
 */
@AutoBind
public class ReportSkillCreator implements SkillFactory.SkillCreator {

    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.REPORT_GENERATION;
    }

    @Override
    public SkillBean getTemplate() {
        return getTemplate(Locale.CHINA);
    }

    @Override
    public SkillBean getTemplate(@NotNull Locale locale) {
        return SkillBean.builder()
                .id("report_generation")
                .name(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Report_Default_Skill_Name"))
                .description(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Report_Default_Skill_Description"))
                .skillType(SkillType.GENERAL)
                .category(SkillScenarioType.REPORT_GENERATION)
                .skillCategory(SkillCategoryType.REPORT_GENERATION)
                .build();
    }

    @Override
    public Skill create(SkillBean config) {
        // Wraps the given config by reference without checking it; the resulting skill reads its
        // name and description from that bean on each call.
        return new ReportSKill(config);
    }
}
