/*
 * Runs the data-fetch step of a data query: it reads intentions and the resolved query from the
 * shared DataQueryContext and expands each intention bean into one work item per intention. For
 * each item it asks the calculation service for a resolved chart, then builds a header/row table
 * view and an FDA_BLOCK text block for it. The per-item results go into one result map, with the
 * first chart id, first non-null table and first SQL repeated at top level. The charts are written
 * back to the context, and a history round is added to the chat session and persisted. An
 * exception thrown while fetching is logged and returned as a failure result.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.exception.conf.field.FineFieldNoAuthException;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.base.NumberUnitType;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.helper.ChartDataFormatHelper;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySnapshot;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ChartTypeUtil;
import com.solberix.plugin.conversation.util.ConversationErrorUtil;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.dataquery.DataQueryContext;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 查询数据工具：按意图执行取数（计算），结果写入 DataQueryContext.resolvedCharts，并返回结果 data、文本摘要与 FDA_BLOCK markdown（表格/单图）。
 */
@AutoBind
public class FetchDataTool implements Tool {

    /**
     * Obtained from ConversationContext when the tool is constructed; used for chart resolution,
     * the predictability check and building chart data beans.
     */
    private final ConversationCalculationService calculationService =
            ConversationContext.getBean(ConversationCalculationService.class);

    /**
     * Used only by persistHistoryRound, to persist BI results and save the history snapshot.
     */
    private final ConversationSessionHistoryService historyService =
            ConversationContext.getBean(ConversationSessionHistoryService.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // The tool takes all of its input from the shared skill context rather than from the call
        // request, so the definition only carries the name "fetchData" plus a localized label and
        // description.
        return new ToolDefinition(
                "fetchData",
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Fetch_Data_Name"),
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Fetch_Data_Description"),
                new HashMap<>(),
                new HashMap<>(),
                ToolAnnotations.builder().build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest toolCallRequest, SkillContext context) {
        // The request argument is never read; everything comes from the DataQueryContext stored
        // under "dq_ctx", and a missing context fails before any other work is done.
        DataQueryContext dqCtx = (DataQueryContext) context.getShared("dq_ctx");
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        if (dqCtx == null) {
            return ToolResult.failure(DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Data_Query_Context_Not_Initialized"));
        }

        try {
            // Validate prerequisites
            List<AIIntentionBean> intentionBeans = dqCtx.getIntentions();
            // A null or empty intention list fails immediately with the "intent not recognized"
            // message.
            if (CollectionUtils.isEmpty(intentionBeans)) {
                return ToolResult.failure(DoraI18nUtils.getText(locale,
                        "Fine-Plugin-ChatBI_Dora_Data_Query_Intent_Not_Recognized"));
            }

            // Get session and context
            ConversationChatSession session = dqCtx.getConversationSession();
            // Subject and model ids are passed unchanged into every item's chart parameters and
            // into the result map.
            String subjectId = dqCtx.getSelectedSubjectId();
            String modelId = dqCtx.getSelectedModelId();
            QuerySentence resolvedQuery = dqCtx.getResolvedQuery();
            // The resolved query is needed later as the fallback query sentence for work items and
            // as the clone source for transfer questions, so it must be present before the loop
            // starts.
            if (resolvedQuery == null) {
                return ToolResult.failure(DoraI18nUtils.getText(locale,
                        "Fine-Plugin-ChatBI_Dora_Data_Query_Resolved_Query_Not_Ready"));
            }

            // The session is dereferenced without a null check; a null session raises a
            // NullPointerException, which the catch block below turns into a fetch failure.
            ConversationSubjectSessionInfo subjectSessionInfo =
                    session.getConversationSubjectInfoBySubjectId(subjectId);
            QuotedInfoDTO quotedInfo = dqCtx.getQuotedInfo();
            if (quotedInfo == null) {
                // With no quoted info in the context, a default origin quote of type NORMAL_QUERY
                // is built from the resolved query.
                quotedInfo = QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(
                        IntentionType.NORMAL_QUERY, resolvedQuery);
            }
            // The completed query takes precedence over the resolved query's text; it is used as
            // each item's fallback query and in the result message.
            String query = dqCtx.getCompletedQuery() != null ? dqCtx.getCompletedQuery() : resolvedQuery.getQuery();

            // Work items can be empty even when beans exist, for example when every bean is null
            // or has no intentions.
            List<IntentWorkItem> workItems = collectIntentWorkItems(intentionBeans, resolvedQuery);
            if (CollectionUtils.isEmpty(workItems)) {
                return ToolResult.failure(DoraI18nUtils.getText(locale,
                        "Fine-Plugin-ChatBI_Dora_Data_Query_Intent_List_Empty"));
            }

            List<AIResolvedChartDTO> resolvedCharts = new ArrayList<>();
            List<Map<String, Object>> resultItems = new ArrayList<>();
            List<String> sqlList = new ArrayList<>();
            // Ends up holding the first non-null table, because it is only replaced while still
            // null; items whose table is null are skipped over.
            Map<String, Object> firstTableData = null;
            // Indexes are one-based; the value feeds the default title and the item's "index"
            // entry.
            int index = 1;
            for (IntentWorkItem item : workItems) {
                IntentionStatus status = item.intentionBean.getStatus();
                // The chart type depends only on the bean's status and the single intention; the
                // first argument is passed as null.
                ChartType chartType = ChartTypeUtil.getChartType(null, status, item.intention);
                String itemQuery = resolveQuery(item.querySentence, query);
                // The transfer question is a clone carrying the item's query text, so neither the
                // item's sentence nor the shared resolved query is mutated.
                QuerySentence transferQuestion = buildTransferQuestion(item.querySentence, resolvedQuery, itemQuery);

                ChartResolutionParams chartParams = ChartResolutionParams.builder()
                        .status(status)
                        .intention(item.intention)
                        .conversationSession(session)
                        .subjectSessionInfo(subjectSessionInfo)
                        .modelId(modelId)
                        .transferredQuestion(transferQuestion)
                        .chartType(chartType)
                        .userAuthority(dqCtx.getUserAuthority())
                        .query(itemQuery)
                        .aiFunction(AIFunction.CONVERSATION)
                        .quotedInfo(quotedInfo)
                        .locale(locale)
                        .build();

                // Predictability is computed from the same parameters and the freshly resolved
                // chart, so it has to be set after resolution.
                AIResolvedChartDTO chartDTO = calculationService.getBasicAiResolvedChartDTO(chartParams);
                chartDTO.setPredictable(calculationService.isPredictable(chartParams, chartDTO));
                resolvedCharts.add(chartDTO);

                // Uses the context's own locale rather than the agent-resolved one; buildTableData
                // falls back to Locale.CHINA when that locale is null.
                Map<String, Object> tableData = buildTableData(chartDTO, dqCtx.getLocale(),
                        dqCtx.getUserAuthority(), session, subjectSessionInfo);
                if (firstTableData == null) {
                    firstTableData = tableData;
                }
                // The title is the item's query text, or a localized default numbered with the
                // index.
                String title = resolveTitle(item.querySentence, index, locale);
                String fdaBlock = buildFdaBlock(chartDTO, title, chartType, tableData);
                Map<String, Object> resultItem = new HashMap<>();
                resultItem.put("index", index);
                resultItem.put("title", title);
                resultItem.put("chartId", chartDTO.getChartId());
                resultItem.put("table", tableData);
                resultItem.put("fdaBlock", fdaBlock);
                // Only charts that have SQL contribute, so sqlList positions do not line up with
                // table positions when some charts have none.
                String sql = resolveSql(chartDTO);
                if (sql != null) {
                    sqlList.add(sql);
                    resultItem.put("sql", sql);
                }
                resultItems.add(resultItem);
                index++;
            }

            // Concatenates a localized prefix containing the query with each item's FDA block.
            String fdaBlockMarkdown = buildFdaBlockMarkdown(
                    query,
                    resultItems,
                    locale);

            // Build result data for downstream tool call output (Map format).
            Map<String, Object> resultData = new HashMap<>();
            resultData.put("message",
                    DoraI18nUtils.getText(locale,
                            "Fine-Plugin-ChatBI_Dora_Data_Query_Result_Message", query));
            resultData.put("subjectId", subjectId);
            resultData.put("query", query);
            resultData.put("chartCount", resolvedCharts.size());
            resultData.put("tables", resultItems);
            resultData.put("fdaBlockMarkdown", fdaBlockMarkdown);

            // 取第一个结果的 chartId 与 table
            if (!resolvedCharts.isEmpty()) {
                resultData.put("chartId", resolvedCharts.get(0).getChartId());
            }
            if (firstTableData != null) {
                resultData.put("table", firstTableData);
            }
            if (!sqlList.isEmpty()) {
                resultData.put("sql", sqlList.get(0));
                resultData.put("sqlList", sqlList);
            }

            // Store resolved charts for downstream use.
            dqCtx.setResolvedCharts(resolvedCharts);

            // Persist history round to the chat session
            persistHistoryRound(dqCtx, resolvedCharts, context);

            // Return Map-typed resultData for downstream tools, plus a lightweight text block.
            String summary = buildFetchSummary(resultItems, firstTableData, locale);
            // The map goes to downstream tools; the text content is only a short count or row
            // summary.
            return ToolResult.success(resultData,
                    Collections.singletonList(ToolContent.text(summary)));

        } catch (Exception e) {
            // The root cause is used only to check the exception type; the message shown still
            // comes from the outer exception.
            Throwable rootCause = ConversationErrorUtil.getRootCause(e);
            Exception specificException = (rootCause instanceof Exception) ? (Exception) rootCause : e;

            // 构建错误消息
            String errorMsg = e.getMessage();
            // For example, a wrapped FineFieldNoAuthException gives "<column-not-found
            // text>:<outer message>"; this prefix text is looked up without the request locale.
            if (specificException instanceof FineFieldNoAuthException) {
                errorMsg = DoraI18nUtils.getText("Fine-Plugin-ChatBI_Column_Not_Found") + ":" + e.getMessage();
            }
            FineLoggerFactory.getLogger().error("FetchData failed", e);
            return ToolResult.failure(DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Data_Query_Fetch_Data_Failed_With_Message",
                    errorMsg));
        }
    }

    /**
     * 将 resolvedCharts 写入会话历史并持久化。
     */
    private void persistHistoryRound(DataQueryContext dqCtx, List<AIResolvedChartDTO> resolvedCharts,
                                      SkillContext context) {
        // Everything runs inside a try block, and failures are only logged at info level, so a
        // persistence error never turns a successful fetch into a failure.
        try {
            ConversationChatSession session = dqCtx.getConversationSession();
            // Nothing is recorded when there is no session or no chart.
            if (session == null || CollectionUtils.isEmpty(resolvedCharts)) {
                return;
            }
            String sessionId = session.getChatSessionId();
            // Subject and model for the whole round are taken from the first chart.
            String subjectId = resolvedCharts.get(0).getSubjectId();
            String modelId = resolvedCharts.get(0).getModelId();

            String queryId = resolveHistoryQueryId(context);
            if (queryId == null) {
                // Without an SSE emitter query id, the current time in milliseconds is used as the
                // query id.
                queryId = String.valueOf(System.currentTimeMillis());
            }

            ConversationHistoryRound historyRound = new ConversationHistoryRound(queryId, dqCtx.getResolvedQuery());
            AIChatResultDTO chatResult = new AIChatResultDTO();
            chatResult.setQueryId(queryId);
            chatResult.setResolvedCharts(resolvedCharts);
            // The round is completed with a result holding all charts under the same query id used
            // for persistence.
            historyRound.complete(null, subjectId, modelId, chatResult);

            // The round is added to the in-memory session before the two persistence calls, so it
            // stays in the session even if either of them throws.
            session.addHistoryRound(historyRound);
            historyService.persistHistoryBIResult(sessionId, queryId, resolvedCharts);
            historyService.saveHistorySnapshot(sessionId, (ConversationHistorySnapshot) historyRound.toSnapshot());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info(
                    "[FetchDataTool] persistHistoryRound failed: {}", e.getMessage());
        }
    }

    /**
     * Returns the query id of the agent context's SSE emitter, or null when the context, the agent
     * context or the emitter is missing.
     */
    private String resolveHistoryQueryId(SkillContext context) {
        if (context == null || context.getAgentContext() == null) {
            return null;
        }
        if (context.getAgentContext().getSseEmitter() != null) {
            return context.getAgentContext().getSseEmitter().getQueryId();
        }
        return null;
    }

    private Map<String, Object> buildTableData(
            AIResolvedChartDTO chartDTO,
            Locale locale,
            UserAuthority userAuthority,
            ConversationChatSession session,
            ConversationSubjectSessionInfo subjectSessionInfo) {
        // Returns null when there is no origin data or widget, so no table is produced for that
        // chart.
        if (chartDTO == null || chartDTO.getOriginData() == null || chartDTO.getWidgetBean() == null) {
            return null;
        }
        ChartDataBean chartData = calculationService.getChartDataBean(
                chartDTO.getOriginData(), chartDTO.getWidgetBean(),
                locale != null ? locale : Locale.CHINA);
        // Grouped results are recomputed from the chart's intention and transferred question,
        // while the dimension ids from the first computation are kept on the new bean.
        if (chartDTO.getOriginData().getResultType() == BIResult.ResultType.BIGROUP) {
            List<String> originDIds = chartData.getDIds();
            Intention intention = chartDTO.getOriginIntention();
            QuerySentence querySentence = chartDTO.getTransferredQuestion();
            chartData = calculationService.getChartDataBean(
                    intention, querySentence, userAuthority, session, subjectSessionInfo);
            if (chartData != null) {
                chartData.setDIds(originDIds);
            }
        }
        // A null bean or one without field names yields no table.
        if (chartData == null || CollectionUtils.isEmpty(chartData.getFieldNames())) {
            return null;
        }
        List<String> headers = chartData.getFieldNames();
        List<List<Object>> cols = chartData.getFieldData();
        // Field data is column-major, so it is transposed into rows here, before any formatting is
        // applied.
        List<List<Object>> rows = transposeToRows(cols);
        Map<String, Object> table = new HashMap<>();
        table.put("headers", headers);
        table.put("rows", rows);
        table.put("rowCount", rows.size());
        // 明细预览：保留结果集总行数
        if (chartDTO.getOriginData() instanceof DetailPreviewResult) {
            // For detail previews the map also carries the full result row count, which can exceed
            // the number of rows returned.
            table.put("totalRowCount", ((DetailPreviewResult) chartDTO.getOriginData()).getRow());
        }

        // Formatting applies only to table widgets; "rows" keeps the values transposed earlier,
        // while "formattedRows" is transposed again after formatChartData.
        if (chartDTO.getWidgetBean() instanceof TableWidgetBean) {
            try {
                ChartDataFormatHelper.formatChartData(
                        (TableWidgetBean) chartDTO.getWidgetBean(), chartData);
                List<NumberUnitType> unitTypes = chartData.getNumberUnitTypes();
                if (unitTypes != null) {
                    table.put("numberUnitTypes", unitTypes);
                    List<List<Object>> formattedRows = transposeToRows(chartData.getFieldData());
                    if (!formattedRows.isEmpty()) {
                        table.put("formattedRows", formattedRows);
                    }
                }
            } catch (Exception e) {
                // If formatting fails, the table keeps only raw rows and no unit types.
                FineLoggerFactory.getLogger().info(
                        "[FetchDataTool] formatChartData failed, using raw data: {}", e.getMessage());
            }
        }
        return table;
    }

    /**
     * Row count comes from the first column; shorter columns are padded with null and extra values
     * in longer columns are dropped, e.g. [[a,b],[1]] becomes [[a,1],[b,null]].
     */
    private List<List<Object>> transposeToRows(List<List<Object>> cols) {
        List<List<Object>> rows = new ArrayList<>();
        if (CollectionUtils.isEmpty(cols) || CollectionUtils.isEmpty(cols.get(0))) {
            return rows;
        }
        int rowCount = cols.get(0).size();
        for (int r = 0; r < rowCount; r++) {
            List<Object> row = new ArrayList<>();
            for (List<Object> col : cols) {
                row.add(r < col.size() ? col.get(r) : null);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Pairs a single intention with its owning bean (which supplies the status) and the query
     * sentence used for it.
     */
    private static class IntentWorkItem {
        final AIIntentionBean intentionBean;
        final Intention intention;
        final QuerySentence querySentence;

        IntentWorkItem(AIIntentionBean intentionBean, Intention intention, QuerySentence querySentence) {
            this.intentionBean = intentionBean;
            this.intention = intention;
            this.querySentence = querySentence;
        }
    }

    /**
     * Pairs the i-th intention with the i-th entry of the bean's query list, falling back when the
     * list is empty or shorter; e.g. 3 intentions and 2 queries give the third item the resolved
     * query.
     */
    private List<IntentWorkItem> collectIntentWorkItems(List<AIIntentionBean> intentionBeans, QuerySentence fallback) {
        List<IntentWorkItem> workItems = new ArrayList<>();
        for (AIIntentionBean bean : intentionBeans) {
            if (bean == null || CollectionUtils.isEmpty(bean.getIntentions())) {
                continue;
            }
            List<QuerySentence> queryList = bean.getQueryList();
            int size = bean.getIntentions().size();
            for (int i = 0; i < size; i++) {
                QuerySentence qs = CollectionUtils.isNotEmpty(queryList) && i < queryList.size()
                        ? queryList.get(i) : fallback;
                workItems.add(new IntentWorkItem(bean, bean.getIntentions().get(i), qs));
            }
        }
        return workItems;
    }

    /**
     * Uses the sentence's query when it is non-empty, otherwise the fallback, and an empty string
     * when both are missing.
     */
    private String resolveQuery(QuerySentence qs, String fallback) {
        if (qs != null && qs.getQuery() != null && !qs.getQuery().isEmpty()) {
            return qs.getQuery();
        }
        return fallback != null ? fallback : "";
    }

    private QuerySentence buildTransferQuestion(QuerySentence qs, QuerySentence resolvedQuery, String query) {
        // Only falls back to cloning the resolved query when the item's sentence is null, for
        // example when a query list entry is null.
        QuerySentence transfer = qs != null ? qs.clone() : resolvedQuery.clone();
        transfer.setQuery(query);
        return transfer;
    }

    private String resolveTitle(QuerySentence qs, int index, Locale locale) {
        if (qs != null && qs.getQuery() != null && !qs.getQuery().isEmpty()) {
            return qs.getQuery();
        }
        return DoraI18nUtils.getText(locale,
                "Fine-Plugin-ChatBI_Dora_Data_Query_Result_Default_Title", index);
    }

    /**
     * Takes the last SQL in the chart's list, or null when the chart or its list is empty.
     */
    private String resolveSql(AIResolvedChartDTO chartDTO) {
        if (chartDTO == null || CollectionUtils.isEmpty(chartDTO.getSqlList())) {
            return null;
        }
        return chartDTO.getSqlList().get(chartDTO.getSqlList().size() - 1);
    }

    private String buildFetchSummary(
            List<Map<String, Object>> resultItems, Map<String, Object> firstTableData, Locale locale) {
        // More than one item reports the result count; otherwise the first table's row count;
        // otherwise a generic completion message.
        if (resultItems != null && resultItems.size() > 1) {
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Data_Query_Fetch_Summary_Multiple_Results",
                    resultItems.size());
        }
        if (firstTableData != null && firstTableData.get("rowCount") != null) {
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Data_Query_Fetch_Summary_Row_Count",
                    firstTableData.get("rowCount"));
        }
        return DoraI18nUtils.getText(locale,
                "Fine-Plugin-ChatBI_Dora_Data_Query_Fetch_Summary_Completed");
    }

    private String buildFdaBlockMarkdown(
            String query,
            List<Map<String, Object>> resultItems,
            Locale locale
            ) {
        // Build FDA_BLOCK markdown from the fdaBlock entries of the result items.
        StringBuilder md = new StringBuilder();
        md.append(DoraI18nUtils.getText(locale,
                "Fine-Plugin-ChatBI_Dora_Data_Query_Fda_Block_Markdown_Prefix", query)).append("\n\n");
        for (int i = 0; i < resultItems.size(); i++) {
            String fdaBlock = (String) resultItems.get(i).get("fdaBlock");
            // Null blocks are skipped; the blank-line separator is written only between items.
            if (fdaBlock != null) {
                md.append(fdaBlock);
                if (i < resultItems.size() - 1) {
                    md.append("\n\n");
                }
            }
        }
        return md.toString();
    }

    private String buildFdaBlock(
            AIResolvedChartDTO chartDTO, String name, ChartType chartType, Map<String, Object> tableData) {
        String chartId = chartDTO.getChartId();
        // The name is URL-encoded so characters such as '&' or '=' in a title cannot break the
        // "id=...&name=..." header.
        String encodedName = urlEncode(name);

        Map<String, Object> body = new HashMap<>();
        body.put("intention", chartDTO.getIntention());
        // Table chart types embed the table map built above (possibly null), and every other type
        // embeds the chart's own data.
        if (isTableType(chartType)) {
            body.put("resultType", "TABLE");
            body.put("data", tableData);
        } else {
            body.put("resultType", "CHART");
            body.put("data", chartDTO.getData());
        }

        String bodyJson = ConversationMapper.write(body);
        // The start and end markers both carry the chart id, with the JSON body on its own line
        // between them.
        return "<<<FDA_BLOCK_START:dorawidget?id=" + chartId + "&name=" + encodedName + ">>>\n" +
                bodyJson + "\n" +
                "<<<FDA_BLOCK_END:" + chartId + ">>>";
    }

    private boolean isTableType(ChartType chartType) {
        // Only GROUP_TABLE and DETAIL_TABLE count as tables.
        return chartType == ChartType.GROUP_TABLE || chartType == ChartType.DETAIL_TABLE;
    }

    private String urlEncode(String value) {
        try {
            // URLEncoder encodes spaces as '+'; if the encoding is unsupported, the raw value is
            // returned.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value != null ? value : "";
        }
    }
}
