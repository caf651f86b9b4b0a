/*
 * Adapts an optional SkillBean to the skill interface. The id and name come from the bean when it
 * is present, and otherwise from a fixed id and localized resource text. Descriptions always come
 * from resource text. The creator in this package builds instances around a bean.
 */
package com.solberix.plugin.dora.agent.service.skill.frontend;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.core.skill.AbstractSkill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.util.Locale;

/**
 * 报表开发技能。
 */
public class FrontendDesignSkill extends AbstractSkill {

    /**
     * Fallback id, used only when the bean is null; it equals the id in the creator's template.
     */
    private static final String SKILL_ID = "frontend_design";

    private final SkillBean skillBean;

    public FrontendDesignSkill(SkillBean skillBean) {
        this.skillBean = skillBean;
    }

    @Override
    public String getId() {
        return skillBean != null ? skillBean.getId() : SKILL_ID;
    }

    @Override
    public String getName() {
        // A null bean, or a bean without a name, yields the name from the Chinese-locale resource
        // text.
        return skillBean != null && skillBean.getName() != null
                ? skillBean.getName()
                : DoraI18nUtils.getText(
                Locale.CHINA,
                "Fine-Plugin-ChatBI_Dora_Frontend_Skill_Name");
    }

    @Override
    public String getName(Locale locale) {
        return skillBean != null && skillBean.getName() != null
                ? skillBean.getName()
                : DoraI18nUtils.getText(
                locale,
                "Fine-Plugin-ChatBI_Dora_Frontend_Skill_Name");
    }

    @Override
    public SkillBean getConfig() {
        return skillBean;
    }

    @Override
    public String getDescription() {
        return DoraI18nUtils.getText(
                Locale.CHINA,
                "Fine-Plugin-ChatBI_Dora_Frontend_Skill_Description");
    }

    @Override
    public String getDescription(Locale locale) {
        return DoraI18nUtils.getText(
                locale,
                "Fine-Plugin-ChatBI_Dora_Frontend_Skill_Description");
    }

}
