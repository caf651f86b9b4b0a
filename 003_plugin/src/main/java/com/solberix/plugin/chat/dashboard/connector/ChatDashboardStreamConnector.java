/*
 * Declares streaming operations for the report outline, the full report and widget transcription.
 * Each returns nothing and takes an SseEmitter plus two callbacks: processLine turns a String into
 * an Object, and processError turns an Exception into a String. Results therefore have no way back
 * to the caller except through the emitter and those callbacks.
 */
package com.solberix.plugin.chat.dashboard.connector;

import com.solberix.plugin.chat.dashboard.bean.ReportUserInputBean;
import com.solberix.plugin.chat.dashboard.connector.transcript.ChartWidgetTranscript;
import com.solberix.plugin.chat.dashboard.connector.transcript.DashboardTranscript;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.function.Function;

public interface ChatDashboardStreamConnector {

    void generateReportOutline(DashboardTranscript dashboardTranscript,
                               SseEmitter emitter, CopilotLLMConfigBean configBean, ReportUserInputBean userInput,
                               Function<String, Object> processLine, Function<Exception, String> processError);

    /**
     * Takes the outline as a String, whereas the streaming generateReportOutline here returns
     * nothing.
     */
    void generateDashboardReport(DashboardTranscript dashboardTranscript,
                                 SseEmitter emitter, CopilotLLMConfigBean configBean, ReportUserInputBean userInputBean, String reportOutline,
                                 Function<String, Object> processLine, Function<Exception, String> processError);

    void generateWidgetTranscribed(List<ChartWidgetTranscript> chartWidgetInfos,
                                   SseEmitter emitter, CopilotLLMConfigBean configBean,
                                   Function<String, Object> processLine, Function<Exception, String> processError);

}
