/*
 * Holds one chat session's state for one user. That state covers a history of rounds capped at 50,
 * the available subjects with one edit session per subject, disambiguation words kept on the user
 * profile bean, a softly cached preview result, cached license checks and agent memories that are
 * unique by query id. Listeners given at construction are called on open, on close and whenever
 * the available subjects are replaced. switchFocusingSubject must run before getEditSession,
 * because it both picks the subject and opens or reuses that subject's edit session.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.conversation.auth.delegate.ConversationUserAuthorityCacheItemSupplier;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.lic.LicenseStatus;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.listener.SessionListener;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.FixedSizeLinkedList;
import com.solberix.plugin.copilot.CopilotConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class FineConversationSession implements ConversationSession {
    /**
     * Size passed to FixedSizeLinkedList for the history; what happens past 50 rounds is up to
     * that list.
     */
    private static final int MAX_HISTORY_ROUND_SIZE = 50;
    private final String chatSessionId;
    private final UserAuthority userAuthority;
    /**
     * Filled by copying the constructor list, so later changes to the caller's list do not affect
     * it. Its order is the notification order.
     */
    private final List<SessionListener> sessionListeners = new ArrayList<>();
    /**
     * 歧义
     */
    private final Map<String ,DisambiguationBean> disambiguationBeans = new HashMap<>();

    /**
     *  会话模式
     */
    private String conversationMode;


    /**
     * 分析方案
     */
    private final List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList;
    /**
     * 上一次的问题ID用于多轮提问
     */
    private String lastQueryId;
    private final List<HistoryRound> historyRounds = new FixedSizeLinkedList<>(MAX_HISTORY_ROUND_SIZE);
    /**
     * The soft reference lets the garbage collector drop the cached preview under memory pressure;
     * getLastPreviewResult then returns empty.
     */
    private SoftReference<BIResult> previewResultSoftReference = null;

    private ConversationSessionUserProfileBean conversationSessionUserProfileBean;

    /**
     * 可使用问答的主题
     */
    private List<ConversationSubjectSessionInfo> availableSubjectInfos;
    /**
     * Null until switchFocusingSubject or setFocusingSubject sets it, and null again after
     * resetFocusingSubject.
     */
    private ConversationSubjectSessionInfo focusingSubject = null;

    /**
     * 承载编辑Session
     * key为subjectId
     */
    private final Map<String, EditSession> editSessionMap = new HashMap<>();
    /**
     * 是否开启功能点
     */
    protected final Map<VT4QA, Boolean> functionPoint = new HashMap<>();
    /**
     * 是否开启预测模式
     */
    private final boolean enablePredict;

    /**
     * 标签id
     */
    private String tagId = null;

    private final boolean isPreload;

    /**
     * Starts at the constructor value and changes only through refreshResidentMemorySize.
     */
    private long residentMemorySize;

    /**
     * addAddMemory keeps query ids unique here; insertion order is kept.
     */
    private final List<AgentMemory> agentMemoryList = new ArrayList<>();

    /**
     * Stores the arguments as given. getUserId, getDisambiguationBeans and the subject methods
     * read userAuthority, the profile bean and availableSubjectInfos without null checks.
     */
    public FineConversationSession(@NotNull String chatSessionId,
                                   UserAuthority userAuthority,
                                   @NotNull List<SessionListener> sessionListeners,
                                   List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList,
                                   ConversationSessionUserProfileBean conversationSessionUserProfileBean,
                                   List<ConversationSubjectSessionInfo> availableSubjectInfos,
                                   boolean enablePredict,
                                   boolean isPreload,
                                   long residentMemorySize) {
        this.chatSessionId = chatSessionId;
        this.userAuthority = userAuthority;
        this.analysisPlanTriggersBeanList = analysisPlanTriggersBeanList;
        this.conversationSessionUserProfileBean = conversationSessionUserProfileBean;
        this.enablePredict = enablePredict;
        this.availableSubjectInfos = availableSubjectInfos;
        this.isPreload = isPreload;
        this.residentMemorySize = residentMemorySize;
        this.sessionListeners.addAll(sessionListeners);
    }

    @Override
    public void open() {
        // Listeners run in order with no exception handling, so a throwing onOpened stops the ones
        // after it and reaches the caller.
        sessionListeners.forEach(sessionListener -> sessionListener.onOpened(this));
    }

    @Override
    public void close() {
        FineLoggerFactory.getLogger().info("[FineConversationSubjectSession]session closed: " + chatSessionId);
        // Each onClose is wrapped, so one failing listener is logged and the rest still run. For
        // example, ConnectorLoadBalanceSessionListener drops the session from the load balancer
        // here.
        sessionListeners.forEach(sessionListener -> {
            try {
                sessionListener.onClose(this);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("session listener " + sessionListener.getClass().getName() + " onClose error", e);
            }
        });
    }

    @Override
    public String getChatSessionId() {
        return chatSessionId;
    }

    @Override
    public EditSession getEditSession() {
        // Without a focused subject there is no key to look up, so this throws instead of
        // returning null. Focusing only through setFocusingSubject opens no edit session, and the
        // lookup below can then return null.
        if (focusingSubject == null){
            // 必须先切换主题
            throw new AISessionNotFocusSubjectException();
        }
        return editSessionMap.get(focusingSubject.getSubjectId());
    }

    @Override
    public String getUserId() {
        return userAuthority.getUserId();
    }


    @Override
    public List<DisambiguationBean> getDisambiguationBeans() {
        // Returns a copy, so edits by the caller do not reach the profile bean; use
        // addDisambiguation or cleanDisambiguation to change it.
        return new ArrayList<>(conversationSessionUserProfileBean.getDisambiguationBeans());
    }

    @Override
    public List<AnalysisPlanTriggersBean> getAnalysisPlanTriggersBeanList() {
        return analysisPlanTriggersBeanList;
    }

    @Override
    public Map<String, EditSession> getEditSessionMap() {
        // Returns the live map, not a copy.
        return editSessionMap;
    }

    @Override
    public String getConversationMode() {
        // An unset or empty mode is replaced by the configured default on first read and kept in
        // the field. After that, config changes do not affect this session unless the mode is set
        // back to empty.
        if(StringUtils.isEmpty(conversationMode)){
            conversationMode =  CopilotConfig.getInstance().getLlmEnableBean().getDefaultConversationMode();
        }
        return conversationMode;
    }

    @Override
    public void setConversationMode(String conversationMode) {
        this.conversationMode = conversationMode;
    }

    public void addDisambiguation(List<DisambiguationBean> disambiguationBeanList) {
        // With no profile bean there is nowhere to store the beans, so the call does nothing.
        if (conversationSessionUserProfileBean == null) {
            return;
        }
        conversationSessionUserProfileBean.getDisambiguationBeans().addAll(disambiguationBeanList);
    }

    public void cleanDisambiguation(List<DisambiguationBean> toDeleteDisambiguationBeanList) {
        if (conversationSessionUserProfileBean == null) {
            return;
        }
        // 提取需要删除的单词集合
        Set<String> wordSet = toDeleteDisambiguationBeanList.stream()
                .map(DisambiguationBean::getWord)
                .collect(Collectors.toSet());
        // 删除 disambiguationBeans 中 word 存在于 wordSet 的项
        conversationSessionUserProfileBean.getDisambiguationBeans().removeIf(bean ->
                bean.getWord() != null && wordSet.contains(bean.getWord()));

    }

    @Override
    public Optional<String> getLastQueryId() {
        return Optional.ofNullable(lastQueryId);
    }

    @Override
    public List<HistoryRound> getHistoryRoundList() {
        // Returns the live history list.
        return historyRounds;
    }


    @Override
    public Optional<HistoryRound> getLastRound() {
        if (historyRounds.isEmpty()) {
            return Optional.empty();
        }
        // The last element is the round most recently added through addHistoryRound.
        return Optional.of(historyRounds.get(historyRounds.size() - 1));
    }

    @Override
    public void setLastQueryId(String lastQueryId) {
        this.lastQueryId = lastQueryId;
    }

    public void addHistoryRound(HistoryRound historyRound) {
        historyRounds.add(historyRound);
    }

    public void addBeforeLastHistoryRound(HistoryRound historyRound) {
        // Inserts just before the newest round, so [A,B] becomes [A,X,B]; on an empty history
        // nothing is added.
        int size = historyRounds.size();
        if (size > 0) {
            historyRounds.add(size - 1, historyRound);
        }
    }

    @Override
    public Optional<HistoryRound> getHistoryRoundByQueryId(String queryId) {
        // Linear scan that returns the first, oldest, matching round.
        return historyRounds.stream().filter(r -> StringUtils.equals(r.getQueryId(), queryId)).findFirst();
    }

    @Override
    public long getResidentMemorySize() {
        return residentMemorySize;
    }

    public void refreshResidentMemorySize() {
        // Sums each available subject's size, so subjects of 100 and 250 give 350 and an empty
        // list gives 0. setAvailableSubjectInfos does not call this, so callers must after
        // replacing the subjects.
        this.residentMemorySize = availableSubjectInfos.stream().mapToLong(ConversationSubjectSessionInfo::getResidentMemorySize).sum();
    }


    @Override
    public Optional<BIResult> getLastPreviewResult() {
        return previewResultSoftReference == null ? Optional.empty() : Optional.ofNullable(previewResultSoftReference.get());
    }

    @Override
    public ConversationSessionUserProfileBean getConversationUserProfileBean() {
        return conversationSessionUserProfileBean;
    }

    @Override
    public List<String> getAvailableSubjectIds() {
        return availableSubjectInfos.stream().map(ConversationSubjectSessionInfo::getSubjectId).collect(Collectors.toList());
    }

    @Override
    public List<ConversationSubjectSessionInfo> getAvailableSubjectSessionInfos() {
        return availableSubjectInfos;
    }

    @Override
    public void setAvailableSubjectInfos(List<ConversationSubjectSessionInfo> availableSubjectInfos) {
        // Replaces the list reference and then lets each listener refresh. The focused subject,
        // the edit sessions and residentMemorySize are left as they were.
        this.availableSubjectInfos = availableSubjectInfos;
        for (SessionListener sessionListener : sessionListeners) {
            sessionListener.refreshSubject(this);
        }
    }

    @Override
    public Optional<ConversationSubjectSessionInfo> getFocusingSubject() {
        return Optional.ofNullable(focusingSubject);
    }

    protected EditSession openEditSession(String subjectId) {
        // Reuses the existing edit session for a subject, so switching back to it keeps its state.
        if (editSessionMap.containsKey(subjectId)) {
            return editSessionMap.get(subjectId);
        }
        // Opens the edit session under this session's user authority. The authority cache helper
        // below is registered again each time a new subject is opened.
        EditSession editSession = SubjectEditSessionManager.openEditSession(subjectId, userAuthority, null);
        // 注册用户权限缓存
        CellManager.getCell().userCell().registerHelperSupplier(
                "conversation-authority",
                new ConversationUserAuthorityCacheItemSupplier()
        );
        // The entry is stored only after opening succeeds, so a failed open leaves no entry and
        // the next call tries again.
        editSessionMap.put(subjectId, editSession);
        return editSession;
    }

    @Override
    public void resetFocusingSubject() {
        this.focusingSubject = null;
    }

    @Override
    public void switchFocusingSubject(String subjectId) {
        // Switching to the subject already in focus does nothing and keeps its edit session.
        if (this.focusingSubject != null && StringUtils.equals(this.focusingSubject.getSubjectId(), subjectId)) {
            // 已经是当前主题，无需切换
            return;
        }
        for (ConversationSubjectSessionInfo availableSubjectInfo : availableSubjectInfos) {
            // A match is either the exact id, or the special id QA_DATA_CENTER_SUBJECT_ID, which
            // picks the first available subject for which isDCSubjectId is true. The first match
            // in list order wins.
            if (StringUtils.equals(availableSubjectInfo.getSubjectId(), subjectId)
                    || (StringUtils.equals(subjectId, "QA_DATA_CENTER_SUBJECT_ID")
                    && ConversationSubjectUtil.isDCSubjectId(availableSubjectInfo.getSubjectId()))) {
                this.focusingSubject = availableSubjectInfo;
                // The edit session is keyed by the matched info's real id, not the requested one,
                // so getEditSession's lookup finds it.
                openEditSession(this.focusingSubject.getSubjectId());
                return;
            }
        }
        // For an unknown id it throws and leaves the previous focused subject in place.
        throw new RuntimeException("Switching subjectId not found in available subject infos: " + subjectId);
    }

    public void setPreviewResult(BIResult previewResult) {
        // Each call makes a new soft reference; passing null makes getLastPreviewResult return
        // empty.
        this.previewResultSoftReference = new SoftReference<>(previewResult);
    }

    @Override
    public boolean hasFunctionPoint(VT4QA function) {
        // Worked out once per function and cached for the life of the session: on when the license
        // status is not EXPIRED and the function reports support. A later change in license status
        // does not change a value already cached.
        return functionPoint.computeIfAbsent(function, e -> (VT4QA.getLicenseStatus() != LicenseStatus.EXPIRED) && function.isSupport());
    }

    @Override
    public boolean enablePredict() {
        return this.enablePredict;
    }

    @Override
    public Optional<String> getTagId() {
        return Optional.ofNullable(tagId);
    }

    @Override
    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    @Override
    public List<AgentMemory> getAgentMemoryList() {
        // Read-only view over the live list, so later additions show through it.
        return Collections.unmodifiableList(agentMemoryList);
    }

    @Override
    public AgentMemory getAgentMemory(String qid) {
        // Returns null, not an empty Optional, when no memory has the query id.
        return agentMemoryList.stream().filter(agentMemory -> StringUtils.equals(agentMemory.getQueryId(), qid)).findFirst().orElse(null);
    }

    @Override
    public void addAgentMemory(AgentMemory agentMemory) {
        if (agentMemory == null) {
            throw new IllegalArgumentException("AgentMemory cannot be null");
        }
        // Calls getQueryId().equals on each stored memory, so stored memories need non-null query
        // ids. A duplicate id is logged and skipped, which keeps the first memory.
        if (agentMemoryList.stream().anyMatch(am -> am.getQueryId().equals(agentMemory.getQueryId()))) {
            FineLoggerFactory.getLogger().warn("AgentMemory with queryId {} already exists, skipping addition.", agentMemory.getQueryId());
            return;
        }
        agentMemoryList.add(agentMemory);
    }

    // 设置用户画像
    public void setConversationSessionUserProfileBean(ConversationSessionUserProfileBean conversationSessionUserProfileBean) {
        this.conversationSessionUserProfileBean = conversationSessionUserProfileBean;
    }

    /**
     * Sets the subject directly without opening its edit session, unlike switchFocusingSubject.
     */
    public void setFocusingSubject(ConversationSubjectSessionInfo focusingSubject) {
        this.focusingSubject = focusingSubject;
    }
}
