package com.solberix.plugin.chat.dashboard.api.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetDataBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generates code for one report section from the widget data, global knowledge and background,
 * runs it, and returns the results keyed by name.
 */
public interface ReportCodeGenerator {

    /**
     * 生成章节代码并执行，返回执行结果
     */
    Map<String, Object> generateAndExecuteCode(
            String query,
            List<ReportWidgetDataBean> widgetDataList,
            String globalKnowledge,
            List<ReportTaskDataBackgroundBean> previousTaskDataBackground,
            String taskDescription,
            String writingContext,
            CopilotLLMConfigBean llmConfig,
            Locale locale);
}
