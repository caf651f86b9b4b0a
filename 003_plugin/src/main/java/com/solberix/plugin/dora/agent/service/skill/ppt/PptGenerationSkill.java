/*
 * Adapts a stored SkillBean to the AbstractSkill contract for PPT generation. It uses the bean's
 * own id, name and description, and falls back to a fixed id and localized text when the bean is
 * null or the value is empty.
 */
package com.solberix.plugin.dora.agent.service.skill.ppt;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.AbstractSkill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.stable.StringUtils;

import java.util.Locale;

public class PptGenerationSkill extends AbstractSkill {

    private static final String NAME_KEY = "Fine-Plugin-ChatBI_Dora_Ppt_Generation_Skill_Name";

    private static final String DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Ppt_Generation_Skill_Description";

    /**
     * May be null; every getter checks it before use, and getConfig returns it as given.
     */
    private final SkillBean skillBean;

    public PptGenerationSkill(SkillBean skillBean) {
        this.skillBean = skillBean;
    }

    @Override
    public String getId() {
        if (skillBean != null && StringUtils.isNotEmpty(skillBean.getId())) {
            return skillBean.getId();
        }
        // Same string as PptGenerationSkillCreator.BRIDGE_SKILL_NAME, the id of that creator's
        // template.
        return "ppt-generation";
    }

    /**
     * The locale-less getters resolve fallback text for Locale.CHINA.
     */
    @Override
    public String getName() {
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
        // The type is fixed, whatever skillType the bean holds.
        return SkillType.GENERAL;
    }
}
