/*
 * Data-query task that appends a fixed suffix to the query, resolves it through chatService
 * against the session's subject, and turns the first resolved chart into a ChartDataBean. Headers
 * and at most 50 rows are stored in dataQueryResult. Items are column-major: each inner list is
 * one column, aligned with headers by index. Rows are kept only where the column headed CASE is
 * non-null. A failure while querying leaves an empty ResultData instead of propagating.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.session.agent.constant.AgentConstants;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.result.DataQueryResult;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

public class ContractDataQueryTask extends DataQueryTask {

    // 最多保留的有效数据行数
    private static final int DATA_LIMIT = 50;

    public ContractDataQueryTask(AgentTaskContext context, String query, String stepId) {
        super(context, query, stepId);
    }

    @Override
    public DataQueryResult doTask() {

        // Example: "X" becomes "X公司名称案例"; a null query becomes the bare suffix.
        String updatedQuery = updateQuery(this.query);

        dataQueryResult.setUpdatedQuery(updatedQuery);

        QueryContext queryContext = prepareQuery(context.getConversationSession(), updatedQuery);

        // The return value is ignored; query writes its outcome straight into dataQueryResult.
        query(queryContext);

        return dataQueryResult;
    }

    private static String updateQuery(String query) {
        return String.format("%s公司名称案例",
                query == null ? "" : query);
    }

    @Override
    protected AIResolvedChartDTO query(QueryContext queryContext) {

        // 提交AI查询请求
        ChartDataBean chartDataBean = null;
        try {
            // Uses the SERIES_LINE chart type, the DEFAULT strategy and the memory's queryId; only
            // the first resolved chart is read, so an empty chart list throws and lands in the
            // catch.
            AIChatResultDTO aiChatResultDTO = chatService.resolveQuestion(queryContext.getFinalSentence(), queryContext.getChatSessionId(), userAuthority,
                    false, context.getAgentMemory().getQueryId(), "smart", ResponseStrategy.DEFAULT,
                    queryContext.getSubjectId(), Collections.emptyList(), ChartType.SERIES_LINE.name(), AIFunction.CONVERSATION, null, null);

            // 获取并返回表格数据
            chartDataBean = conversationCalculationService.getChartDataBean(aiChatResultDTO.getResolvedCharts().get(0).getOriginData(),
                    aiChatResultDTO.getResolvedCharts().get(0).getWidgetBean(), Locale.CHINA);
        }catch (Throwable t) {
            // Catches any Throwable and logs it at info level, leaving chartDataBean null.
            FineLoggerFactory.getLogger().info("query error", t);
        }

        if (chartDataBean != null) {
            setDataQueryResult(chartDataBean.getFieldNames(), chartDataBean.getFieldData());
        }else {
            dataQueryResult.setResultData(new DataQueryResult.ResultData());
        }

        // Always null; the result travels through the dataQueryResult field.
        return null;
    }

    private void setDataQueryResult(List<String> headers, List<List<Object>> items) {
        // Empty or null headers or items give an empty ResultData.
        if (CollectionUtils.isEmpty(headers) || CollectionUtils.isEmpty(items)) {
            dataQueryResult.setResultData(new DataQueryResult.ResultData());
            return;
        }

        List<List<String>> filteredItems = getFilteredItemsList(headers, items);

        dataQueryResult.setResultData(new DataQueryResult.ResultData(headers, filteredItems));
    }

    @NotNull
    private static List<List<String>> getFilteredItemsList(List<String> headers, List<List<Object>> items) {
        // The first header equal to CASE is used. The exception thrown when none matches is raised
        // outside the try in query, so it reaches doTask's caller.
        int caseIndex = IntStream.range(0, headers.size())
                .filter(i -> AgentConstants.CASE.equals(headers.get(i)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("cant find target header: CASE"));

        List<Object> caseColumn = items.get(caseIndex);

        List<Integer> validRowIndices = new ArrayList<>(ContractDataQueryTask.DATA_LIMIT);
        // Example: a case column [a, null, b] gives indices [0, 2]; scanning stops once 50 indices
        // are found.
        for (int i = 0; i < caseColumn.size() && validRowIndices.size() < ContractDataQueryTask.DATA_LIMIT; i++) {
            if (caseColumn.get(i) != null) {
                validRowIndices.add(i);
            }
        }

        List<List<String>> filteredItems = new ArrayList<>(items.size());
        for (List<Object> column : items) {
            List<String> filteredColumn = new ArrayList<>(validRowIndices.size());
            for (Integer rowIndex : validRowIndices) {
                // Every column is cut to the same row indices, so rows stay aligned; values become
                // String.valueOf text, while nulls stay null.
                Object value = column.get(rowIndex);
                filteredColumn.add(value != null ? String.valueOf(value) : null);
            }
            filteredItems.add(filteredColumn);
        }
        return filteredItems;
    }
}
