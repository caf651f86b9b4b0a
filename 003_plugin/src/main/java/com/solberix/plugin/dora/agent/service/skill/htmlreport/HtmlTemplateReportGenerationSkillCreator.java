/*
 * Bound through AutoBind as the creator for the HTML template report scenario. It supplies a
 * localized default configuration whose id is the bridge name, and it builds skill instances from
 * any configuration it is handed. The skill factory indexes creators by getScenarioType and looks
 * them up by a configuration's category. The scenario returned here and the category set in the
 * template must therefore stay equal for a template-built configuration to reach this creator
 * again.
 */
package com.solberix.plugin.dora.agent.service.skill.htmlreport;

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
public class HtmlTemplateReportGenerationSkillCreator implements SkillFactory.SkillCreator {

    /**
     * Also serves as the skill's fallback id when its configuration has none.
     */
    public static final String BRIDGE_SKILL_NAME = "html-template-report-generation";

    private static final String NAME_KEY =
            "Fine-Plugin-ChatBI_Dora_Html_Template_Report_Generation_Skill_Name";
    private static final String DESCRIPTION_KEY =
            "Fine-Plugin-ChatBI_Dora_Html_Template_Report_Generation_Skill_Description";

    @Override
    public SkillScenarioType getScenarioType() {
        return SkillScenarioType.HTML_TEMPLATE_REPORT_GENERATION;
    }

    @Override
    public SkillBean getTemplate() {
        // Defaults to the China locale, matching the skill's own locale-less getters.
        return getTemplate(Locale.CHINA);
    }

    @Override
    public SkillBean getTemplate(@NotNull Locale locale) {
        return SkillBean.builder()
                .id(BRIDGE_SKILL_NAME)
                .name(DoraI18nUtils.getText(locale, NAME_KEY))
                .description(DoraI18nUtils.getText(locale, DESCRIPTION_KEY))
                .skillType(SkillType.CUSTOM)
                .category(SkillScenarioType.HTML_TEMPLATE_REPORT_GENERATION)
                .skillCategory(SkillCategoryType.REPORT_GENERATION)
                .build();
    }

    @Override
    public Skill create(SkillBean config) {
        // Passes the configuration through unchanged, null included; the skill fills missing
        // fields from defaults.
        return new HtmlTemplateReportGenerationSkill(config);
    }
}
