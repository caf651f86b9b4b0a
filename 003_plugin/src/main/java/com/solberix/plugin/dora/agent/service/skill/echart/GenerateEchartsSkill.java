/*
 * Adapts a stored SkillBean to the skill interface for chart generation: the id and config come
 * straight from the bean, the name comes from the bean unless it is null, and the description
 * always comes from the localized resource key.
 */
package com.solberix.plugin.dora.agent.service.skill.echart;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.core.skill.AbstractSkill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.util.Locale;

public class GenerateEchartsSkill extends AbstractSkill {

    private static final String SKILL_DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Echarts_Skill_Description";

    /**
     * The bean is not null-checked; getId and getName dereference it directly.
     */
    private final SkillBean skillBean;

    public GenerateEchartsSkill(SkillBean skillBean) {
        this.skillBean = skillBean;
    }

    @Override
    public String getId() {
        return skillBean.getId();
    }

    @Override
    public String getName() {
        // The locale-free variants fall back to Locale.CHINA when resolving localized text.
        return skillBean.getName() != null
                ? skillBean.getName()
                : DoraI18nUtils.getText(Locale.CHINA, "Fine-Plugin-ChatBI_Dora_Echarts_Skill_Name");
    }

    @Override
    public String getName(Locale locale) {
        return skillBean.getName() != null
                ? skillBean.getName()
                : DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Echarts_Skill_Name");
    }

    @Override
    public SkillBean getConfig() {
        return skillBean;
    }

    @Override
    public String getDescription() {
        // The description ignores any description stored in the bean and is always read from the
        // resource key.
        return DoraI18nUtils.getText(Locale.CHINA, SKILL_DESCRIPTION_KEY);
    }

    @Override
    public String getDescription(Locale locale) {
        return DoraI18nUtils.getText(locale, SKILL_DESCRIPTION_KEY);
    }
}
