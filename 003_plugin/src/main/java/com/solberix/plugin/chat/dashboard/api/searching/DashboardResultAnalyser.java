package com.solberix.plugin.chat.dashboard.api.searching;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;

import java.util.List;
import java.util.Map;

/**
 * Data for the highlighted widgets and for the filtered widgets comes in separate maps, so each
 * can be analysed on its own. queryConditions has the type that DashboardQueryConditionParser.parse
 * returns.
 */
public interface DashboardResultAnalyser {
    /**
     * 使用大模型，对结果进行分析
     *
     * @param queryIntention
     * @param meta
     * @param highlightedWidgets
     * @return
     */
    String analyse(QueryIntention queryIntention, SubjectResourceMetaInfo meta, Map<String, ChartDataBean> highlightedWidgets,
                   Map<String, ChartDataBean> filteredWidgetDatas, List<QueryCondition> queryConditions);
}
