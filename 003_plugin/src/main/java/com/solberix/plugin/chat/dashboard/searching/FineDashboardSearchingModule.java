package com.solberix.plugin.chat.dashboard.searching;

import com.solberix.plugin.chat.dashboard.api.DashboardSearchingModule;
import com.solberix.plugin.chat.dashboard.api.searching.DashboardMetaSearcher;
import com.solberix.plugin.chat.dashboard.api.searching.DashboardQueryConditionParser;
import com.solberix.plugin.chat.dashboard.api.searching.DashboardQueryInterpreter;
import com.solberix.plugin.chat.dashboard.api.searching.DashboardReranker;
import com.solberix.plugin.chat.dashboard.api.searching.DashboardResultAnalyser;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

@AutoBind

/**
 * SolbeRix Platform Search Module Implementation
 * This class implements the search module interface for SolbeRix data analysis platform,
 * responsible for providing intelligent question-answering search functionality, including query understanding, metadata search, result rerank and comprehensive result analysis,
 * acting as the core search component of the entire SolbeRix search pipeline
 */
public class FineDashboardSearchingModule implements DashboardSearchingModule {

    /**
     * Get configured query understanding interface instance
     *
     * @return DashboardQueryInterpreter instance for analyzing user query intent and content
     */
    @Override
    public DashboardQueryInterpreter getQueryInterpreter() {
        // Each getter asks ConversationContext at call time instead of keeping a field. Whatever
        // is bound there when the call is made is what gets returned.
        return ConversationContext.getBean(DashboardQueryInterpreter.class);
    }

    /**
     * Get configured metadata search interface instance
     *
     * @return DashboardMetaSearcher instance for searching dashboard metadata content
     */
    @Override
    public DashboardMetaSearcher getMetaSearcher() {
        return ConversationContext.getBean(DashboardMetaSearcher.class);
    }
    /** Get configured result rerank interface instance
     *
     * @return DashboardReranker instance for reranking search result
     **/
    @Override
    public DashboardReranker getReranker() {
        return ConversationContext.getBean(DashboardReranker.class);
    }
    /**
     * Get configured query condition parser instance
     *
     * @return DashboardQueryConditionParser instance for parsing query condition content
     */
    @Override
    public DashboardQueryConditionParser getQueryConditionParser() {
        return ConversationContext.getBean(DashboardQueryConditionParser.class);
    }
    /**
     * 获取配置的结果分析器实例
     *
     * @return DashboardResultAnalyser实例，用于分析和整合搜索结果
     */
    @Override
    public DashboardResultAnalyser getResultAnalyser() {
        // This resolves the DashboardResultAnalyser bound in ConversationContext, the same lookup
        // the other getters use.
        return ConversationContext.getBean(DashboardResultAnalyser.class);
    }
}
