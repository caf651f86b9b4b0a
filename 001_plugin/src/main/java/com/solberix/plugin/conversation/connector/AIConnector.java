/*
 * Declares the operations that the conversation plugin calls on an AI service. These cover intent
 * detection in single, extended and batch forms, and the status of an intent. They also cover
 * loading, preloading and deleting subjects, session open, refresh and close, sentence cutting,
 * intention modification, subject ranking and turning DSL text into an intention. Many operations
 * come in two overloads, one without and one with an extra AIFunction argument. Callers may pass
 * null only where a parameter is marked @Nullable, and must null-check the results of the two
 * detectIntent overloads marked @Nullable.
 */
package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.conversation.bean.session.AIPreResultBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.subject.SubjectLoadBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface AIConnector {
    @Nullable AIIntentionBean detectIntent(QuerySentence sentenceDTO,
                                           String chatSessionId,
                                           boolean isolatedConversation,
                                           List<DisambiguationBean> disambiguations,
                                           String subjectId,
                                           @Nullable List<RelatedFieldInfo> relatedFieldInfos,
                                           Locale language);

    /**
     * Adds earlier results and a sub-query flag to the basic call; preResults may be null.
     */
    AIIntentionBean detectIntent(QuerySentence sentenceDTO, String chatSessionId, boolean isolatedConversation,
                                 List<DisambiguationBean> disambiguations, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfos,
                                 @Nullable List<AIPreResultBean> preResults, boolean isSubquery, Locale language);

    AIIntentionBean detectIntent(QuerySentence sentenceDTO, String chatSessionId, boolean isolatedConversation,
                                 List<DisambiguationBean> disambiguations, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfos,
                                 @Nullable List<AIPreResultBean> preResults, boolean isSubquery, AIFunction function,Locale language);

    /**
     * Batch form over several sentences; relatedFieldInfosList may be null as a whole.
     */
    List<AIIntentionBean> detectIntents(List<QuerySentence> questions, String chatSessionId, String subjectId,
                                        @Nullable List<List<RelatedFieldInfo>> relatedFieldInfosList, Locale language);

    /**
     * Takes only the sentence; the overload further down adds an AIFunction and a locale.
     */
    IntentionStatus detectIntentStatus(QuerySentence querySentence);

    /**
     * Takes one bean and a chat session id, while preLoad below takes a list of beans and no
     * session id.
     */
    void load(SubjectLoadBean load, String chatSessionId);

    void preLoad(List<SubjectLoadBean> loadBeans);

    /**
     * Subjects are named by plain string ids, the same element type that getExistSubjectIds
     * returns.
     */
    void deletePreloadedSubjects(List<String> subjectIds);

    List<String> getExistSubjectIds();

    /**
     * Two liveness checks: one by host and port, one by address.
     */
    boolean alive(String host, String port);

    /**
     * Single-string overload of the liveness check.
     */
    boolean alive(String address);

    /**
     * intent is typed as Object, so the compiler accepts any value here; the result is an
     * Intention.
     */
    Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId);

    /**
     * openSession, refreshSession and closeSession work on the same id that is passed as chatSessionId or
     * sessionID.
     */
    void openSession(List<String> ids, Map<String, Object> paramValueMap, String chatSessionId);

    /**
     * Unlike openSession, it takes no parameter value map, only the session id and the id list.
     */
    void refreshSession(String sessionID, List<String> ids);

    void closeSession(String chatSessionId);

    /**
     * Returns a QuerySentence, the same type it is given, and takes the same disambiguation list
     * as detectIntent.
     */
    QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguations, String chatSessionId,
                      String subjectId);

    /**
     * Takes a list of rejected fields together with the intention to change, and returns an
     * Intention.
     */
    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields, String chatSessionId);

    AIRankSubjectResult rankSubject(QuerySentence query, List<SubjectWordAmbiguity> userDisambiguationList,
                                    @Nullable String sessionId, List<String> subjectIds, List<SubjectUserCountBean> subjectChatCountList, Locale language);

    @Nullable AIIntentionBean detectIntent(QuerySentence sentenceDTO, String chatSessionId, boolean isolatedConversation,
                                           List<DisambiguationBean> disambiguations, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfos,
                                           AIFunction aiFunction, Locale language);

    IntentionStatus detectIntentStatus(QuerySentence querySentence, AIFunction function, Locale language);

    /**
     * AIFunction forms of load, getExistSubjectIds, getHistoryQueryIntent, openSession,
     * closeSession, cut and modifyIntention follow, with the same parameters as their plain forms
     * plus the function.
     */
    void load(SubjectLoadBean load, String chatSessionId, AIFunction function);

    List<String> getExistSubjectIds(AIFunction function);

    Intention getHistoryQueryIntent(Object intent, String subjectID, String modelId, AIFunction function);

    void openSession(List<String> ids, Map<String, Object> paramValueMap, String sessionID, AIFunction function);

    void closeSession(String sessionID, AIFunction function);

    QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguations, String chatSessionId,
                      String subjectId, AIFunction function);

    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields, String sessionID, AIFunction aiFunction);

    /**
     * Takes DSL text and an IntentionType instead of disambiguations and returns the same
     * AIIntentionBean type as detectIntent; relatedFieldInfos may be null.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence query, String chatSessionId, AIFunction function, String subjectId,
                                          String dslContent, IntentionType intentionType, @Nullable List<RelatedFieldInfo> relatedFieldInfos,
                                          Locale locale);
}
