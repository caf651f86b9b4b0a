package com.solberix.plugin.chat.dashboard.report;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOpeningInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSplitResultBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportPreparedSectionBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportSectionPlanBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetConditionResultBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetDataBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWritingInstructionsBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionResultBean;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * LLM-backed steps for building a report from dashboards. LLM-facing methods take the user query
 * plus an LLM config and client locale that are passed through to the model.
 */
public interface DashboardReportAssistant {

    /**
     * Takes an existing outline config and returns one of the same type, using the chart widget
     * metadata as the material the outline can draw on.
     */
    ReportOutlineConfigBean generateReportOutlineConfig(
            String                                    userQuery,
            ReportOutlineConfigBean originReportOutlineConfigBean,
            List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos,
            CopilotLLMConfigBean llmConfig, Locale clientLocale);

    /**
     * 生成报告导语信息。
     *
     * 该方法根据用户的查询内容、报告大纲以及透传的 LLM 相关信息，
     * 调用 LLM 来生成报告的导语。
     *
     * @param userQuery 业务用户的原始问题与补充信息，用于推断用户想了解的业务目标
     * @param reportOutline 报告大纲
     * @param llmConfig LLM 配置信息，透传给 LLM
     * @return 报告导语信息
     */
    ReportOpeningInfoBean generateReportOpening(
            String userQuery,
            String reportOutline,
            CopilotLLMConfigBean llmConfig, Locale clientLocale);

    /**
     * Splits an outline config into a split result. It takes the same query, config and locale
     * inputs as outline generation.
     */
    ReportOutlineSplitResultBean splitReportOutline(
            String userQuery,
            ReportOutlineConfigBean outlineConfig,
            CopilotLLMConfigBean llmConfig, Locale clientLocale);

    /**
     * Produces a plan for one section. The section outline, candidate widget metadata and the
     * global knowledge are supplied.
     */
    ReportSectionPlanBean generateSectionPlan(
            String                   userQuery,
            String                   sectionOutline,
            List<ChartWidgetMetaInfo> dashboardWidgetSchemas,
            String                   globalKnowledge,
            CopilotLLMConfigBean     llmConfig, Locale clientLocale);

    /**
     * Returns widget IDs as plain strings for the given task description. Candidates come from the
     * supplied widget metadata list.
     */
    List<String> selectWidgets(
            String                 userQuery,
            String                 taskDescription,
            List<ChartWidgetMetaInfo> dashboardWidgetSchemas,
            String                 globalKnowledge,
            CopilotLLMConfigBean   llmConfig, Locale clientLocale);

    /**
     * Receives the global knowledge, the task description and the widget IDs already included. It
     * also receives the prepared section and the task data background list.
     */
    ReportWidgetConditionResultBean parseCondition(
            String                          userQuery,
            String                          globalKnowledge,
            List<ReportTaskDataBackgroundBean> previousTaskDataBackground,
            String                          taskDescription,
            List<String>                 includedWidgetIdList,
            ReportPreparedSectionBean         preparedSectionBean,
            CopilotLLMConfigBean            llmConfig, Locale clientLocale);

    /**
     * 生成并执行报告分析代码
     *
     * @param userQuery              用户查询问题
     * @param fetchedReportWidgetData 组件数据信息列表
     * @param globalKnowledge        全局知识
     * @param previousTaskDataBackground 任务执行的数据背景信息列表
     * @param taskDescription        任务描述
     * @param writingContext         写作上下文
     * @param llmConfig              LLM配置
     * @return 分析代码执行结果信息
     */
    Map<String, Object> generateAndExecuteReportCode(
            String                             userQuery,
            List<ReportWidgetDataBean>         fetchedReportWidgetData,
            String                             globalKnowledge,
            List<ReportTaskDataBackgroundBean> previousTaskDataBackground,
            String                             taskDescription,
            String                             writingContext,
            CopilotLLMConfigBean               llmConfig, Locale clientLocale);

    /**
     * Returns the section text as a single string. It is built from the global knowledge, the
     * section's data background and the writing instructions.
     */
    String generateSectionReport(
            String                             userQuery,
            String                             globalKnowledge,
            List<ReportTaskDataBackgroundBean> sectionDataBackground,
            ReportWritingInstructionsBean        reportWritingInstructions,
            CopilotLLMConfigBean               llmConfig, Locale clientLocale);

    /**
     * The filter conditions are a flat name-to-value map. The report ID and widget name select one
     * chart, and the user authority is passed alongside them.
     */
    BIResult getDashboardChartResult(String reportId, String widgetName, Map<String, Object> filterConditions, UserAuthority userAuthority);

    /**
     * 查询仪表盘数据
     *
     * @param widgetId        组件ID
     * @param filterCondition 条件
     * @param userAuthority   用户权限
     * @param reportId        报告ID
     */
    Map<String, ChartDataBean> getDashboardData(@Nullable String widgetId, Map<String, Object> filterCondition, UserAuthority userAuthority, String reportId);


    /**
     * 生成Excel附件ID
     *
     * @param chartDataBean 图表数据
     * @param widgetName    组件名，用作文件名
     * @return 附件ID
     */
    String generateExcelAttachmentId(ChartDataBean chartDataBean, String widgetName);


    /**
     * 批量改写报告章节
     * <p>
     * 接收一批待改写的章节及其用户指令，调用大模型完成内容改写。
     *
     * @param userQuery            用户最新的完整查询
     * @param sections             待改写章节批量请求
     * @param llmConfig            LLM 配置透传
     * @param clientLocale         客户端语言区域
     * @return 每个章节的改写结果列表
     */
    List<ReportRewriteSectionResultBean> rewriteSections(
        String userQuery,
        List<ReportRewriteSectionInfoBean> sections,
        CopilotLLMConfigBean llmConfig, Locale clientLocale);
}
