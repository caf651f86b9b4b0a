/*
 * Holds one user's conversation session and hands most calls to four collaborators it creates. The
 * lifecycle notifies listeners, and the context keeps user authority, available and focused
 * subjects, mode, tag and edit sessions. The profiler keeps profile and feature settings, and the
 * history keeps question rounds. The constructor wires these and opens the session last, and
 * subject refreshes in the context are passed to the lifecycle through a callback. Every subject
 * lookup that returns a subject also opens an edit session for it and stores that in the context's
 * edit-session map under the subject's id, replacing any earlier entry for that id.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.SessionType;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.exception.session.SessionHistorySubjectNotFoundException;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.session.history.ConversationSessionHistory;
import com.solberix.plugin.conversation.session.listener.SessionListener;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.stable.StringUtils;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conversation 会话
 */
public class ConversationChatSession implements ConversationSession {

    /**
     * Resolved once when the class loads, so every session starts with the same localized title
     * until setTitle is called.
     */
    private static final String DEFAULT_TITLE = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Session_Default_Title");

    private String title;
    private final String sessionId;
    private final String userId;
    /**
     * Fixed for every instance, so getType always reports a conversation session.
     */
    private final SessionType type = SessionType.CONVERSATION;

    private final ConversationSessionLifeCycle sessionLifeCycle;
    private final ConversationSessionContext sessionContext;
    private final ConversationSessionProfiler sessionProfiler;
    private final ConversationSessionHistory sessionHistory;

    public ConversationChatSession(
            @NotNull String sessionId,
            @NotNull UserAuthority userAuthority,
            @NotNull List<SessionListener> sessionListeners,
            List<AnalysisPlanTriggersBean> analysisPlanTriggers,
            ConversationSessionUserProfileBean sessionUserProfileBean,
            List<ConversationSubjectSessionInfo> availableSubjectInfos,
            boolean enablePredict,
            boolean isPreload,
            long residentMemorySize) {
        this.sessionId = sessionId;
        this.userId = userAuthority.getUserId();
        this.title = DEFAULT_TITLE;

        // The lifecycle gets this before the other collaborators are assigned, so it must not call
        // back into the session until open runs.
        this.sessionLifeCycle = new ConversationSessionLifeCycle(this, sessionListeners);
        // The method reference lets the context trigger a lifecycle subject refresh without
        // holding the lifecycle itself.
        this.sessionContext = new ConversationSessionContext(userAuthority,
                availableSubjectInfos, residentMemorySize,
                this::onSubjectRefresh);
        this.sessionProfiler = new ConversationSessionProfiler(sessionUserProfileBean, enablePredict, analysisPlanTriggers, isPreload);
        this.sessionHistory = new ConversationSessionHistory();

        // Runs after all four collaborators are set, so listeners reached through open see a fully
        // built session.
        this.open();
    }

    private void onSubjectRefresh() {
        this.sessionLifeCycle.refreshSubjects();
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public SessionType getType() {
        return type;
    }

    @Override
    public ConversationSessionContext getSessionContext() {
        return sessionContext;
    }

    @Override
    public ConversationSessionProfiler getSessionProfiler() {
        return sessionProfiler;
    }

    @Override
    public ConversationSessionHistory getSessionHistory() {
        return sessionHistory;
    }

    public void open() {
        this.sessionLifeCycle.open();
    }

    public void close() {
        this.sessionLifeCycle.close();
    }

    /**
     * Returns the same value as getSessionId.
     */
    @Override
    public String getChatSessionId() {
        return this.sessionId;
    }

    @Override
    public List<DisambiguationBean> getDisambiguationBeans() {
        return this.sessionProfiler.getDisambiguationBeans();
    }

    @Override
    public Map<String, String> getDisambiguatedQuery2SubjectMap() {
        // Served from the profiler's subject disambiguation map, a mapping from one string to
        // another.
        return this.sessionProfiler.getSubjectDisambiguationBeans();
    }

    @Override
    public String getConversationMode() {
        return this.sessionContext.getConversationMode();
    }

    @Override
    public void setConversationMode(String conversationMode) {
        this.sessionContext.setConversationMode(conversationMode);
    }

    @Override
    public List<AnalysisPlanTriggersBean> getAnalysisPlanTriggersBeanList() {
        return this.sessionProfiler.getAnalysisPlanTriggersBeanList();
    }

    @Override
    public Map<String, EditSession> getEditSessionMap() {
        return this.sessionContext.getEditSessionMap();
    }


    @Override
    public long getResidentMemorySize() {
        return this.sessionContext.getResidentMemorySize();
    }

    @Override
    public boolean hasFunctionPoint(VT4QA function) {
        return this.sessionProfiler.hasFunctionPoint(function);
    }

    @Override
    public boolean enablePredict() {
        return this.sessionProfiler.enablePredict();
    }

    @Override
    public ConversationSessionUserProfileBean getConversationUserProfileBean() {
        return this.sessionProfiler.getUserProfileBean();
    }

    @Override
    public List<String> getAvailableSubjectIds() {
        return this.sessionContext.getAvailableSubjectIds();
    }

    @Override
    public List<ConversationSubjectSessionInfo> getAvailableSubjectSessionInfos() {
        return this.sessionContext.getAvailableSubjectSessionInfos();
    }

    @Override
    public void setAvailableSubjectInfos(List<ConversationSubjectSessionInfo> availableSubjectInfos) {
        this.sessionContext.setAvailableSubjectInfos(availableSubjectInfos);
    }

    @Override
    public Optional<ConversationSubjectSessionInfo> getFocusingSubject() {
        return this.sessionContext.getFocusingSubject();
    }

    @Override
    public void resetFocusingSubject() {
        this.sessionContext.resetFocusingSubject();
    }

    @Override
    public void switchFocusingSubject(String subjectId) {
        this.sessionContext.switchFocusingSubject(subjectId);
    }

    /**
     * Throws AISessionNotFocusSubjectException when no subject is focused. Otherwise it opens a
     * new edit session on every call with the context's user authority and overwrites any stored
     * one for that subject.
     */
    @Override
    public ConversationSubjectSessionInfo getConversationSubjectInfoByFocusSubject() {
        ConversationSubjectSessionInfo subjectSessionInfo = this.sessionContext.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);

        EditSession editSession = subjectSessionInfo.openEditSession(this.sessionContext.getUserAuthority());
        this.sessionContext.getEditSessionMap().put(subjectSessionInfo.getSubjectId(), editSession);
        return subjectSessionInfo;
    }

    /**
     * Resolves the round's subject id through getConversationSubjectInfoBySubjectId, so the same
     * fallback and edit-session side effect apply. It throws AIQueryHistoryRoundNotFoundException
     * when no round has this query id.
     */
    @Override
    public ConversationSubjectSessionInfo getConversationSubjectInfoByQueryId(@NotNull String queryId) {
        ConversationHistoryRound historyRound = this.sessionHistory.getRoundById(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));

        return this.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId());
    }

    /**
     * Searches the currently available subjects first, then falls back to subject info recorded in
     * history, and throws SessionHistorySubjectNotFoundException if neither has it. The edit
     * session is stored under the found subject's id, which can differ from the requested id when
     * the DC rule matched.
     */
    @Override
    public ConversationSubjectSessionInfo getConversationSubjectInfoBySubjectId(@NotNull String subjectId) {
        ConversationSubjectSessionInfo subjectSessionInfo = this.sessionContext.getAvailableSubjectSessionInfos().stream()
                .filter(availableSubjectInfo -> isSubjectMatch(availableSubjectInfo, subjectId))
                .findFirst().orElseGet(
                        () -> this.sessionHistory.getHistorySubjectInfo(subjectId)
                                .orElseThrow(() -> new SessionHistorySubjectNotFoundException(subjectId))
                );

        EditSession editSession = subjectSessionInfo.openEditSession(this.sessionContext.getUserAuthority());
        this.sessionContext.getEditSessionMap().put(subjectSessionInfo.getSubjectId(), editSession);
        return subjectSessionInfo;
    }

    /**
     * Matches on equal ids, or when both ids are DC subject ids. In that case a requested DC id X
     * returns the first available DC subject, even one whose id is Y.
     */
    private boolean isSubjectMatch(ConversationSubjectSessionInfo availableSubjectInfo, String targetSubjectId) {
        return StringUtils.equals(availableSubjectInfo.getSubjectId(), targetSubjectId)
                || (
                ConversationSubjectUtil.isDCSubjectId(targetSubjectId) &&
                        ConversationSubjectUtil.isDCSubjectId(availableSubjectInfo.getSubjectId())
        );
    }

    @Override
    public Optional<String> getTagId() {
        return this.sessionContext.getTagId();
    }

    @Override
    public void setTagId(String tagId) {
        this.sessionContext.setTagId(tagId);
    }

    @Override
    public List<AgentMemory> getAgentMemoryList() {
        return Collections.emptyList();
    }

    @Override
    public AgentMemory getAgentMemory(String queryId) {
        return null;
    }

    @Override
    public void addAgentMemory(AgentMemory agentMemory) {

    }

    @Override
    public List<ConversationHistoryRound> getHistoryRoundList() {
        return this.sessionHistory.getRounds();
    }

    @Override
    public Optional<ConversationHistoryRound> getLastRound() {
        return this.sessionHistory.getLastRound();
    }

    @Override
    public Optional<ConversationHistoryRound> getHistoryRoundByQueryId(String queryId) {
        return this.sessionHistory.getRoundById(queryId);
    }

    /**
     * Returns the round just before the first round whose query id matches. For rounds [a, b, c],
     * "c" gives b, while "a" (index 0) or an unknown id gives empty. Null entries never match.
     */
    @Override
    public Optional<ConversationHistoryRound> getLastHistoryRoundByQueryId(String queryId) {
        List<ConversationHistoryRound> historyRounds = this.sessionHistory.getRounds();
        if (CollectionUtils.isEmpty(historyRounds)) {
            return Optional.empty();
        }
        // Indexes are used instead of streaming rounds so the match position can step back one to
        // reach the preceding round.
        return IntStream.range(0, historyRounds.size())
                .filter(i -> {
                    ConversationHistoryRound round = historyRounds.get(i);
                    return round != null && StringUtils.equals(queryId, round.getQueryId());
                })
                .boxed()
                .findFirst()
                .filter(index -> index > 0)
                .map(index -> historyRounds.get(index - 1));
    }


    @Override
    public void addHistoryRound(ConversationHistoryRound historyRound) {
        this.sessionHistory.addRound(historyRound);
    }

    @Override
    public Optional<ConversationHistoryRound> getCurrentRound() {
        return this.sessionHistory.getCurrentRound();
    }

    /**
     * If no round has this query id, nothing is updated. A null subject or model id is taken from
     * the first resolved chart when charts exist; otherwise it stays null. The round is completed
     * with the current tag, or null when no tag is set.
     */
    @Override
    public void updateHistoryRound(String queryId, QuerySentence question, String subjectId, AIChatResultDTO aiResolvedDTO) {
        String modelId = question.getModelId();
        if (CollectionUtils.isNotEmpty(aiResolvedDTO.getResolvedCharts())) {
            subjectId = subjectId == null ? aiResolvedDTO.getResolvedCharts().get(0).getSubjectId() : subjectId;
            modelId = modelId == null ? aiResolvedDTO.getResolvedCharts().get(0).getModelId() : modelId;
        }
        Optional<ConversationHistoryRound> historyRoundOpt = this.getHistoryRoundByQueryId(queryId);
        if (historyRoundOpt.isPresent()) {
            ConversationHistoryRound historyRound = historyRoundOpt.get();
            historyRound.complete(this.getTagId().orElse(null), subjectId, modelId, aiResolvedDTO);

            // 智能模式-重置转译后的问句
            if (StringUtils.equals(this.getConversationMode(), "smart")
                    && CollectionUtils.isNotEmpty(aiResolvedDTO.getResolvedCharts())) {
                // Only the first resolved chart's transferred question is used, even when several
                // charts were resolved.
                historyRound.setCompletedQuery(aiResolvedDTO.getResolvedCharts().get(0).getTransferredQuestion());
            }

        }
    }

    /**
     * Throws AIQueryHistoryRoundNotFoundException when the round is missing. With a chart id it
     * uses the matching chart, and without one it uses the first chart. No charts or no matching
     * chart gives empty.
     */
    @Override
    public Optional<BIResult> getHistoryRoundBIResult(String queryId, @Nullable String chartId) {
        ConversationHistoryRound historyRound = this.sessionHistory.getRoundById(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));

        SoftReference<BIResult> biResultSoftReference = null;
        if (CollectionUtils.isNotEmpty(historyRound.getResolvedCharts())) {
            if (chartId != null) {
                biResultSoftReference = historyRound.getResolvedCharts().stream().filter(chart -> StringUtils.equals(chart.getChartId(), chartId))
                                .findFirst()
                                .map(ConversationResolvedChart::getBiResultSoftReference)
                        .orElse(null);
            } else {
                biResultSoftReference = historyRound.getResolvedCharts().get(0).getBiResultSoftReference();
            }
        }
        // The result is held only through a soft reference, so it can be cleared by the garbage
        // collector, and then this returns empty even though the chart exists.
        return biResultSoftReference == null ? Optional.empty() : Optional.ofNullable(biResultSoftReference.get());
    }

    /**
     * True only when a tag is set and more than one subject is available; one subject or no tag
     * gives false.
     */
    @Override
    public boolean isMultiSubjects() {
        return this.getTagId().isPresent() && this.getAvailableSubjectSessionInfos().size() > 1;
    }

}
