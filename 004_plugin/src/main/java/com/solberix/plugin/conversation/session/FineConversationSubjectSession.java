/*
 * Holds the per-chat state of one question-answering conversation on one subject. The constructor
 * fixes the inputs: schema, edit session, user, domain questions, triggers, report pool, preload
 * fields and an optional word matcher. During the chat the session builds up mutable state:
 * disambiguations keyed by word, query history, the last query id, a softly held preview result
 * and cached license answers. Listeners passed in are told when open and close are called, and the
 * session manager in this package calls close when its cache drops a session. Word-frequency calls
 * go through an inner statistician that pins every call to this subject id.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.lic.LicenseStatus;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.recommand.statistician.FineSubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.recommand.statistician.SubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordMatcher;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.copilot.CopilotConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FineConversationSubjectSession implements ConversationSubjectSession {
    /**
     * Shared statistician from a static getter; the inner class below forwards every call to it
     * together with this session's subject id.
     */
    private final SubjectWordFrequencyStatistician subjectWordFrequencyStatistician = FineSubjectWordFrequencyStatistician.getStatistician();
    private final String chatSessionId;
    private final String subjectId;

    private final WordFrequencyStatistician wordFrequencyStatistician;
    private final SubjectSchemaBean schemaBean;
    private final EditSession editSession;
    private final String userId;
    private final List<SessionListener> sessionListeners = new ArrayList<>();
    /**
     * Keyed by DisambiguationBean.getWord(), so at most one bean per word is kept and a later bean
     * for the same word replaces the earlier one.
     */
    private final Map<String, DisambiguationBean> disambiguationBeans = new HashMap<>();
    /**
     * Null when no word index is available; each index method below checks for null and falls back
     * to a default or empty result.
     */
    private final RecommendWordMatcher recommendWordMatcher;

    private final SessionSubjectResourceTracker subjectResourceTracker;
    private final List<DomainQuestionBean> domainQuestionBeanList;
    /**
     * Not final, and filled lazily by getConversationMode when null or empty.
     */
    private String conversationMode;
    private final boolean isSchemaSessionCacheUsed;
    private final boolean isIndexSessionCacheUsed;
    private final List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList;

    private String lastQueryId;
    /**
     * Rounds in the order they were added; getLastRound reads the tail, so insertion position
     * matters.
     */
    private final List<HistoryRound> historyRounds = new ArrayList<>();

    /**
     * Soft so the garbage collector may drop a large preview result under memory pressure; null
     * until setPreviewResult is first called.
     */
    private SoftReference<BIResult> previewResultSoftReference = null;

    private final FineReportPool fineReportPool;
    private final List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS;
    /**
     * Caches one license answer per function for the life of this session; see hasFunctionPoint.
     */
    protected final Map<VT4QA, Boolean> functionPoint = new HashMap<>();

    private final boolean enablePredict;

    public FineConversationSubjectSession(@NotNull String chatSessionId,
                                          @NotNull String subjectId,
                                          @NotNull SubjectSchemaBean schemaBean,
                                          @NotNull EditSession editSession,
                                          @NotNull String userId,
                                          @NotNull List<SessionListener> sessionListeners,
                                          @NotNull List<DomainQuestionBean> domainQuestionBeanList,
                                          @Nullable RecommendWordMatcher recommendWordMatcher,
                                          boolean isSchemaSessionCacheUsed,
                                          boolean isIndexSessionCacheUsed,
                                          List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList,
                                          FineReportPool fineReportPool,
                                          List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS,
                                          boolean enablePredict) {
        this.chatSessionId = chatSessionId;
        this.subjectId = subjectId;
        this.schemaBean = schemaBean;
        this.editSession = editSession;
        this.userId = userId;
        this.domainQuestionBeanList = domainQuestionBeanList;
        this.analysisPlanTriggersBeanList = analysisPlanTriggersBeanList;
        this.fineReportPool = fineReportPool;
        this.preLoadFieldConfigDTOS = preLoadFieldConfigDTOS;
        this.enablePredict = enablePredict;
        this.wordFrequencyStatistician = new SubjectSessionWordFrequencyStatistician();
        // Copies the listener references into this session's own list, so later changes to the
        // caller's list do not alter who is notified.
        this.sessionListeners.addAll(sessionListeners);
        this.recommendWordMatcher = recommendWordMatcher;
        this.isSchemaSessionCacheUsed = isSchemaSessionCacheUsed;
        this.isIndexSessionCacheUsed = isIndexSessionCacheUsed;
        this.subjectResourceTracker = new FineSessionSubjectResourceTracker();
    }

    @Override
    public void open() {
        // No try/catch here, unlike close: an exception from one listener stops the remaining ones
        // and propagates to the caller.
        sessionListeners.forEach(sessionListener -> sessionListener.onOpened(this));
    }

    @Override
    public void close() {
        FineLoggerFactory.getLogger().info("[FineConversationSubjectSession]session closed: " + chatSessionId);
        // Each listener's failure is logged and swallowed so every later listener still runs its
        // cleanup.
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
        return editSession;
    }

    @Override
    public String getSubjectId() {
        return subjectId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public WordFrequencyStatistician wordFrequencyStatistician() {
        return wordFrequencyStatistician;
    }

    @Override
    public SessionSubjectResourceTracker getResourceTracker() {
        return subjectResourceTracker;
    }

    @Override
    public SubjectSchemaBean getSchemaBean() {
        return schemaBean;
    }

    @Override
    public List<DisambiguationBean> getDisambiguationBeans() {
        // Returns a new list of the map values, so callers can modify it without touching the
        // session's map; order follows HashMap iteration, not insertion.
        return new ArrayList<>(disambiguationBeans.values());
    }

    @Override
    public List<DomainQuestionBean> getDomainQuestionBeanList() {
        return domainQuestionBeanList;
    }

    @Override
    public List<AnalysisPlanTriggersBean> getAnalysisPlanTriggersBeanList() {
        return analysisPlanTriggersBeanList;
    }

    @Override
    public String getConversationMode() {
        // A null or empty mode falls back to the configured default, which is then stored, so
        // later config changes are only picked up after the mode is set back to null or empty.
        if (StringUtils.isEmpty(conversationMode)) {
            conversationMode = CopilotConfig.getInstance().getLlmEnableBean().getDefaultConversationMode();
        }
        return conversationMode;
    }

    @Override
    public void setConversationMode(String conversationMode) {
        this.conversationMode = conversationMode;
    }

    public void addDisambiguation(List<DisambiguationBean> disambiguationBeanList) {
        for (DisambiguationBean disambiguationBean : disambiguationBeanList) {
            // Same word overwrites: adding beans for words A and B, then another for A, leaves two
            // entries.
            disambiguationBeans.put(disambiguationBean.getWord(), disambiguationBean);
        }
    }

    public void cleanDisambiguation(List<DisambiguationBean> disambiguationBeanList) {
        for (DisambiguationBean disambiguationBean : disambiguationBeanList) {
            // Removes by word only, so it also drops a different bean stored under the same word.
            disambiguationBeans.remove(disambiguationBean.getWord());
        }
    }

    /**
     * Adapts the subject-wide statistician to this session by adding subjectId to every call.
     */
    private class SubjectSessionWordFrequencyStatistician implements WordFrequencyStatistician {

        @Override
        public List<SubjectWordFrequencyBean> getSubjectWordFrequencyList() {
            return subjectWordFrequencyStatistician.getSubjectWordFrequencyList(subjectId);
        }

        @Override
        public Optional<SubjectWordFrequencyBean> getSubjectWordFrequency(String tableId, String fieldName, String word, WordType type) {
            return subjectWordFrequencyStatistician.getFieldWordFrequency(subjectId, tableId, fieldName, word, type);
        }

        @Override
        public void incrementFieldWordFrequency(String tableId, String fieldName, String word, WordType wordType) {
            subjectWordFrequencyStatistician.incrementWordFrequency(subjectId, tableId, fieldName, word, wordType);
        }

        @Override
        public void incrementBasicWordFrequency(String word, WordType type) {
            // Words of type UNK or ORIGIN are never counted as basic words; all other types go to
            // the shared statistician.
            if (type.equals(WordType.UNK) || type.equals(WordType.ORIGIN)) {
                return;
            }
            subjectWordFrequencyStatistician.incrementBasicWordFrequency(subjectId, word, type);
        }
    }

    @Override
    public boolean getWordIndexSuccess() {
        // True exactly when a matcher was supplied at construction; nothing in this class sets it
        // later.
        return recommendWordMatcher != null;
    }

    @Override
    public WordIndexType getWordIndexType() {
        if (recommendWordMatcher == null) {
            return WordIndexType.DEFAULT;
        }
        return recommendWordMatcher.getWordIndexType();
    }

    @Override
    public List<WordMatchResultBean> searchInSubjectWordIndex(String word) {
        if (recommendWordMatcher != null) {
            List<WordMatchResultBean> results = recommendWordMatcher.query(word);
            // Mutates each returned result: entries whose word or field name equals the query are
            // removed, then results left with no entries are dropped. For query "sales", a result
            // holding only (word "sales") and (field "sales") becomes empty and is filtered out,
            // while one that also holds (word "north", field "region") is kept with that entry
            // alone.
            return results.stream()
                    .peek(result -> result.getWordFieldInfoBeans().removeIf(wordFieldInfoBean -> wordFieldInfoBean.getWord().equals(word) || wordFieldInfoBean.getFieldName().equals(word)))
                    .filter(result -> !result.getWordFieldInfoBeans().isEmpty())
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    @Override
    public boolean isSchemaSessionCacheUsed() {
        return isSchemaSessionCacheUsed;
    }

    @Override
    public boolean isIndexSessionCacheUsed() {
        return isIndexSessionCacheUsed;
    }

    @Override
    public Optional<String> getLastQueryId() {
        return Optional.ofNullable(lastQueryId);
    }

    @Override
    public List<HistoryRound> getHistoryRoundList() {
        // Returns the live list, not a copy; callers adding to it change the session history
        // directly.
        return historyRounds;
    }

    @Override
    public Optional<HistoryRound> getLastRound() {
        if (historyRounds.isEmpty()) {
            return Optional.empty();
        }
        // The newest round is the last element of the list.
        return Optional.of(historyRounds.get(historyRounds.size() - 1));
    }

    public void setLastQueryId(String lastQueryId) {
        this.lastQueryId = lastQueryId;
    }

    public void addHistoryRound(HistoryRound historyRound) {
        historyRounds.add(historyRound);
    }

    public void addBeforeLastHistoryRound(HistoryRound historyRound) {
        // Inserts just before the current last round, so [r1, r2] becomes [r1, new, r2]. Requires
        // at least one round: on an empty list the index is -1 and ArrayList.add throws
        // IndexOutOfBoundsException.
        historyRounds.add(historyRounds.size() - 1, historyRound);
    }

    @Override
    public Optional<HistoryRound> getHistoryRoundByQueryId(String queryId) {
        // Scans in insertion order and returns the first round with that query id, so with
        // duplicate ids the oldest wins.
        return historyRounds.stream()
                .filter(r -> StringUtils.equals(r.getQueryId(), queryId))
                .findFirst();
    }

    @Override
    public Optional<BIResult> getLastPreviewResult() {
        if (previewResultSoftReference == null) {
            return Optional.empty();
        }
        // Empty both when no preview was ever set and when the collector has cleared the soft
        // reference.
        return Optional.ofNullable(previewResultSoftReference.get());
    }

    @Override
    public FineReportPool getFineReportPool() {
        return fineReportPool;
    }

    @Override
    public List<PreLoadFieldConfigDTO> getPreLoadFieldConfigDTOS() {
        return preLoadFieldConfigDTOS;
    }

    public void setPreviewResult(BIResult previewResult) {
        // Each call replaces the previous reference with a new one.
        this.previewResultSoftReference = new SoftReference<>(previewResult);
    }

    @Override
    public boolean hasFunctionPoint(VT4QA function) {
        // The first answer for each function is stored and reused: it is true only if the license
        // status is not EXPIRED and the function reports support. Because the result is cached, a
        // license that expires later in the session does not change an answer already computed.
        return functionPoint.computeIfAbsent(function,
                        e -> VT4QA.getLicenseStatus() != LicenseStatus.EXPIRED && function.isSupport())
                .booleanValue();
    }

    @Override
    public boolean enablePredict() {
        return enablePredict;
    }
}
