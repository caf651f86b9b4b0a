/*
 * Contract for a conversation chat session, on top of the base chat session. It covers history
 * rounds keyed by query id, available and focused subjects, the tag, conversation mode, edit
 * sessions per subject, profile and feature checks, and stored chart results. Subject lookup
 * methods return a subject's info, and in ConversationChatSession they also open and register an
 * edit session as a side effect.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConversationSession extends ChatSession {

    void close();

    String getChatSessionId();

    @Override
    String getUserId();

    List<DisambiguationBean> getDisambiguationBeans();

    Map<String, String> getDisambiguatedQuery2SubjectMap();

    String getConversationMode();

    void setConversationMode(String conversationMode);

    List<AnalysisPlanTriggersBean> getAnalysisPlanTriggersBeanList();

    Map<String, EditSession> getEditSessionMap();

    void addHistoryRound(ConversationHistoryRound historyRound);

    List<ConversationHistoryRound> getHistoryRoundList();

    Optional<ConversationHistoryRound> getLastRound();

    Optional<ConversationHistoryRound> getCurrentRound();

    /**
     * Id of the previous question: the query id of the current (latest) round.
     */
    default Optional<String> getLastQueryId() {
        // Empty when the history has no current round.
        return getCurrentRound().map(ConversationHistoryRound::getQueryId);
    }

    Optional<ConversationHistoryRound> getHistoryRoundByQueryId(String queryId);

    /**
     * In ConversationChatSession this is the round just before the first round with the given id,
     * and empty for the first round or an unknown id.
     */
    Optional<ConversationHistoryRound> getLastHistoryRoundByQueryId(String queryId);

    long getResidentMemorySize();

    boolean hasFunctionPoint(VT4QA function);

    boolean enablePredict();

    ConversationSessionUserProfileBean getConversationUserProfileBean();

    List<String> getAvailableSubjectIds();

    List<ConversationSubjectSessionInfo> getAvailableSubjectSessionInfos();

    void setAvailableSubjectInfos(List<ConversationSubjectSessionInfo> availableSubjectInfos);

    Optional<ConversationSubjectSessionInfo> getFocusingSubject();

    void resetFocusingSubject();

    void switchFocusingSubject(String subjectId);

    Optional<String> getTagId();

    void setTagId(String tagId);

    List<AgentMemory> getAgentMemoryList();

    AgentMemory getAgentMemory(String queryId);

    void addAgentMemory(AgentMemory agentMemory);

    /**
     * Implemented to throw when no subject is focused rather than return null.
     */
    ConversationSubjectSessionInfo getConversationSubjectInfoByFocusSubject();

    /**
     * Fails when the query id has no history round.
     */
    ConversationSubjectSessionInfo getConversationSubjectInfoByQueryId(@NotNull String queryId);

    /**
     * Looks in the available subjects first, then in subjects recorded in history.
     */
    ConversationSubjectSessionInfo getConversationSubjectInfoBySubjectId(@NotNull String subjectId);

    /**
     * Fills a missing subject or model id from the first resolved chart before completing the
     * matching round; unknown query ids are ignored.
     */
    void updateHistoryRound(String queryId, QuerySentence question, String subjectId, AIChatResultDTO aiResolvedDTO);

    /**
     * Empty when the round has no charts or no matching chart, or when the softly held result was
     * collected.
     */
    Optional<BIResult> getHistoryRoundBIResult(String queryId, @Nullable String chartId);

    boolean isMultiSubjects();
}
