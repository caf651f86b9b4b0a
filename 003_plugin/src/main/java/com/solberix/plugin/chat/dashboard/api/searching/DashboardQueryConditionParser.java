/*
 * Derives query conditions from one meta (topMeta) and the QueryIntention; the returned list has
 * the type that DashboardResultAnalyser.analyse accepts as queryConditions.
 */
package com.solberix.plugin.chat.dashboard.api.searching;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

import java.util.List;

public interface DashboardQueryConditionParser {
    List<QueryCondition> parse(SubjectResourceMetaInfo topMeta, QueryIntention queryIntention);

}
