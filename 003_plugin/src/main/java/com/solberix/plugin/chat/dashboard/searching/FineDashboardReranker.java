/*
 * Reranks search results by passing the query text and the result set to the connector's
 * resultRerank, along with the global Copilot LLM configuration.
 */
package com.solberix.plugin.chat.dashboard.searching;

import com.solberix.plugin.chat.dashboard.api.searching.DashboardReranker;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.api.searching.user.SearchingUserProfile;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.CopilotConfig;

@AutoBind
public class FineDashboardReranker implements DashboardReranker {
    /**
     * The connector is looked up once at construction and reused on each rerank.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public RerankResult rerank(QueryMetaResult queryResult, SearchingUserProfile userProfile, QueryIntention queryIntention) {
        // Only the query text is taken from the intention. The LLM config is read on each call.
        return chatDashboardConnector.resultRerank(queryIntention.getQuery(), queryResult, CopilotConfig.getInstance().getCopilotLLMConfigBean());
    }
}
