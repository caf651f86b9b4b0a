package com.solberix.plugin.chat.dashboard.api.report;

import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

/**
 * Chooses the charts that fit a section and returns their identifiers as strings, not the metadata
 * objects passed in.
 */
public interface ReportWidgetSelector {

    /**
     * 根据输入参数筛选合适的图表部件。
     * <p>
     * 该方法会综合考虑用户请求、全局知识、任务描述、图表元信息以及LLM语言环境，
     * 返回适合展示数据的图表列表。
     * </p>
     *
     * @param query              用户请求或查询内容
     * @param globalKnowledge    全局知识
     * @param dashboardWidgetSchemas 所有图表部件的元信息列表
     * @param taskDescription    任务描述
     * @param llmConfig          大语言模型配置信息
     * @param locale             当前语言环境
     * @return                   筛选出的图表列表
     */
    List<String> selectWidgets(
            String query,
            String globalKnowledge,
            List<ChartWidgetMetaInfo> dashboardWidgetSchemas,
            String taskDescription,
            CopilotLLMConfigBean llmConfig,
            Locale locale);
}
