package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.ai.base.schema.SubjectLoadBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIPreResultBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface AIConnector {
    /**
     * May return null, so callers must check before using the bean. relatedFieldInfoList may also
     * be null.
     */
    @Nullable
    AIIntentionBean detectIntent(QuerySentence querySentence, String sessionId, boolean isNewQuestion,
                                 List<DisambiguationBean> disambiguationList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfoList, Locale locale);

    AIIntentionBean detectIntent(QuerySentence querySentence, String sessionId, boolean isNewQuestion,
                                 List<DisambiguationBean> disambiguationList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfoList, @Nullable List<AIPreResultBean> isPreModify, boolean isFixedRange, Locale locale);

    AIIntentionBean detectIntent(QuerySentence querySentence, String sessionId, boolean isNewQuestion,
                                 List<DisambiguationBean> disambiguationList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfoList, @Nullable List<AIPreResultBean> isPreModify, boolean isFixedRange, AIFunction function, Locale locale);

    /**
     * Batch form: one list of sentences under a single session and subject. relatedFieldInfoList
     * is a list of lists and may be null as a whole.
     */
    List<AIIntentionBean> detectIntents(List<QuerySentence> querySentences, String sessionId, String subjectId, @Nullable List<List<RelatedFieldInfo>> relatedFieldInfoList, Locale locale);

    IntentionStatus detectIntentStatus(QuerySentence querySentence);

    void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> customWordsAliasesDTOS, String recommendQuestions);

    void preLoad(List<SubjectLoadBean> subjectLoadBean, List<CustomWordsAliasesDTO> customWordsAliasesDTOS);

    /**
     * Takes subject ids, while preLoad takes whole load beans.
     */
    void deletePreloadedSubjects(List<String> subjectIds);

    List<String> getExistSubjectIds();

    /**
     * The two-argument form checks a session together with a subject. The one-argument form checks
     * the session alone.
     */
    boolean alive(String sessionId, String subjectId);

    boolean alive(String sessionId);

    Intention getHistoryQueryIntent(Object aiResult, String sessionId, String subjectId);

    /**
     * queryConfig is an untyped map. Its keys and value types are not fixed by this signature.
     */
    void openSession(List<String> subjectIds, Map<String, Object> queryConfig, String sessionId);

    void refreshSession(String sessionId, List<String> subjectIds);

    void closeSession(String sessionId);

    /**
     * Takes both an old and a new session id, so the cut can span a session change.
     */
    QuerySentence cut(QuerySentence querySentence, List<DisambiguationBean> disambiguationBeans, String oldSessionId, String sessionId);

    Intention modifyIntention(Intention historyQueryIntent, List<RejectFieldDTO> rejectFieldList, String sessionId);

    AIRankSubjectResult rankSubject(QuerySentence querySentence, List<SubjectWordAmbiguity> subjectWordAmbiguities, @Nullable String inputContentStr, List<String> subjectIds, List<SubjectUserCountBean> subjectUserCountBeans, Locale locale);

    /**
     * May return null. The disambiguation list is passed in as copy.
     */
    @Nullable
    AIIntentionBean detectIntent(QuerySentence querySentence, String sessionId, boolean isNewQuestion, List<DisambiguationBean> copy, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfoList, AIFunction function, Locale locale);

    IntentionStatus detectIntentStatus(QuerySentence querySentence, AIFunction function, Locale locale);

    void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> customWordsAliasesDTOS, String recommendQuestions, AIFunction function);

    List<String> getExistSubjectIds(AIFunction function);

    Intention getHistoryQueryIntent(Object aiResult, String sessionId, String subjectId, AIFunction function);

    void openSession(List<String> subjectIds, Map<String, Object> engineParamsConfig, String sessionId, AIFunction function);

    void closeSession(String sessionId, AIFunction aiFunction);

    QuerySentence cut(QuerySentence sentence, List<DisambiguationBean> multipleOption, String oldSessionId, String newSessionId, AIFunction function);

    QuerySentence cut(QuerySentence sentence, List<DisambiguationBean> multipleOption, String oldSessionId, String newSessionId, AIFunction function, boolean isFixedRange);

    Intention modifyIntention(Intention historyQueryIntent, List<RejectFieldDTO> rejectFieldList, String oldSessionId, AIFunction function);

    /**
     * intentionId holds RelatedFieldInfo entries, not an id, and may be null. resultDSL and
     * original are plain strings.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence querySentence, String newSessionId, AIFunction aiFunction, String resultDSL, String subjectId, String original, IntentionType type, @Nullable List<RelatedFieldInfo> intentionId, Locale locale);

    /**
     * Same as the overload above, plus the disambiguation beans.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence querySentence, String newSessionId, AIFunction aiFunction, String resultDSL, String subjectId, String original, IntentionType type, @Nullable List<RelatedFieldInfo> intentionId, Locale locale, List<DisambiguationBean> disambiguationBeans);

    /**
     * Same again, plus the isFixedRange flag.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence querySentence, String newSessionId, AIFunction aiFunction, String resultDSL, String subjectId, String original, IntentionType type, @Nullable List<RelatedFieldInfo> intentionId, Locale locale, List<DisambiguationBean> disambiguationBeans, boolean isFixedRange);
}
