/*
 * Declares how the conversation plugin talks to an AI service: intent detection on a
 * QuerySentence, loading and preloading subjects, session handling, sentence cutting, intention
 * modification, subject ranking and turning DSL into an intention. Most operations come as a
 * family of overloads, where the longer forms add an AIFunction, a Locale, pre-result beans, a
 * subquery flag, disambiguation beans or a fixed-range flag. openSession, refreshSession,
 * closeSession, load, cut and detectIntent all take a session id string supplied by the caller,
 * and most of them also take a subject id.
 */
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
    @Nullable
    AIIntentionBean detectIntent(QuerySentence sentenceDTO, String sessionId, boolean isolatedConversation,
                                 List<DisambiguationBean> disambiguationBeanList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfoList, Locale language);

    /**
     * Extends the first form with an optional list of pre-result beans and a subquery flag;
     * relatedFieldInfoList may still be null.
     */
    AIIntentionBean detectIntent(QuerySentence sentenceDTO, String sessionId, boolean isolatedConversation,
                                 List<DisambiguationBean> disambiguationBeanList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfoList, @Nullable List<AIPreResultBean> preResultBeans, boolean isSubquery, Locale language);

    /**
     * The widest single-question form: the previous one with an AIFunction added just before the
     * Locale.
     */
    AIIntentionBean detectIntent(QuerySentence sentenceDTO, String sessionId, boolean isolatedConversation,
                                 List<DisambiguationBean> disambiguationBeanList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfoList, @Nullable List<AIPreResultBean> preResultBeans, boolean isSubquery, AIFunction function, Locale language);

    /**
     * Batch form over several questions; it takes no isolation flag and no disambiguation list,
     * and its related-field argument is a list of lists that may be null as a whole.
     */
    List<AIIntentionBean> detectIntents(List<QuerySentence> questions, String sessionId, String subjectId, @Nullable List<List<RelatedFieldInfo>> relatedFieldInfoList, Locale language);

    IntentionStatus detectIntentStatus(QuerySentence querySentence);

    /**
     * Loads one subject for a given chat session together with the global custom words and
     * aliases; preLoad below takes a list of subjects and no session id.
     */
    void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> globalCustomWordsAliases, String chatSessionId);

    void preLoad(List<SubjectLoadBean> subjectLoadBeanList, List<CustomWordsAliasesDTO> globalCustomWordsAliases);

    /**
     * Takes subject ids in the same string form that getExistSubjectIds returns.
     */
    void deletePreloadedSubjects(List<String> subjectIds);

    List<String> getExistSubjectIds();

    /**
     * The two-argument form checks the AI server at a host and port. The one-argument form checks
     * it at a whole address.
     */
    boolean alive(String host, String port);

    boolean alive(String address);

    /**
     * The intent argument is typed Object, so this signature fixes no type for it.
     */
    Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId);

    /**
     * paramValueMap is an untyped map. Its keys and value types are not fixed by this signature.
     */
    void openSession(List<String> subjectIds, Map<String, Object> paramValueMap, String sessionId);

    /**
     * Refresh passes a new subject id list for an existing session id but, unlike openSession, no
     * parameter map.
     */
    void refreshSession(String sessionId, List<String> subjectIds);

    void closeSession(String sessionId);

    QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguationBeans, String chatSessionId, String subjectId);

    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFieldList, String sessionId);

    /**
     * Unlike the other session-based calls here, the chat session id may be null; the user's
     * disambiguations and per-subject chat counts are passed alongside the candidate subject ids.
     */
    AIRankSubjectResult rankSubject(QuerySentence query, List<SubjectWordAmbiguity> userDisambiguationList, @Nullable String chatSessionId, List<String> subjectIds, List<SubjectUserCountBean> subjectChatCountList, Locale language);

    /**
     * May return null.
     */
    @Nullable
    AIIntentionBean detectIntent(QuerySentence sentenceDTO, String sessionId, boolean isolatedConversation, List<DisambiguationBean> disambiguationBeanList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfoList, AIFunction function, Locale language);

    /**
     * From here on, most methods repeat an earlier one with an extra AIFunction argument, so the
     * caller picks which function the call applies to.
     */
    IntentionStatus detectIntentStatus(QuerySentence querySentence, AIFunction function, Locale language);

    void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> globalCustomWordsAliases, String chatSessionId, AIFunction function);

    List<String> getExistSubjectIds(AIFunction function);

    Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId, AIFunction function);

    void openSession(List<String> subjectIds, Map<String, Object> paramValueMap, String sessionId, AIFunction function);

    void closeSession(String sessionId, AIFunction aiFunction);

    QuerySentence cut(QuerySentence sentence, List<DisambiguationBean> disambiguationBeanList, String chatSessionId, String subjectId, AIFunction function);

    /**
     * The cut above with an isFixedRange flag added; transferDSL2Intention has a matching chain of
     * three overloads that ends in the same flag.
     */
    QuerySentence cut(QuerySentence sentence, List<DisambiguationBean> disambiguationBeanList, String chatSessionId, String subjectId, AIFunction function, boolean isFixedRange);

    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFieldList, String chatSessionId, AIFunction function);

    /**
     * relatedFieldInfos may be null.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence querySentence, String chatSessionId, AIFunction aiFunction, String subjectId, String modelId, String dsl, IntentionType type, @Nullable List<RelatedFieldInfo> relatedFieldInfos, Locale language);

    /**
     * Adds a disambiguation bean list to the first transferDSL2Intention form; the next form adds
     * isFixedRange on top of it.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence querySentence, String chatSessionId, AIFunction aiFunction, String subjectId, String modelId, String dsl, IntentionType type, @Nullable List<RelatedFieldInfo> relatedFieldInfos, Locale language, List<DisambiguationBean> disambiguationBeans);

    AIIntentionBean transferDSL2Intention(QuerySentence querySentence, String chatSessionId, AIFunction aiFunction, String subjectId, String modelId, String dsl, IntentionType type, @Nullable List<RelatedFieldInfo> relatedFieldInfos, Locale language, List<DisambiguationBean> disambiguationBeans, boolean isFixedRange);
}
