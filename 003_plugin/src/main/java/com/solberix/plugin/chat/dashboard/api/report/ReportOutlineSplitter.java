package com.solberix.plugin.chat.dashboard.api.report;

import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSplitResultBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.Locale;

/**
 * Splits the complete outline held in the report configuration into parts.
 */
public interface ReportOutlineSplitter {

    /**
     * 拆解报告大纲
     *
     * @param query         用户查询
     * @param reportOutlineConfigBean 报告配置，含完整的报告大纲
     * @param llmConfig     LLM配置
     * @param locale        语言环境
     * @return 拆解结果
     */
    ReportOutlineSplitResultBean splitReportOutline(String query, ReportOutlineConfigBean reportOutlineConfigBean, CopilotLLMConfigBean llmConfig, Locale locale);
}
