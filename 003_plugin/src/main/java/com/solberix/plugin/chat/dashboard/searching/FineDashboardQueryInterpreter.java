/*
 * Turns a raw query into a QueryIntention and picks a matching scenario, both through the
 * connector. interpret first splits the query into terms with the ES cut module, then passes the
 * terms together with the original text to queryAnalyze. Each operation has an overload that takes
 * an explicit LLM config. The other overload reads the global Copilot config at call time.
 */
package com.solberix.plugin.chat.dashboard.searching;

import com.solberix.plugin.chat.dashboard.api.searching.DashboardQueryInterpreter;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.chat.dashboard.es.cut.ESQueryCutModule;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;

@AutoBind
public class FineDashboardQueryInterpreter implements DashboardQueryInterpreter {

    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    /**
     * Supplies the term splitting that both interpret overloads run before analysis.
     */
    private final ESQueryCutModule esQueryCutModule = ConversationContext.getBean(ESQueryCutModule.class);

    @Override
    public String matchScenario(List<String> scenarioList, String query) {
        // Uses the global Copilot LLM config read at call time.
        return chatDashboardConnector.matchScenario(scenarioList, query, CopilotConfig.getInstance().getCopilotLLMConfigBean());
    }

    @Override
    public String matchScenario(List<String> scenarioList, String query, CopilotLLMConfigBean llmConfigBean) {
        return chatDashboardConnector.matchScenario(scenarioList, query, llmConfigBean);
    }

    /**
     * 意图解析
     */
    @Override
    public QueryIntention interpret(String query) {
        // The query is cut into terms here, and the original string is still passed on with them.
        List<String> terms = esQueryCutModule.cut(query);
        return chatDashboardConnector.queryAnalyze(terms, query, CopilotConfig.getInstance().getCopilotLLMConfigBean());
    }

    @Override
    public QueryIntention interpret(String query, CopilotLLMConfigBean llmConfigBean) {
        List<String> terms = esQueryCutModule.cut(query);
        return chatDashboardConnector.queryAnalyze(terms, query, llmConfigBean);
    }
}
