/*
 * Contract for one chat's conversation state. It covers the lifecycle (open and close), the user
 * and conversation mode, edit sessions kept per subject id, a history of query rounds, the focused
 * subject chosen from the available subjects, a cached preview result, license function-point
 * checks and agent memories looked up by query id. In FineConversationSession, getEditSession
 * needs a focused subject chosen through switchFocusingSubject first. HistoryRound describes one
 * asked query together with its intentions, widgets, charts and sub-queries.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface ConversationSession {
    void open();

    void close();

    String getChatSessionId();

    EditSession getEditSession();

    String getUserId();

    List<DisambiguationBean> getDisambiguationBeans();

    String getConversationMode();

    void setConversationMode(String conversationMode);

    List<AnalysisPlanTriggersBean> getAnalysisPlanTriggersBeanList();

    /**
     * 获取编辑Session，key为subjectId
     *
     * @return
     */
    Map<String, EditSession> getEditSessionMap();


    /**
     * Empty until a query id has been set for multi-round follow-ups.
     */
    Optional<String> getLastQueryId();

    void setLastQueryId(String queryId);

    List<HistoryRound> getHistoryRoundList();

    Optional<HistoryRound> getLastRound();

    /**
     * Finds a stored round by its query id; empty when no round matches.
     */
    Optional<HistoryRound> getHistoryRoundByQueryId(String queryId);

    /**
     * Memory footprint reported for the session; FineConversationSession sums it from its
     * available subjects.
     */
    long getResidentMemorySize();

    /**
     * 获取缓存的预览结果
     *
     * @return 上一个预览结果
     */
    Optional<BIResult> getLastPreviewResult();

    /**
     * Tells whether a licensed function point is usable in this session.
     */
    boolean hasFunctionPoint(VT4QA vt4QA);

    boolean enablePredict();

    /**
     * 获取用户状态Bean
     *
     * @return
     */
    ConversationSessionUserProfileBean getConversationUserProfileBean();

    List<String> getAvailableSubjectIds();

    List<ConversationSubjectSessionInfo> getAvailableSubjectSessionInfos();

    void setAvailableSubjectInfos(List<ConversationSubjectSessionInfo> availableSubjectInfos);

    Optional<ConversationSubjectSessionInfo> getFocusingSubject();

    void resetFocusingSubject();

    /**
     * Makes the given subject the focused one; FineConversationSession throws when the id is not
     * among the available subjects.
     */
    void switchFocusingSubject(String subjectId);

    Optional<String> getTagId();

    void setTagId(String tagId);

    List<AgentMemory> getAgentMemoryList();

    /**
     * Returns the memory stored for a query id; FineConversationSession returns null when there is
     * none.
     */
    AgentMemory getAgentMemory(String queryId);

    void addAgentMemory(AgentMemory agentMemory);
    
    /**
     * One query round. The two reset methods rewrite its intentions and widget beans together,
     * either the whole round or a single index.
     */
    interface HistoryRound {
        String getQueryId();

        String getSubjectId();

        Long getQueryTimestamp();

        List<WidgetBean> getWidgetBeanList();

        QuerySentence getQuery();

        List<Intention> getIntentionList();

        List<IntentionStatus> getIntentionStatusList();

        List<String> getChartIdList();

        List<QuerySentence> getSubQueryList();

        Optional<QuerySentence> getCompletedQuery();

        String getModelId();

        Optional<AIRankSubjectResult> getAiRankSubjectResult();

        List<SubjectOptionDTO> getSubjectOptionDTOList();

        /**
         * 覆盖整轮意图
         */
        void resetIntentionAndWidgetBeanList(List<Intention> intentions, List<WidgetBean> widgetBeanList);

        /**
         * 覆盖部分意图
         */
        void resetIntentionAndWidgetBean(int intentionIndex, Intention intention, WidgetBean widgetBean);
    }
}
