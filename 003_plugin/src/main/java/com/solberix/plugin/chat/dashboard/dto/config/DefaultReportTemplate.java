/*
 * Defines the built-in report templates, each holding a fixed id and three message keys rather
 * than display text. getGlobalReportTemplateDTO resolves the keys for a locale and packs them with
 * the id into a ReportTemplateDTO, getAllDefaultTemplates does this for every constant, and
 * getById maps a stored id back to its constant.
 */
package com.solberix.plugin.chat.dashboard.dto.config;

import com.solberix.common.api.provider.ProviderFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * 内置默认报告模板
 */
public enum DefaultReportTemplate {
    /**
     * 经营概况
     */
    SUMMARY(
            "DefaultReportTemplate_SUMMARY",
            "Fine-Plugin-ChatBI_Default_Report_Template_Name_SUMMARY",
            "Fine-Plugin-ChatBI_Default_Report_Template_Insight_Ideas_SUMMARY",
            "Fine-Plugin-ChatBI_Default_Report_Template_Output_Requirement_SUMMARY"
    ),

    /**
     * 归因分析
     */
    ATTRIBUTION(
            "DefaultReportTemplate_ATTRIBUTION",
            "Fine-Plugin-ChatBI_Default_Report_Template_Name_ATTRIBUTION",
            "Fine-Plugin-ChatBI_Default_Report_Template_Insight_Ideas_ATTRIBUTION",
            "Fine-Plugin-ChatBI_Default_Report_Template_Output_Requirement_ATTRIBUTION"
    ),

    /**
     * 对比分析
     */
    COMPARE(
            "DefaultReportTemplate_COMPARE",
            "Fine-Plugin-ChatBI_Default_Report_Template_Name_COMPARE",
            "Fine-Plugin-ChatBI_Default_Report_Template_Insight_Ideas_COMPARE",
            "Fine-Plugin-ChatBI_Default_Report_Template_Output_Requirement_COMPARE"
    );

    /**
     * Stable identifier, copied unchanged into templateId and matched by getById.
     */
    private final String id;
    /**
     * This and the next two fields hold message keys, not text; they become readable text only
     * when a DTO is built for a locale.
     */
    private final String templateName;
    private final String insightIdeas;
    private final String outputRequirement;

    DefaultReportTemplate(String id, String templateName, String insightIdeas, String outputRequirement) {
        this.id = id;
        this.templateName = templateName;
        this.insightIdeas = insightIdeas;
        this.outputRequirement = outputRequirement;
    }

    public ReportTemplateDTO getGlobalReportTemplateDTO(Locale locale) {
        ReportTemplateDTO reportTemplateDTO = new ReportTemplateDTO();
        reportTemplateDTO.setTemplateId(id);
        // Each lookup uses the caller's locale, so one constant yields different text per locale;
        // businessKnowledge and uploadedFile stay unset.
        reportTemplateDTO.setTemplateName(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale,templateName));
        reportTemplateDTO.setInsightIdeas(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale,insightIdeas));
        reportTemplateDTO.setOutputRequirements(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale,outputRequirement));
        return reportTemplateDTO;
    }

    /**
     * Scans the constants in order and returns null rather than throwing for an unknown id; a null
     * argument also gives null, since value.id is the receiver of equals.
     */
    public static DefaultReportTemplate getById(String id) {
        for (DefaultReportTemplate value : DefaultReportTemplate.values()) {
            if (value.id.equals(id)) {
                return value;
            }
        }
        return null;
    }

    public static List<ReportTemplateDTO> getAllDefaultTemplates(Locale locale) {
        // Builds new DTOs on every call, in declaration order: SUMMARY, ATTRIBUTION, COMPARE.
        return Arrays.stream(DefaultReportTemplate.values())
                .map(defaultReportTemplate -> defaultReportTemplate.getGlobalReportTemplateDTO(locale))
                .collect(Collectors.toList());
    }
}
