/*
 * Implements the dashboard report assistant that the report pipeline calls for its steps: outline
 * generation, opening text, outline splitting, section planning, widget selection, condition
 * parsing, code generation and execution, section writing and section rewriting. Those steps are
 * delegated to generator components obtained from the shared DashboardReportModule bean. Most of
 * them are wrapped in a loop that catches AIServerError; after the last attempt they either throw
 * or return an empty result. Separately, it renders one widget's preview result through the export
 * pipeline, fetches widget data through a query tool with retries, and turns column-oriented chart
 * data into an Excel attachment.
 */
package com.solberix.plugin.chat.dashboard.report;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.bo.subject.SubjectBO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.impl.service.export.ExportParameter;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.impl.helper.ReportBeanUtils;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolBean;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolBeanCreator;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolFactory;
import com.solberix.dashboard.impl.service.export.creator.FineReportExportManager;
import com.solberix.dashboard.impl.service.export.graphics.builder.ScheduleExportBean;
import com.solberix.dashboard.impl.service.export.graphics.builder.TemplateExportGeneratorFactory;
import com.solberix.dashboard.impl.service.export.graphics.builder.TemplateImageExportGenerator;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.ai.base.agent.tool.impl.FineDashboardQueryTool;
import com.solberix.plugin.chat.dashboard.api.report.DashboardReportModule;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDataSourceConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOpeningInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineHeadingMetaBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSplitResultBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportPreparedSectionBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportSectionPlanBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetConditionResultBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetDataBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetFilterContextBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWritingInstructionsBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionResultBean;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;
import com.fr.cache.Attachment;
import com.fr.cache.type.AttachmentScope;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.fr.third.v2.com.alibaba.excel.ExcelWriter;
import com.fr.third.v2.com.alibaba.excel.write.metadata.WriteSheet;
import com.fr.web.AttachmentHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineDashboardReportAssistant implements DashboardReportAssistant {
    /**
     * Key of the only data source config that survives outline regeneration; every other entry of
     * the original config map is dropped by generateReportOutlineConfig.
     */
    private static final String GLOBAL_REPORT_DATA_SOURCE = "GLOBAL_REPORT_DATA_SOURCE";
    /**
     * Matches a whole line holding only a HeadingMeta tag with a quoted headingId, self-closing or
     * not, plus its trailing line break; multiline mode lets ^ match at each line start, so tags
     * on their own lines are removed without leaving blank lines.
     */
    private static final Pattern HEADING_META_TAG_PATTERN = Pattern.compile("(?m)^\\s*<HeadingMeta\\s+headingId\\s*=\\s*\"[^\"]+\"\\s*/?>\\s*(?:\\R)?");
    private static final String DEFAULT_SHEET_NAME = "Data";
    private static final String DEFAULT_FILE_NAME = "report-download-file";
    private static final String DEFAULT_COLUMN_NAME = "column";
    /**
     * Row cap handed to the query tool with every widget data fetch.
     */
    private static final Integer DETAIL_TABLE_MAX_ROWS = 100000;
    /**
     * Total attempts, not extra retries: loops run i = 0 and 1, so an LLM step is called at most
     * twice.
     */
    private static final int MAX_REPORT_LLM_RETRY = 2;
    /**
     * Total fetch attempts: getDashboardData calls the query tool at most three times.
     */
    private static final int MAX_FETCH_DATA_RETRY = 3;
    /**
     * Resolved once when the assistant is constructed, so the module bean must already be
     * registered in ConversationContext at that point.
     */
    private final DashboardReportModule dashboardReportModule = ConversationContext.getBean(DashboardReportModule.class);
    private final FineDashboardQueryTool dashboardQueryTool = new FineDashboardQueryTool();

    /**
     * Builds a full template pool for the report under the user's VIEW authority, wraps it in an
     * image export generator and returns the preview result of the first widget whose name equals
     * widgetName. Returns null when the report bean, the report BO or its owning subject is
     * absent, when widgetName is empty, or when no widget matches; any exception is logged and
     * rethrown wrapped in a RuntimeException.
     */
    @Override
    public BIResult getDashboardChartResult(String reportId, String widgetName, Map<String, Object> conditions, UserAuthority userAuthority) {
        try {
            // Conditions are converted first so the export parameters below carry them as refer
            // parameters, which is how the filters reach the rendered widget.
            Hashtable<String, String[]> conditionParams = DashboardBIInfoHelper.getConditionParams(conditions);
            Optional<ReportBean> optionalReportBean = ReportBeanUtils.getReportBean(reportId);
            if (!optionalReportBean.isPresent()) {
                FineLoggerFactory.getLogger().error("[DashboardBIInfoHelper] report absent, report id: {}", reportId);
                return null;
            }
            ReportBean reportBean = optionalReportBean.get();
            FineReportPoolBean fineReportPoolBean = FineReportPoolBeanCreator.create(reportBean, userAuthority, FineReportEntryType.VIEW);
            FineReportPool reportPool = FineReportPoolFactory.templateFullPool(fineReportPoolBean);
            ExportParameter parameter = new ExportParameter();
            parameter.setUserAuthority(userAuthority);
            // The locale comes from the user's own info rather than a method argument, so preview
            // values are formatted for the requesting user.
            parameter.setParameters(new Parameters.Builder().setLocale(userAuthority.getInfo().userLocale())
                    .setRefer(conditionParams).build());
            // The subject id needed by the export manager is not on ReportBean, so the report is
            // looked up again in the configuration bundle.
            Optional<ReportBO> reportBOOptional = CommonConfBOManager.getBundle().reports().reportFromId(reportId);
            if (!reportBOOptional.isPresent()) {
                return null;
            }
            ReportBO reportBO = reportBOOptional.get();
            Optional<SubjectBO> belongSubject = reportBO.getBelongSubject();
            if (!belongSubject.isPresent()) {
                return null;
            }
            String subjectId = belongSubject.get().getId();
            ScheduleExportBean scheduleExportBean = new FineReportExportManager().getScheduleExportBean(userAuthority, parameter, subjectId, reportBean, reportPool);
            // try-with-resources closes the generator on every exit path, including the early
            // return of the preview result.
            try (TemplateImageExportGenerator generator = TemplateExportGeneratorFactory.create(scheduleExportBean)) {
                Map<String, WidgetBean> widgets = generator.getWidgets();
                if (StringUtils.isNotEmpty(widgetName)) {
                    // Matching is by widget name, not id; if names repeat, the first one met in
                    // the map's iteration order wins.
                    Optional<WidgetBean> widgetBeanOptional = widgets.values().stream().filter(candidate -> StringUtils.equals(candidate.getName(), widgetName)).findFirst();
                    if (widgetBeanOptional.isPresent()) {
                        WidgetBean widgetBean = widgetBeanOptional.get();
                        return DashboardBIInfoHelper.getPreviewResult(userAuthority, generator, reportPool, widgetBean);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ReportSkill] getDashboardChartResult error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the outline generator for a new outline, using the current outline with its HeadingMeta
     * tags stripped as the user prompt, then inserts fresh heading tags into the result. The
     * returned config copies isSectionConfig and labelConfigs from the original, keeps only the
     * global data source entry, and stores the tagged outline. originReportOutlineConfigBean must
     * not be null, since its getters are called directly.
     */
    @Override
    public ReportOutlineConfigBean generateReportOutlineConfig(String query,
                                                               ReportOutlineConfigBean originReportOutlineConfigBean,
                                                               List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos,
                                                               CopilotLLMConfigBean llmConfig,
                                                               Locale locale) {
        String reportOutline = originReportOutlineConfigBean.getReportOutline();
        String userPrompt = "";
        // A blank outline leaves the prompt empty. Example: "<HeadingMeta headingId=\"h1\"/>\n#
        // Sales" becomes "# Sales" after the tag line is removed and the text trimmed.
        if (StringUtils.isNotBlank(reportOutline)) {
            userPrompt = HEADING_META_TAG_PATTERN.matcher(reportOutline).replaceAll("").trim();
        }
        Map<String, ReportOutlineDataSourceConfigBean> globalDataSourceConfigs = new HashMap<>();
        Map<String, ReportOutlineDataSourceConfigBean> originDataSourceConfigs = originReportOutlineConfigBean.getDataSourceConfigs();
        // A null or global-less data source map is tolerated and yields an empty map in the
        // result.
        if (originDataSourceConfigs != null && originDataSourceConfigs.containsKey(GLOBAL_REPORT_DATA_SOURCE)) {
            globalDataSourceConfigs.put(GLOBAL_REPORT_DATA_SOURCE, originDataSourceConfigs.get(GLOBAL_REPORT_DATA_SOURCE));
        }
        FineLoggerFactory.getLogger().info("[DashboardReportAssistant] built {} dashboardChartWidgetMetaInfos for outline generation",
                dashboardChartWidgetMetaInfos == null ? 0 : dashboardChartWidgetMetaInfos.size());
        String generatedReportOutline = dashboardReportModule.getReportOutlineGenerator().generateReportOutline(query, userPrompt, dashboardChartWidgetMetaInfos, llmConfig, locale);
        FineLoggerFactory.getLogger().info("[DashboardReportAssistant] generateReportOutline result: {}", generatedReportOutline);
        // Only the tagged form of the generated outline is kept; the untagged text is used for
        // logging alone.
        ReportOutlineHeadingMetaBean headingMetaBean = ReportDashboardDataHelper.insertHeadingMetaTags(generatedReportOutline);
        String generatedReportOutlineWithHeadingMeta = headingMetaBean.getOutlineWithHeadingMeta();
        FineLoggerFactory.getLogger().info("[DashboardReportAssistant] generateReportOutline markdown result: {}", generatedReportOutlineWithHeadingMeta);
        Map<String, ReportOutlineDataSourceConfigBean> dataSourceConfigs = new HashMap<>(globalDataSourceConfigs);
        ReportOutlineConfigBean generatedReportOutlineConfigBean = new ReportOutlineConfigBean();
        generatedReportOutlineConfigBean.setIsSectionConfig(originReportOutlineConfigBean.getIsSectionConfig());
        generatedReportOutlineConfigBean.setDataSourceConfigs(dataSourceConfigs);
        generatedReportOutlineConfigBean.setLabelConfigs(originReportOutlineConfigBean.getLabelConfigs());
        generatedReportOutlineConfigBean.setReportOutline(generatedReportOutlineWithHeadingMeta);
        return generatedReportOutlineConfigBean;
    }

    /**
     * Blank or null outlines are normalised to the empty string so the opening generator never
     * receives null; no retry is done, so AIServerError reaches the caller.
     */
    @Override
    public ReportOpeningInfoBean generateReportOpening(String query,
                                                       String reportOutline,
                                                       CopilotLLMConfigBean llmConfig,
                                                       Locale locale) {
        String safeReportOutline = StringUtils.isBlank(reportOutline) ? "" : reportOutline;
        ReportOpeningInfoBean reportOpeningInfoBean = dashboardReportModule.getReportProcessTextGenerator().generateReportOpening(query, safeReportOutline, llmConfig, locale);
        FineLoggerFactory.getLogger().info("[DashboardReportAssistant] generateReportOpening result: {}", reportOpeningInfoBean);
        return reportOpeningInfoBean;
    }

    /**
     * Tries the splitter at most twice; only AIServerError is caught, so any other exception
     * propagates at once. After two failures it throws a RuntimeException naming the query.
     */
    @Override
    public ReportOutlineSplitResultBean splitReportOutline(String query, ReportOutlineConfigBean reportOutlineConfigBean, CopilotLLMConfigBean llmConfig, Locale locale) {
        for (int i = 0; i < MAX_REPORT_LLM_RETRY; i++) {
            try {
                ReportOutlineSplitResultBean reportOutlineSplitResultBean = dashboardReportModule.getReportOutlineSplitter().splitReportOutline(query, reportOutlineConfigBean, llmConfig, locale);
                FineLoggerFactory.getLogger().info("[DashboardReportAssistant] splitReportOutline result: {}", reportOutlineSplitResultBean);
                return reportOutlineSplitResultBean;
            } catch (AIServerError e) {
                FineLoggerFactory.getLogger().error("[DashboardReportAssistant] split report outline error", e);
            }
        }
        throw new RuntimeException("[DashboardReportAssistant] Failed to split report outline, query: " + query);
    }

    /**
     * Same retry shape as splitReportOutline: two attempts on AIServerError, then a
     * RuntimeException, so a failed plan stops the caller instead of yielding an empty plan.
     */
    @Override
    public ReportSectionPlanBean generateSectionPlan(String query, String sectionOutline, List<ChartWidgetMetaInfo> dashboardWidgetSchemas, String globalKnowledge, CopilotLLMConfigBean llmConfig, Locale locale) {
        for (int i = 0; i < MAX_REPORT_LLM_RETRY; i++) {
            try {
                ReportSectionPlanBean sectionPlanBean = dashboardReportModule.getReportSectionPlanner().generateSectionPlan(query, sectionOutline, dashboardWidgetSchemas, globalKnowledge, llmConfig, locale);
                FineLoggerFactory.getLogger().info("[DashboardReportAssistant] generateSectionPlan result: {}", sectionPlanBean);
                return sectionPlanBean;
            } catch (AIServerError e) {
                FineLoggerFactory.getLogger().error("[DashboardReportAssistant] generate section plan error", e);
            }
        }
        throw new RuntimeException("[DashboardReportAssistant] Failed to generate section plan, query: " + query);
    }

    /**
     * Unlike the planning steps, failure is not fatal here: after two AIServerErrors, or when the
     * selector returns null, an empty list is returned, so callers see "no widgets" in both cases.
     */
    @Override
    public List<String> selectWidgets(String query, String taskDescription, List<ChartWidgetMetaInfo> dashboardWidgetSchemas, String globalKnowledge, CopilotLLMConfigBean llmConfig, Locale locale) {
        for (int i = 0; i < MAX_REPORT_LLM_RETRY; i++) {
            try {
                // The selector takes its arguments in a different order from this method
                // (knowledge, schemas, then task description), so keep them aligned when editing.
                List<String> widgetIds = dashboardReportModule.getReportWidgetSelector().selectWidgets(query, globalKnowledge, dashboardWidgetSchemas, taskDescription, llmConfig, locale);
                FineLoggerFactory.getLogger().info("[DashboardReportAssistant] selectWidgets result: {}", widgetIds);
                return widgetIds == null ? Collections.emptyList() : widgetIds;
            } catch (AIServerError e) {
                FineLoggerFactory.getLogger().error("[DashboardReportAssistant] select widgets error", e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Translates the chosen widget ids into their filter contexts once, outside the loop, so both
     * attempts send the same map. After two AIServerErrors it returns a bean with an empty
     * condition map instead of throwing.
     */
    @Override
    public ReportWidgetConditionResultBean parseCondition(String query, String globalKnowledge, List<ReportTaskDataBackgroundBean> previousTaskDataBackground, String taskDescription, List<String> widgetIds, ReportPreparedSectionBean preparedSectionBean, CopilotLLMConfigBean llmConfig, Locale locale) {
        // Widgets without a known filter context are left out of the map and so get no parsed
        // conditions.
        Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap = buildWidgetFilterContextMap(widgetIds, preparedSectionBean);
        for (int i = 0; i < MAX_REPORT_LLM_RETRY; i++) {
            try {
                ReportWidgetConditionResultBean reportWidgetConditionResultBean = dashboardReportModule.getReportConditionParser().parseCondition(query, globalKnowledge, previousTaskDataBackground, taskDescription, widgetFilterContextMap, llmConfig, locale);
                FineLoggerFactory.getLogger().info("[DashboardReportAssistant] parseCondition result: {}", reportWidgetConditionResultBean);
                return reportWidgetConditionResultBean;
            } catch (AIServerError e) {
                FineLoggerFactory.getLogger().error("[ReportSkill] ai parse condition result error", e);
            }
        }
        return new ReportWidgetConditionResultBean(Collections.emptyMap());
    }

    /**
     * Two attempts on AIServerError, then a RuntimeException naming the query; the raw execution
     * result map is returned unchanged.
     */
    @Override
    public Map<String, Object> generateAndExecuteReportCode(String query, List<ReportWidgetDataBean> fetchedReportWidgetData, String globalKnowledge, List<ReportTaskDataBackgroundBean> previousTaskDataBackground, String taskDescription, String writingContext, CopilotLLMConfigBean llmConfig, Locale locale) {
        for (int i = 0; i < MAX_REPORT_LLM_RETRY; i++) {
            try {
                Map<String, Object> codeExecuteResult = dashboardReportModule.getReportCodeGenerator().generateAndExecuteCode(query, fetchedReportWidgetData, globalKnowledge, previousTaskDataBackground, taskDescription, writingContext, llmConfig, locale);
                FineLoggerFactory.getLogger().info("[DashboardReportAssistant] generateAndExecuteCode result: {}", codeExecuteResult);
                return codeExecuteResult;
            } catch (AIServerError e) {
                FineLoggerFactory.getLogger().error("[DashboardReportAssistant] ai get code result error", e);
            }
        }
        throw new RuntimeException("[DashboardReportAssistant] Failed to generate and execute report code, query: " + query);
    }

    /**
     * Single call with no retry loop, so any AIServerError from the writer propagates to the
     * caller.
     */
    @Override
    public String generateSectionReport(String query, String globalKnowledge, List<ReportTaskDataBackgroundBean> sectionDataBackground, ReportWritingInstructionsBean writingInstructions, CopilotLLMConfigBean llmConfig, Locale locale) {
        String sectionContent = dashboardReportModule.getReportContentWriter().writeSectionReport(query, globalKnowledge, sectionDataBackground, writingInstructions, llmConfig, locale);
        FineLoggerFactory.getLogger().info("[DashboardReportAssistant] writeSectionReport result: {}", sectionContent);
        return sectionContent;
    }

    /**
     * The given ids are original widget ids while the prepared section's filter contexts are keyed
     * by real ids, so each id is mapped back before lookup and the result is keyed by the original
     * id again. Example: ids ["w1"], mapping {"r9" to "w1"}, contexts {"r9" to ctx} give {"w1" to
     * ctx}. LinkedHashMap keeps the order of widgetIds; ids with no context are skipped.
     */
    private Map<String, ReportWidgetFilterContextBean> buildWidgetFilterContextMap(List<String> widgetIds, ReportPreparedSectionBean preparedSectionBean) {
        Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap = new LinkedHashMap<>();
        Map<String, String> realWidgetIdToOriginalWidgetId = preparedSectionBean.getRealWidgetIdToOriginalWidgetId();
        for (String widgetId : widgetIds) {
            // An id with no mapping resolves to null, so the following lookup is made with a null
            // key.
            String realWidgetId = getRealWidgetIdByOriginalWidgetId(widgetId, realWidgetIdToOriginalWidgetId);
            ReportWidgetFilterContextBean filterContextBean = preparedSectionBean.getWidgetFilterContextMap().get(realWidgetId);
            if (filterContextBean != null) {
                widgetFilterContextMap.put(widgetId, filterContextBean);
            }
        }
        return widgetFilterContextMap;
    }

    /**
     * Reverse lookup by linear scan over the mapping's values, costing one full pass per widget
     * id. If several real ids map to the same original id, the first entry in the map's iteration
     * order wins; null when none matches.
     */
    private String getRealWidgetIdByOriginalWidgetId(String originalWidgetId, Map<String, String> realWidgetIdToOriginalWidgetId) {
        for (Map.Entry<String, String> entry : realWidgetIdToOriginalWidgetId.entrySet()) {
            if (StringUtils.equals(entry.getValue(), originalWidgetId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Writes the chart data into a single-sheet workbook in memory with EasyExcel, stores it as an
     * attachment and returns the attachment id. Field names are used as headers, falling back to
     * field ids when names are empty. A null chart bean gives one "column" header and no rows. Any
     * failure is logged with the widget name and rethrown wrapped in a RuntimeException.
     */
    @Override
    public String generateExcelAttachmentId(ChartDataBean chartDataBean, String widgetName) {
        List<String> fieldNames = Collections.emptyList();
        List<List<Object>> fieldData = Collections.emptyList();
        if (chartDataBean != null) {
            fieldNames = CollectionUtils.isNotEmpty(chartDataBean.getFieldNames()) ? chartDataBean.getFieldNames() : chartDataBean.getFieldIds();
            if (CollectionUtils.isNotEmpty(chartDataBean.getFieldData())) {
                fieldData = chartDataBean.getFieldData();
            }
        }

        List<List<String>> excelHead = buildExcelHead(fieldNames);
        // The header count fixes the row width, so data columns beyond the headers are dropped and
        // missing ones are padded with empty strings.
        List<List<Object>> excelRows = buildExcelRows(fieldData, excelHead.size());
        String fileName = buildExcelFileName(widgetName);
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            ExcelWriter excelWriter = EasyExcel.write(outputStream).head(excelHead).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(DEFAULT_SHEET_NAME).build();
            excelWriter.write(excelRows, writeSheet);
            // finish flushes the workbook into the stream; reading the bytes before this call
            // would give an incomplete file.
            excelWriter.finish();
            Attachment attachment = AttachmentHelper.addAttachment("other", fileName, outputStream.toByteArray(), AttachmentScope.DEFAULT);
            // A missing or blank id counts as failure; the exception is thrown inside the try, so
            // it is logged and wrapped like other errors.
            if (attachment == null || StringUtils.isBlank(attachment.getID())) {
                throw new RuntimeException("attachment create failed");
            }
            return attachment.getID();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DashboardReportAssistant] generate excel attachment failed, widgetName={}", widgetName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Two attempts on AIServerError; after that, or when the rewriter returns null, an empty list
     * is returned instead of throwing, unlike the planning steps.
     */
    @Override
    public List<ReportRewriteSectionResultBean> rewriteSections(String query, List<ReportRewriteSectionInfoBean> sections, CopilotLLMConfigBean llmConfig, Locale locale) {
        for (int i = 0; i < MAX_REPORT_LLM_RETRY; i++) {
            try {
                List<ReportRewriteSectionResultBean> rewrittenSections = dashboardReportModule.getReportSectionRewriter().rewriteSections(query, sections, llmConfig, locale);
                return rewrittenSections == null ? Collections.emptyList() : rewrittenSections;
            } catch (AIServerError e) {
                FineLoggerFactory.getLogger().error("[ReportRewriteSkill] rewrite sections error", e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds EasyExcel's head format, one single-element list per column, giving a single header
     * row. A null or empty name list yields one default column, and blank names are replaced with
     * the default column name.
     */
    private List<List<String>> buildExcelHead(List<String> fieldNames) {
        List<String> columns = CollectionUtils.isNotEmpty(fieldNames) ? fieldNames : Collections.singletonList(DEFAULT_COLUMN_NAME);
        List<List<String>> excelHead = new ArrayList<>();
        for (String column : columns) {
            String columnName = StringUtils.isBlank(column) ? DEFAULT_COLUMN_NAME : column;
            excelHead.add(Collections.singletonList(columnName));
        }
        return excelHead;
    }

    /**
     * Source data is column-major: sourceRows.get(c) holds column c's values. This transposes it
     * into row-major rows of exactly columnSize cells. Example: [[1,2,3],["a","b"]] with
     * columnSize 2 gives [1,"a"], [2,"b"], [3,""]. Null columns, short columns and columns past
     * the source list become empty strings.
     */
    private List<List<Object>> buildExcelRows(List<List<Object>> sourceRows, int columnSize) {
        List<List<Object>> excelRows = new ArrayList<>();
        if (CollectionUtils.isEmpty(sourceRows)) {
            return excelRows;
        }

        // The longest column sets the row count, so shorter columns are padded rather than
        // truncating the sheet.
        int rowSize = getExcelRowSize(sourceRows);
        for (int rowIndex = 0; rowIndex < rowSize; rowIndex++) {
            List<Object> row = new ArrayList<>();
            for (int columnIndex = 0; columnIndex < columnSize; columnIndex++) {
                List<Object> sourceColumn = columnIndex < sourceRows.size() ? sourceRows.get(columnIndex) : null;
                Object value = "";
                if (sourceColumn != null && rowIndex < sourceColumn.size()) {
                    value = sourceColumn.get(rowIndex);
                }
                row.add(value);
            }
            excelRows.add(row);
        }
        return excelRows;
    }

    /**
     * Null columns are skipped; if every column is null or empty the sheet gets no data rows.
     */
    private int getExcelRowSize(List<List<Object>> sourceRows) {
        int rowSize = 0;
        for (List<Object> sourceColumn : sourceRows) {
            if (sourceColumn != null) {
                rowSize = Math.max(rowSize, sourceColumn.size());
            }
        }
        return rowSize;
    }

    /**
     * The widget name is used unchanged as the attachment file name; blank names fall back to the
     * default name.
     */
    private String buildExcelFileName(String widgetName) {
        return StringUtils.isBlank(widgetName) ? DEFAULT_FILE_NAME : widgetName;
    }

    /**
     * Fetches data for one widget, or whatever the query tool returns for a null widget id, with
     * the detail row cap applied. Any exception is caught and the call retried up to three times;
     * after that an empty map is returned, so callers cannot tell a failed fetch from a widget
     * with no data.
     */
    @Override
    public Map<String, ChartDataBean> getDashboardData(@Nullable String widgetId, Map<String, Object> conditions, UserAuthority userAuthority, String reportId) {
        for (int i = 0; i < MAX_FETCH_DATA_RETRY; i++) {
            // The timer restarts on every attempt, so the logged cost covers only the successful
            // call, and the logged retry count is its 1-based attempt number.
            long startTime = System.currentTimeMillis();
            try {
                Map<String, ChartDataBean> dashboardDataMap = dashboardQueryTool.getDashboardDataByWidgetId(widgetId, conditions, userAuthority, reportId, DETAIL_TABLE_MAX_ROWS);
                long costTime = System.currentTimeMillis() - startTime;
                FineLoggerFactory.getLogger().info("[DashboardReportAssistant] getDashboardData result: {}", dashboardDataMap);
                FineLoggerFactory.getLogger().info("[DashboardReportAssistant] getDashboardData cost={}ms, retry={}, widgetId={}, reportId={}",
                        costTime, i + 1, widgetId, reportId);
                return dashboardDataMap;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[DashboardReportAssistant] getDashboardData error", e);
            }
        }
        return Collections.emptyMap();
    }

}
