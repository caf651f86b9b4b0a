/*
 * Defines three built-in report skill templates, each holding a fixed template id and
 * internationalization keys for its name, description and content prompt. toTemplateDTO resolves
 * each key to text for the requested locale through the platform's international provider.
 * getAllTemplates turns every constant into such a DTO in one pass. Because only keys are stored,
 * the same constants can serve any language.
 */
package com.solberix.plugin.dora.agent.service.report;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.dora.agent.service.dto.ReportSkillTemplateDTO;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Dora 报告 Skill 内置模板枚举。
 */
public enum ReportSkillBuiltinTemplate {
    /**
     * 内置模板：总结分析。
     */
    SUMMARY(
            "ReportSkillTemplate_SUMMARY",
            "Fine-Plugin-ChatBI_Dora_Report_Skill_Template_Name_SUMMARY",
            "Fine-Plugin-ChatBI_Dora_Report_Skill_Template_Description_SUMMARY",
            "Fine-Plugin-ChatBI_Dora_Report_Skill_Template_Content_Prompt_SUMMARY"
    ),
    /**
     * 内置模板：归因分析。
     */
    ATTRIBUTION(
            "ReportSkillTemplate_ATTRIBUTION",
            "Fine-Plugin-ChatBI_Dora_Report_Skill_Template_Name_ATTRIBUTION",
            "Fine-Plugin-ChatBI_Dora_Report_Skill_Template_Description_ATTRIBUTION",
            "Fine-Plugin-ChatBI_Dora_Report_Skill_Template_Content_Prompt_ATTRIBUTION"
    ),
    /**
     * 内置模板：对比分析。
     */
    COMPARE(
            "ReportSkillTemplate_COMPARE",
            "Fine-Plugin-ChatBI_Dora_Report_Skill_Template_Name_COMPARE",
            "Fine-Plugin-ChatBI_Dora_Report_Skill_Template_Description_COMPARE",
            "Fine-Plugin-ChatBI_Dora_Report_Skill_Template_Content_Prompt_COMPARE"
    );

    /**
     * 模板 ID。
     */
    private final String templateId;

    /**
     * 模板名称国际化键。
     */
    private final String templateNameKey;

    /**
     * 模板描述国际化键。
     */
    private final String templateDescriptionKey;

    /**
     * 内容生成提示词国际化键。
     */
    private final String contentPromptKey;

    /**
     * Only keys are stored, never resolved text; localization is deferred until a DTO is
     * requested.
     */
    ReportSkillBuiltinTemplate(String templateId, String templateNameKey, String templateDescriptionKey, String contentPromptKey) {
        this.templateId = templateId;
        this.templateNameKey = templateNameKey;
        this.templateDescriptionKey = templateDescriptionKey;
        this.contentPromptKey = contentPromptKey;
    }

    /**
     * 转换为 DTO。
     *
     * @param locale 国际化语言
     * @return 模板 DTO
     */
    public ReportSkillTemplateDTO toTemplateDTO(Locale locale) {
        // The template id is copied unchanged, while the name, description and prompt are looked
        // up fresh on each call for the given locale.
        return ReportSkillTemplateDTO.builder()
                .templateId(this.templateId)
                .templateName(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, this.templateNameKey))
                .templateDescription(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, this.templateDescriptionKey))
                .contentPrompt(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, this.contentPromptKey))
                .build();
    }

    /**
     * 获取所有模板 DTO 列表。
     *
     * @param locale 国际化语言
     * @return 模板 DTO 列表
     */
    public static List<ReportSkillTemplateDTO> getAllTemplates(Locale locale) {
        // values() keeps declaration order, so the list always holds three DTOs in the order
        // SUMMARY, ATTRIBUTION, COMPARE.
        return Arrays.stream(values()).map(item -> item.toTemplateDTO(locale)).collect(Collectors.toList());
    }
}
