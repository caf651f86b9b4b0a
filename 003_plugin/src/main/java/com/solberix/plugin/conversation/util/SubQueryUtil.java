/*
 * Classifies an AI intention as a supported sub query, an unsupported one, or not a sub query. It
 * also builds rewritten query text that puts the first sub query's chart data and date range ahead
 * of the original query. Classification looks only at the first intention, the bean's status and
 * the number of query sentences, while the rewrite helpers render column-wise chart data and the
 * first date range as bracketed text.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.type.SubQueryType;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

public class SubQueryUtil {

    /**
     * Determines the sub query type of an intention.
     */
    public static SubQueryType getSubQueryType(AIIntentionBean intentionBean) {
        // A null bean, an empty intention list or a null query list all mean no sub query.
        if (intentionBean == null || CollectionUtils.isEmpty(intentionBean.getIntentions()) || intentionBean.getQueryList() == null) {
            return SubQueryType.NOT_SUB_QUERY;
        }
        List<QuerySentence> queryList = intentionBean.getQueryList();
        IntentionStatus status = intentionBean.getStatus();
        Intention intention = intentionBean.getIntentions().get(0);
        // Multi-turn intentions and any status other than INTENT_SUB_QUERY are never sub queries,
        // whatever the query count.
        if (intention.getMultiple_turn() || status != IntentionStatus.INTENT_SUB_QUERY) {
            return SubQueryType.NOT_SUB_QUERY;
        }
        List<DimensionModel> groupByDimension = IntentionUtils.getSubQueryGroupByDimension(intention);
        List<DimensionModel> groupByDate = IntentionUtils.getGroupByDate(intention);
        // A sub query grouping dimension is checked before a date grouping, and both need exactly
        // two query sentences. Example: three sentences with a grouping dimension fall through to
        // UN_SUPPORTED_SUB_QUERY, and one sentence gives NOT_SUB_QUERY.
        if (CollectionUtils.isNotEmpty(groupByDimension) && queryList.size() == 2) {
            return SubQueryType.SUB_QUERY;
        } else if (CollectionUtils.isNotEmpty(groupByDate) && queryList.size() == 2) {
            return SubQueryType.UN_SUPPORTED_DATE_SUB_QUERY;
        } else if (queryList.size() > 1) {
            return SubQueryType.UN_SUPPORTED_SUB_QUERY;
        }
        return SubQueryType.NOT_SUB_QUERY;
    }


    /**
     * Builds the rewritten query: first sub query result + its date range + the original query.
     */
    public static String getSubQueryRewrite(ChartDataBean chartDataBean, List<DateRange> dateRangeList, String originalQuery) {
        // The parts are joined without separators, and either prefix may be empty when there is no
        // chart data or date range.
        return getFirstSubQueryResultAsString(chartDataBean) + getFirstSubQueryDateRangeAsString(dateRangeList) + originalQuery;
    }


    /**
     * Formats the chart data as [{name1,name2};{row1 values};{row2 values};...].
     *
     * @param chartDataBean chart data of the first sub query
     * @return the formatted result, or an empty string without data
     */
    private static String getFirstSubQueryResultAsString(ChartDataBean chartDataBean) {
        if (chartDataBean == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        stringBuilder.append("{").append(String.join(",", chartDataBean.getFieldNames())).append("};");
        // Field data is held per field, with each inner list being one column, and the row count
        // comes from the first column. Example: names [city, sales] and data [[A, B], [1, 2]] give
        // [{city,sales};{A,1};{B,2};].
        for (int i = 0; i < chartDataBean.getFieldData().get(0).size(); i++) {
            final int index = i;
            // String.valueOf prints a null cell as the text null.
            String collect = chartDataBean.getFieldData().stream()
                .map(c -> String.valueOf(c.get(index)))
                .collect(Collectors.joining(","));
            stringBuilder.append("{").append(collect).append("};");
        }
        stringBuilder.append("]");
        return stringBuilder.toString();

    }

    private static String getFirstSubQueryDateRangeAsString(List<DateRange> dateRangeList) {
        if (CollectionUtils.isNotEmpty(dateRangeList)) {
            // Only the first range is used, and a bound equal to "-1" prints as empty, so from
            // "-1" and to t gives {from: ,to: t}.
            return "{from: " + (StringUtils.equals("-1", dateRangeList.get(0).getFrom_date()) ? "" : dateRangeList.get(0).getFrom_date()) + ","
                + "to: " + (StringUtils.equals("-1", dateRangeList.get(0).getTo_date()) ? "" : dateRangeList.get(0).getTo_date()) + "}";
        }
        return "";
    }
}
