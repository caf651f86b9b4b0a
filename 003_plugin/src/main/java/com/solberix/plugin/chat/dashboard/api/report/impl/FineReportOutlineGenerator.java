/*
 * Produces a report outline in one of two ways, both delegated to ChatDashboardConnector along
 * with the dashboard chart widget meta infos, LLM config and locale. One path starts from the
 * user's query and returns the outline as plain text. The other starts from an uploaded report and
 * returns a ReportOutlineSkillInfoBean instead. Both paths share a single connector resolved when
 * the instance is built.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.ReportOutlineGenerator;
import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSkillInfoBean;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

@AutoBind
public class FineReportOutlineGenerator implements ReportOutlineGenerator {
    /**
     * Set by the field initializer, so ConversationContext has to supply a ChatDashboardConnector
     * before construction completes. Both outline methods then rely on this one reference.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public String generateReportOutline(String query,
                                        String userPrompt,
                                        List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos,
                                        CopilotLLMConfigBean llmConfig,
                                        Locale locale) {
        // Gives back the connector's outline string exactly as returned. Splitting it into
        // sections is done separately, by the outline splitter, which reads the outline from a
        // ReportOutlineConfigBean.
        return chatDashboardConnector.generateReportOutline(query, userPrompt, dashboardChartWidgetMetaInfos, llmConfig, locale);
    }

    @Override
    public ReportOutlineSkillInfoBean generateReportOutlineByUploadedReport(String uploadedReport,
                                                                            String userPrompt,
                                                                            List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos,
                                                                            CopilotLLMConfigBean llmConfig,
                                                                            Locale locale) {
        // Here the uploaded report text takes the place of a query, and the result is a bean
        // rather than a bare string. Arguments are forwarded in the same order the method receives
        // them.
        return chatDashboardConnector.generateReportOutlineByUploadedReport(uploadedReport, userPrompt,
                dashboardChartWidgetMetaInfos, llmConfig, locale);
    }
}
