/*
 * Wraps a stored skill configuration as the HTML template report skill. Each identity getter uses
 * the configuration's value when it is non-empty. Otherwise it falls back to a fixed default: the
 * creator's bridge name for the id, and localized resource text for the name and description. The
 * configuration may be null, since every getter checks it before reading, and getConfig returns it
 * as given.
 */
package com.solberix.plugin.dora.agent.service.skill.htmlreport;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.AbstractSkill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.stable.StringUtils;

import java.util.Locale;

/**
 * HTML 模板报告生成 Skill
 */
public class HtmlTemplateReportGenerationSkill extends AbstractSkill {
    /**
     * Resource key for the fallback name; it holds the same text as the creator's key, so the
     * skill and its template read one entry.
     */
    private static final String NAME_KEY =
            "Fine-Plugin-ChatBI_Dora_Html_Template_Report_Generation_Skill_Name";
    private static final String DESCRIPTION_KEY =
            "Fine-Plugin-ChatBI_Dora_Html_Template_Report_Generation_Skill_Description";

    private final SkillBean skillBean;

    public HtmlTemplateReportGenerationSkill(SkillBean skillBean) {
        this.skillBean = skillBean;
    }

    @Override
    public String getId() {
        // A null configuration or an empty stored id both give the bridge name, so the skill
        // always reports some id.
        if (skillBean != null && StringUtils.isNotEmpty(skillBean.getId())) {
            return skillBean.getId();
        }
        return HtmlTemplateReportGenerationSkillCreator.BRIDGE_SKILL_NAME;
    }

    @Override
    public String getName() {
        // The locale-less getters use the China locale, so only that resource set supplies their
        // fallback text.
        return getName(Locale.CHINA);
    }

    @Override
    public String getName(Locale locale) {
        if (skillBean != null && StringUtils.isNotEmpty(skillBean.getName())) {
            return skillBean.getName();
        }
        return DoraI18nUtils.getText(locale, NAME_KEY);
    }

    @Override
    public String getDescription() {
        return getDescription(Locale.CHINA);
    }

    @Override
    public String getDescription(Locale locale) {
        if (skillBean != null && StringUtils.isNotEmpty(skillBean.getDescription())) {
            return skillBean.getDescription();
        }
        return DoraI18nUtils.getText(locale, DESCRIPTION_KEY);
    }

    @Override
    public SkillBean getConfig() {
        return skillBean;
    }

    @Override
    public SkillType getSkillType() {
        // Reports CUSTOM whatever the configuration's own skill type holds.
        return SkillType.CUSTOM;
    }
}
