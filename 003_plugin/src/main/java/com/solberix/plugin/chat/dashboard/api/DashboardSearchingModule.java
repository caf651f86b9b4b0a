/*
 * Bundles five stages of dashboard search behind one provider: query interpretation, metadata
 * search, reranking, condition parsing and result analysis. The interface fixes no order in which
 * callers run them.
 */
package com.solberix.plugin.chat.dashboard.api;

import com.solberix.plugin.chat.dashboard.api.searching.DashboardMetaSearcher;
import com.solberix.plugin.chat.dashboard.api.searching.DashboardQueryConditionParser;
import com.solberix.plugin.chat.dashboard.api.searching.DashboardQueryInterpreter;
import com.solberix.plugin.chat.dashboard.api.searching.DashboardReranker;
import com.solberix.plugin.chat.dashboard.api.searching.DashboardResultAnalyser;

public interface DashboardSearchingModule {

    DashboardQueryInterpreter getQueryInterpreter();

    DashboardMetaSearcher getMetaSearcher();

    DashboardReranker getReranker();

    DashboardQueryConditionParser getQueryConditionParser();

    DashboardResultAnalyser getResultAnalyser();
}
