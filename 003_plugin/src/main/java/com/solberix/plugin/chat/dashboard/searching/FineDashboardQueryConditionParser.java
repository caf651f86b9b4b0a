/*
 * Extracts filter conditions for a subject resource by passing the query text and the resource's
 * filter infos to the connector's parseCondition, along with the global Copilot LLM configuration.
 */
package com.solberix.plugin.chat.dashboard.searching;

import com.solberix.plugin.chat.dashboard.api.searching.DashboardQueryConditionParser;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.CopilotConfig;

import java.util.List;

@AutoBind
public class FineDashboardQueryConditionParser implements DashboardQueryConditionParser {
    /**
     * The connector is looked up once at construction.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    /**
     * 解析过滤条件
     */
    @Override
    public List<QueryCondition> parse(SubjectResourceMetaInfo meta, QueryIntention queryIntention) {
        // The LLM config is read on each call, so the call uses whatever CopilotConfig holds at
        // that moment.
        return chatDashboardConnector.parseCondition(queryIntention.getQuery(), meta.getFilterInfos(), CopilotConfig.getInstance().getCopilotLLMConfigBean());
    }
}
