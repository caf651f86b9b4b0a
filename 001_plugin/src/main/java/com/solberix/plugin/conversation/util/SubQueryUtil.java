/*
 * Decides whether an AI chat result is a sub-query and builds the rewritten question that puts a
 * first sub-query's data in front of the original one. getSubQueryType inspects the intention of
 * the single resolved chart. getSubQueryRewrite joins the chart data, the first date range and the
 * original query text into one string.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.type.SubQueryType;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

public class SubQueryUtil {
    public static SubQueryType getSubQueryType(AIChatResultDTO chatResultDTO) {
        List<AIResolvedChartDTO> resolvedCharts = chatResultDTO.getResolvedCharts();
        // Only a result with exactly one resolved chart and a non-null query list can be a
        // sub-query; anything else falls through to NOT_SUB_QUERY.
        if (resolvedCharts != null && resolvedCharts.size() == 1 && chatResultDTO.getQueryList() != null) {
            List<QuerySentence> queryList = chatResultDTO.getQueryList();
            AIResolvedChartDTO aiResolvedChartDTO = resolvedCharts.get(0);
            IntentionStatus status = aiResolvedChartDTO.getStatus();
            Intention intention = aiResolvedChartDTO.getOriginIntention();
            // Multi-turn intentions are excluded, and the chart status must be INTENT_SUB_QUERY.
            if (!intention.getMultiple_turn() && status == IntentionStatus.INTENT_SUB_QUERY) {
                List<DimensionModel> groupByDimension = IntentionUtils.getSubQueryGroupByDimension(intention);
                List<DimensionModel> groupByDate = IntentionUtils.getGroupByDate(intention);
                // The order of the checks decides the type. A dimension group-by with exactly two
                // queries is supported, and a date group-by with two queries is the unsupported
                // date case. Any other list longer than one is unsupported, for example a
                // dimension group-by with three queries. A single query gives NOT_SUB_QUERY.
                if (CollectionUtils.isNotEmpty(groupByDimension) && queryList.size() == 2) {
                    return SubQueryType.SUB_QUERY;
                } else if (CollectionUtils.isNotEmpty(groupByDate) && queryList.size() == 2) {
                    return SubQueryType.UN_SUPPORTED_DATE_SUB_QUERY;
                } else if (queryList.size() > 1) {
                    return SubQueryType.UN_SUPPORTED_SUB_QUERY;
                }
            }
        }
        return SubQueryType.NOT_SUB_QUERY;
    }

    public static String getSubQueryRewrite(ChartDataBean chartDataBean, List<DateRange> dateRangeList, String originalQuery) {
        // For fields [city, sales] with columns [[A,B],[1,2]], a range from "2023/01/01" to "-1"
        // and the query q, the result is "[{city,sales};{A,1};{B,2};]{from: 2023/01/01,to: }q".
        return getFirstSubQueryResultAsString(chartDataBean) + getFirstSubQueryDateRangeAsString(dateRangeList) + originalQuery;
    }

    private static String getFirstSubQueryResultAsString(ChartDataBean chartDataBean) {
        if (chartDataBean == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        stringBuilder.append("{").append(String.join(",", chartDataBean.getFieldNames())).append("};");
        // fieldData is column-major: each inner list is one column. The row count comes from the
        // first column, and row i is built by taking element i of every column.
        for (int i = 0; i < chartDataBean.getFieldData().get(0).size(); i++) {
            int finalI = i;
            String collect = chartDataBean.getFieldData().stream().map(c -> String.valueOf(c.get(finalI))).collect(Collectors.joining(","));
            stringBuilder.append("{").append(collect).append("};");
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    private static String getFirstSubQueryDateRangeAsString(List<DateRange> dateRangeList) {
        if (CollectionUtils.isNotEmpty(dateRangeList)) {
            // Only the first range is used, and a "-1" bound prints as empty text.
            return "{from: " + (StringUtils.equals("-1", dateRangeList.get(0).getFrom_date()) ? "" : dateRangeList.get(0).getFrom_date())
                    + ",to: " + (StringUtils.equals("-1", dateRangeList.get(0).getTo_date()) ? "" : dateRangeList.get(0).getTo_date()) + "}";
        } else {
            return "";
        }
    }
}
