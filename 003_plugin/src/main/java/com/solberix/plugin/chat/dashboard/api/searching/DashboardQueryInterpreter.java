/*
 * Turns a raw query string into a QueryIntention and picks a scenario for a query from a list of
 * names; each operation has an overload with and without a CopilotLLMConfigBean.
 */
package com.solberix.plugin.chat.dashboard.api.searching;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;

public interface DashboardQueryInterpreter {

    QueryIntention interpret(String query, CopilotLLMConfigBean llmConfigBean);

    QueryIntention interpret(String query);

    String matchScenario(List<String> scenarioList, String query, CopilotLLMConfigBean llmConfigBean);

    String matchScenario(List<String> scenarioList , String query);
}
