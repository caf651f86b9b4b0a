/*
 * Keeps the assistant's per-conversation state on top of the base chat session: a separate subject
 * session id, the analysis tables in use, a rolling chat memory, the latest user input and action,
 * chart analysis and dashboard info, and the widget and report ids last produced. The builder
 * passes the subject session id in through the constructor. Everything else is filled later
 * through setters and read back through getters, and getEditSession wraps the current subject
 * session id for editing calls.
 */
package com.solberix.plugin.assistant.general.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.assistant.general.bean.AnalysisTableInfoBean;
import com.solberix.plugin.assistant.general.bean.ChartAnalysisBean;
import com.solberix.plugin.assistant.general.bean.DashboardInfoBean;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.listener.SessionListener;

import dev.langchain4j.memory.chat.MessageWindowChatMemory;

import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.NotNull;

public class FineAssistantSession extends ConversationChatSession {

    private String sessionId;
    private List<AnalysisTableInfoBean> analysisTableInfos;
    /**
     * The langchain4j window keeps only the ten most recent messages, dropping the oldest as new
     * ones are added, and it lives as long as this session object.
     */
    private final MessageWindowChatMemory messageWindowChatMemory =
            MessageWindowChatMemory.withMaxMessages(10);
    /**
     * One holder per session; it is never replaced, and only its two lists are overwritten by
     * recordGeneralItem.
     */
    private final AIGeneralItemBean aiGeneralItemCache = new AIGeneralItemBean();
    private String userInput; // 用户输入的问题
    private String userAction; // 用户执行的动作
    private ChartAnalysisBean chartAnalysisBean;
    private DashboardInfoBean dashboardInfoBean;

    public FineAssistantSession(@NotNull String chatSessionId, UserAuthority userAuthority,
                                @NotNull List<SessionListener> sessionListeners,
                                List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList,
                                ConversationSessionUserProfileBean conversationSessionUserProfileBean,
                                List<ConversationSubjectSessionInfo> availableSubjectInfos,
                                boolean enablePredict,
                                boolean isPreload,
                                long residentMemorySize,
                                String subjectSessionId) {
        super(chatSessionId, userAuthority, sessionListeners, analysisPlanTriggersBeanList,
                conversationSessionUserProfileBean, availableSubjectInfos, enablePredict, isPreload,
                residentMemorySize);
        // The subject session id is stored apart from the chat session id handed to the
        // superclass, so the two may differ.
        this.sessionId = subjectSessionId;
    }

    /**
     * Returns this so the call can be chained.
     */
    public FineAssistantSession setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<AnalysisTableInfoBean> getAnalysisTableInfos() {
        return analysisTableInfos;
    }

    public void setAnalysisTableInfos(List<AnalysisTableInfoBean> analysisTableInfos) {
        this.analysisTableInfos = analysisTableInfos;
    }

    public EditSession getEditSession() {
        // Builds a new EditSession on each call from the current subject session id, with null as
        // the second argument, so a later setSessionId shows up in the calls that follow.
        return new EditSession(sessionId, null);
    }

    /**
     * Replaces both lists rather than appending, so only the ids from the latest call are kept;
     * passing null leaves that list null.
     */
    public void recordGeneralItem(List<String> widgetBeanIds, List<String> reportIds) {
        aiGeneralItemCache.setWidgetIds(widgetBeanIds);
        aiGeneralItemCache.setReportIds(reportIds);
    }

    public FineAssistantSession.AIGeneralItemBean getAiGeneralItemCache() {
        return aiGeneralItemCache;
    }

    public MessageWindowChatMemory getMessageWindowChatMemory() {
        return messageWindowChatMemory;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }

    public String getUserAction() {
        return userAction;
    }

    public void setChartAnalysisBean(ChartAnalysisBean chartAnalysisBean) {
        this.chartAnalysisBean = chartAnalysisBean;
    }

    public ChartAnalysisBean getChartAnalysisBean() {
        return chartAnalysisBean;
    }

    public void setDashboardInfoBean(DashboardInfoBean dashboardInfoBean) {
        this.dashboardInfoBean = dashboardInfoBean;
    }

    public DashboardInfoBean getDashboardInfoBean() {
        return dashboardInfoBean;
    }

    @Data
    public static class AIGeneralItemBean {

        private List<String> widgetIds;
        private List<String> reportIds;
    }
}
