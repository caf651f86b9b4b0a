package com.solberix.plugin.chat.dashboard.api.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetConditionResultBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetFilterContextBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses filter conditions for a report section. The result combines the global knowledge, the
 * task description, the background data, the user query and the widget filter contexts.
 */
public interface ReportConditionParser {

    /**
     * 综合过滤上下文、背景信息、用户请求解析过滤条件
     *
     * @param query                  用户查询/任务描述
     * @param globalKnowledge        全局知识
     * @param previousTaskDataBackground 前序任务的背景数据列表
     * @param taskDescription        任务描述
     * @param filterContextMap       过滤上下文Map（Key=widgetId，Value=ReportWidgetFilterContextBean）
     * @param llmConfig              LLM配置
     * @param locale                 语言环境
     * @return ReportWidgetConditionResultBean 解析后的过滤条件结果
     */
    ReportWidgetConditionResultBean parseCondition(
            String query,
            String globalKnowledge,
            List<ReportTaskDataBackgroundBean> previousTaskDataBackground,
            String taskDescription,
            Map<String, ReportWidgetFilterContextBean> filterContextMap,
            CopilotLLMConfigBean llmConfig,
            Locale locale);
}
