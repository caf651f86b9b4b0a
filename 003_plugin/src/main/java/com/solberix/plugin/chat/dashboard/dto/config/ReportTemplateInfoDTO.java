package com.solberix.plugin.chat.dashboard.dto.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 报告模板信息
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportTemplateInfoDTO {
    /**
     * 用户报告模板最大数量
     */
    private int maxTemplateCount;

    /**
     * 默认报告模板列表
     */
    private List<ReportTemplateDTO> defaultReportTemplates;

    /**
     * 系统级报告模板列表
     */
    private List<ReportTemplateDTO> systemReportTemplates;

    /**
     * 用户级报告模板列表
     */
    private List<ReportTemplateDTO> userReportTemplates;
}
