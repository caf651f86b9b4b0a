/*
 * Registers the PPT generation skill with the skill factory. It answers for the PPT_GENERATION
 * scenario, builds a default SkillBean template with localized name and description, and wraps any
 * given configuration in a PptGenerationSkill.
 */
package com.solberix.plugin.dora.agent.service.skill.ppt;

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
 * PPT 生成技能的工厂创建器
 * 提供技能模板并创建 PptGenerationSkill 实例
 */
@AutoBind
public class PptGenerationSkillCreator implements SkillFactory.SkillCreator {

    /**
     * Used as the template id, the same string PptGenerationSkill falls back to when its bean has
     * no id.
     */
    public static final String BRIDGE_SKILL_NAME = "ppt-generation";

    private static final String NAME_KEY = "Fine-Plugin-ChatBI_Dora_Ppt_Generation_Skill_Name";

    private static final String DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Ppt_Generation_Skill_Description";

    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.PPT_GENERATION;
    }

    /**
     * Without a locale, template text is resolved for Locale.CHINA.
     */
    @Override
    public SkillBean getTemplate() {
        return getTemplate(Locale.CHINA);
    }

    @Override
    public SkillBean getTemplate(@NotNull Locale locale) {
        // No icon is set; category and skillCategory file the skill as PPT generation under report
        // generation.
        return SkillBean.builder()
                .id(BRIDGE_SKILL_NAME)
                .name(DoraI18nUtils.getText(locale, NAME_KEY))
                .description(DoraI18nUtils.getText(locale, DESCRIPTION_KEY))
                .skillType(SkillType.GENERAL)
                .category(SkillScenarioType.PPT_GENERATION)
                .skillCategory(SkillCategoryType.REPORT_GENERATION)
                .build();
    }

    @Override
    public Skill create(SkillBean config) {
        return new PptGenerationSkill(config);
    }
}
