/*
 * Adapts a configured SkillBean to the Skill interface for report generation. It passes the bean's
 * id through and fills in localized defaults when the bean's name or description is empty. Both
 * description methods build the text the agent reads when choosing a tool: an optional
 * user-written section under a heading, then a fixed Chinese capability section. That section
 * states when to call this skill and when to defer to the report-modification or
 * HTML-page-generation skills instead. The locale-free variants use Locale.CHINA for the name
 * fallback and add no default description. The wrapped bean is held by reference and returned
 * as-is from getConfig.
 */
package com.solberix.plugin.dora.agent.service.skill.report;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.stable.StringUtils;

import java.util.Locale;

public class ReportSKill implements Skill {

    private final SkillBean skillBean;

    public ReportSKill(SkillBean skillBean) {
        this.skillBean = skillBean;
    }

    @Override
    public String getId() {
        return skillBean.getId();
    }

    @Override
    public String getName() {
        // An empty name falls back to the default name text in Locale.CHINA, whatever locale the
        // caller works in; a non-empty bean name is returned unchanged for every locale.
        if (StringUtils.isEmpty(skillBean.getName())) {
            return DoraI18nUtils.getText(Locale.CHINA, "Fine-Plugin-ChatBI_Dora_Report_Default_Skill_Name");
        }
        return skillBean.getName();
    }

    @Override
    public String getName(Locale locale) {
        if (StringUtils.isEmpty(skillBean.getName())) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Report_Default_Skill_Name");
        }
        return skillBean.getName();
    }

    @Override
    public String getDescription() {
        String userDescription = skillBean.getDescription();

        // 混入tool通用的属性 - 拼接上tool描述
        StringBuilder descriptionBuilder = new StringBuilder();
        // Without a user description the result starts directly with the capability heading;
        // unlike getDescription(Locale), no default description text is inserted here.
        if (!StringUtils.isEmpty(userDescription)) {
            descriptionBuilder.append("# 报告技能描述\n").append(userDescription).append("\n");
        }

        descriptionBuilder.append("# tool能力\n\n")
                .append("1、用于生成完整报告，基于已配置的报告大纲和数据源进行报告生成。\n")
                .append("2、适用场景：用户提出“生成/再生成/重新生成 xxx 报告、分析总结”等请求。\n")
                .append("3、不适用场景：若用户要求补充、改写、润色、删改已有报告的某段内容，不应再次调用本skill，而应调用报告修改skill。\n")
                .append("4、只要用户意图是“生成报告”，即使当前会话中已经生成过同名或同条件报告，也必须再次调用本skill，禁止直接复述历史报告内容。历史报告仅可用于上下文理解，不可直接作为当前轮次的报告生成结果。\n")
                .append("5、纯“生成报告/分析总结/重新生成报告”场景下，只调用本skill产出完整报告即可，不要默认追加 html页面生成 skill。\n")
                .append("6、只有当用户明确要求将报告进一步页面化、可视化、美化、调整风格或输出为 HTML 展示稿时，才应由 Agent 在报告生成后另行调用 html页面生成 skill。\n")
                .append("7、禁止把“生成报告”自动等同于“生成 HTML 报告页面”；除非用户明确提出页面化或视觉化诉求，否则不要补做 html报告步骤。\n")
                .append("8、如果用户要修改的是报告内容本身，如补充分析、调整标题结论、改写文案、增删段落，应先调用报告修改 skill 修改 REPORT；只有用户同时明确要求视觉化结果时，才在修改后继续调用 html页面生成 skill 重新生成 HTML 展示稿。\n");

        return descriptionBuilder.toString();
    }

    @Override
    public String getDescription(Locale locale) {
        String userDescription = skillBean.getDescription();

        StringBuilder descriptionBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(userDescription)) {
            descriptionBuilder.append("# 报告技能描述\n").append(userDescription).append("\n");
        } else {
            // Only reached when the bean has no description; the localized default is appended
            // without the heading, and is skipped entirely if the lookup yields empty text.
            String defaultDescription = DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Report_Default_Skill_Description");
            if (StringUtils.isNotEmpty(defaultDescription)) {
                descriptionBuilder.append(defaultDescription).append("\n");
            }
        }

        // This is the same capability text as in getDescription(), so an edit to one needs the
        // same edit to the other for the agent to see identical routing rules in either variant.
        descriptionBuilder.append("# tool能力\n\n")
                .append("1、用于生成完整报告，基于已配置的报告大纲和数据源进行报告生成。\n")
                .append("2、适用场景：用户提出“生成/再生成/重新生成 xxx 报告、分析总结”等请求。\n")
                .append("3、不适用场景：若用户要求补充、改写、润色、删改已有报告的某段内容，不应再次调用本skill，而应调用报告修改skill。\n")
                .append("4、只要用户意图是“生成报告”，即使当前会话中已经生成过同名或同条件报告，也必须再次调用本skill，禁止直接复述历史报告内容。历史报告仅可用于上下文理解，不可直接作为当前轮次的报告生成结果。\n")
                .append("5、纯“生成报告/分析总结/重新生成报告”场景下，只调用本skill产出完整报告即可，不要默认追加 html页面生成 skill。\n")
                .append("6、只有当用户明确要求将报告进一步页面化、可视化、美化、调整风格或输出为 HTML 展示稿时，才应由 Agent 在报告生成后另行调用 html页面生成 skill。\n")
                .append("7、禁止把“生成报告”自动等同于“生成 HTML 报告页面”；除非用户明确提出页面化或视觉化诉求，否则不要补做 html报告步骤。\n")
                .append("8、如果用户要修改的是报告内容本身，如补充分析、调整标题结论、改写文案、增删段落，应先调用报告修改 skill 修改 REPORT；只有用户同时明确要求视觉化结果时，才在修改后继续调用 html页面生成 skill 重新生成 HTML 展示稿。\n");

        return descriptionBuilder.toString();
    }

    @Override
    public SkillType getSkillType() {
        // Every instance reports CUSTOM, independent of the skillType stored in the wrapped bean.
        return SkillType.CUSTOM;
    }

    @Override
    public SkillBean getConfig() {
        return skillBean;
    }
}
