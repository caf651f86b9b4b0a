package com.solberix.plugin.chat.dashboard.api.report;

import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionResultBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

/**
 * 报告章节重写接口
 * 用于对用户提交的报告章节进行rewrite
 */
public interface ReportSectionRewriter {
    /**
     * 重写多个报告章节
     *
     * @param query 用户最新的完整查询
     * @param sections 需要重写的章节信息列表
     * @param llmConfig 大语言模型配置信息
     * @param locale 当前语言环境
     * @return 重写后的章节结果列表
     */
    List<ReportRewriteSectionResultBean> rewriteSections(
            String query,
            List<ReportRewriteSectionInfoBean> sections,
            CopilotLLMConfigBean llmConfig,
            Locale locale);
}
