package com.solberix.plugin.dora.agent.service.report;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.dto.report.ReportOutlineDashboardSelectDTO;
import com.solberix.plugin.dora.agent.service.dto.ReportSkillTemplateDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Report Skill configuration service. User prompt and the uploaded report's attachment id may be
 * null when generating. Built-in templates are localized by the locale passed on each call.
 */
public interface ReportSkillConfigService {

    /**
     * 根据用户上传的报告大纲生成 Skill 配置
     *
     * @param userPrompt        用户提示词，可为空
     * @param attachmentId  上传报告的附件ID，可为空
     * @param selectedDashboards 分析仪表板选择项目
     * @param llmConfigId  模型配置ID
     * @param userAuthority  当前用户
     * @return 生成的 Skill 配置
     */
    SkillDTO generateReportOutlineConfigByUploadedReport(@Nullable String userPrompt,
                                                         @Nullable String attachmentId,
                                                         List<ReportOutlineDashboardSelectDTO> selectedDashboards,
                                                         @Nullable String llmConfigId,
                                                         UserAuthority userAuthority);

    /**
     * 获取内置报告模板
     *
     * @param locale 国际化语言
     * @return 内置模板 DTO 列表
     */
    List<ReportSkillTemplateDTO> getBuiltinReportTemplates(Locale locale);
}
