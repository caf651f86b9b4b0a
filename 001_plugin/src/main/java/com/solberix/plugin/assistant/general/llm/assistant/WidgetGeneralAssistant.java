package com.solberix.plugin.assistant.general.llm.assistant;

import com.solberix.plugin.assistant.general.bean.ChartAnalysisBean;
import com.solberix.plugin.assistant.general.bean.DashboardInfoBean;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.TokenStream;

/**
 * Extends the basic assistant with chart and dashboard calls, each driven by a system prompt
 * loaded from a classpath resource.
 */
public interface WidgetGeneralAssistant extends Assistant {

    /**
     * The model's text reply is parsed by AiServices into the boolean result.
     */
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/refuseVerify.txt")
    boolean isRefuseUserAppeal(String input);

    /**
     * Returns a TokenStream, so the reply arrives token by token and the caller must register
     * handlers and start it.
     */
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/widget.txt")
    TokenStream getChartAnalysisThinking(String input);

    /**
     * Carries no system message of its own; AiServices maps the model reply onto
     * ChartAnalysisBean.
     */
    ChartAnalysisBean getChartAnalysisBean(String input);

    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/dashboard.txt")
    DashboardInfoBean getDashboardInfoBean(String input);

}
