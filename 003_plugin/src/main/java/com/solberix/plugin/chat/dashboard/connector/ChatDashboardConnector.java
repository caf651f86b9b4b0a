/*
 * Declares the non-streaming operations the dashboard chat feature uses, each returning its result
 * directly. All methods except vectorize take a CopilotLLMConfigBean, and the outline, section,
 * widget, code, opening and rewrite methods also take a Locale. The report methods share types
 * that let one result feed another. A String outline fits the reportOutline parameters,
 * ReportTaskDataBackgroundBean lists appear in parseCondition, generateAndExecuteCode and
 * generateSectionReportContent, and a globalKnowledge string recurs across the section steps. The
 * earlier methods cover query analysis, reranking, condition parsing, conclusions and vectorizing
 * subject metadata.
 */
package com.solberix.plugin.chat.dashboard.connector;

import com.solberix.plugin.chat.dashboard.api.learning.vector.DashboardVectorResult;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.bean.ReportUserInputBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOpeningInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSkillInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSplitBlockBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportSectionPlanBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetConditionResultBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetDataBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetFilterContextBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWritingInstructionsBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionResultBean;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FilterWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.conversation.connector.bean.DashboardInfo;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface ChatDashboardConnector {

    /**
     * Takes a list of terms alongside the raw query string and returns a single QueryIntention.
     */
    QueryIntention queryAnalyze(List<String> terms, String query, CopilotLLMConfigBean llmConfig);

    /**
     * Takes the query with a QueryMetaResult and returns a RerankResult; no Locale is passed.
     */
    RerankResult resultRerank(String query, QueryMetaResult queryMetaResult, CopilotLLMConfigBean llmConfig);

    /**
     * Overload of parseCondition. This one works from a query and filter widgets and
     * returns plain conditions. The seven-argument form returns a ReportWidgetConditionResultBean.
     */
    List<QueryCondition> parseCondition(String query,
                                        List<FilterWidgetMetaInfo> filterWidgets,
                                        CopilotLLMConfigBean llmConfig);

    /**
     * Takes the query, a list of the QueryCondition type the three-argument parseCondition
     * returns, and a DashboardInfo, and returns a single String.
     */
    String conclusion(String query, List<QueryCondition> queryConditions, DashboardInfo dashboardInfo,
                      CopilotLLMConfigBean llmConfig);

    /**
     * Takes only subject resource metadata and returns a list of DashboardVectorResult; it is the
     * one method here without a CopilotLLMConfigBean.
     */
    List<DashboardVectorResult> vectorize(List<SubjectResourceMetaInfo> subjectResourceMetaInfos);

    /**
     * Takes the scenario strings and the query and returns one String.
     */
    String matchScenario(List<String> scenarios, String query, CopilotLLMConfigBean llmConfig);

    /**
     * Works from a ReportUserInputBean instead of a plain query string and returns a String.
     */
    String classifyTemplate(ReportUserInputBean userInput,
                                              CopilotLLMConfigBean llmConfig);

    /**
     * Has the same filter-widget input and result type as the three-argument parseCondition, but
     * is driven by a ReportUserInputBean.
     */
    List<QueryCondition> parsePromptConditions(ReportUserInputBean reportInput,
                                                          List<FilterWidgetMetaInfo> filterWidgets,
                                                          CopilotLLMConfigBean llmConfig);

    /**
     * Returns the outline as a String, which is the type that the reportOutline parameters of
     * splitReportOutline and generateReportOpening take.
     */
    String generateReportOutline(String query, String userPrompt,
                                            List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos,
                                            CopilotLLMConfigBean llmConfig, Locale locale);

    /**
     * Takes the same inputs as generateReportOutline, with the uploaded report in place of the
     * query, but returns a ReportOutlineSkillInfoBean instead of a plain string.
     */
    ReportOutlineSkillInfoBean generateReportOutlineByUploadedReport(String uploadedReport,
                                                                                   String userPrompt,
                                                                                   List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos,
                                                                                   CopilotLLMConfigBean llmConfig,
                                                                                   Locale locale);

    /**
     * Takes the outline together with prepared ReportOutlineSplitBlockBean entries and returns
     * only Boolean flags, not new blocks.
     */
    List<Boolean> splitReportOutline(String query,
                                     String reportOutline,
                                     String globalKnowledge,
                                     List<ReportOutlineSplitBlockBean> splitBlocks,
                                     CopilotLLMConfigBean llmConfig, Locale locale);

    /**
     * Works on one sectionOutline string rather than the full outline and returns a
     * ReportSectionPlanBean.
     */
    ReportSectionPlanBean generateSectionPlan(String query,
                                                           String sectionOutline,
                                                           List<ChartWidgetMetaInfo> dashboardWidgetSchemas,
                                                           String globalKnowledge,
                                                           CopilotLLMConfigBean llmConfig,
                                                           Locale locale);

    /**
     * Takes the same widget schema list as generateSectionPlan plus a taskDescription, and returns
     * a list of Strings.
     */
    List<String> selectWidgets(String query,
                                      String globalKnowledge,
                                      List<ChartWidgetMetaInfo> dashboardWidgetSchemas,
                                      String taskDescription,
                                      CopilotLLMConfigBean llmConfig,
                                      Locale locale);

    /**
     * Unlike the three-argument overload, it takes filter context per widget keyed by String and
     * the earlier task backgrounds, and returns a ReportWidgetConditionResultBean.
     */
    ReportWidgetConditionResultBean parseCondition(String query,
                            String globalKnowledge,
                            List<ReportTaskDataBackgroundBean> previousTaskDataBackground,
                            String taskDescription,
                            Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap,
                            CopilotLLMConfigBean llmConfig,
                            Locale locale);

    /**
     * Returns a loosely typed Map<String, Object>, and is the one method that takes
     * ReportWidgetDataBean entries and a writingContext string.
     */
    Map<String, Object> generateAndExecuteCode(String query,
                                               List<ReportWidgetDataBean> widgetDataBeans, String globalKnowledge,
                                               List<ReportTaskDataBackgroundBean> previousTaskDataBackground,
                                               String taskDescription,
                                               String writingContext,
                                               CopilotLLMConfigBean llmConfig,
                                               Locale locale);

    /**
     * sectionDataBackground has the same type that other methods take as
     * previousTaskDataBackground.
     */
    String generateSectionReportContent(String query,
                                        String globalKnowledge,
                                        List<ReportTaskDataBackgroundBean> sectionDataBackground,
                                        ReportWritingInstructionsBean writingInstructions, CopilotLLMConfigBean llmConfig, Locale locale);

    /**
     * Takes only the query and the outline, with no widget or background data, and returns a
     * ReportOpeningInfoBean.
     */
    ReportOpeningInfoBean generateReportOpening(String query,
                                                String reportOutline,
                                                CopilotLLMConfigBean llmConfig,
                                                Locale locale);

    /**
     * Handles a list of sections in one call, with the query, and returns a list of
     * ReportRewriteSectionResultBean.
     */
    List<ReportRewriteSectionResultBean> rewriteSections(String query, List<ReportRewriteSectionInfoBean> sections,
                                                         CopilotLLMConfigBean llmConfig, Locale locale);

}
