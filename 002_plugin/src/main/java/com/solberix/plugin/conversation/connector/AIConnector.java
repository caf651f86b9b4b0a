/*
 * Declares the calls the conversation plugin makes to its AI engine: intent detection (single,
 * batch and status only), loading, preloading and deleting subjects, opening, refreshing and
 * closing chat sessions, cutting a sentence into words, amending an intention, ranking subjects
 * and turning a DSL string into an intention. Most calls come in pairs that differ only by a
 * trailing AIFunction argument, the same enum the address helper uses to choose between the
 * assistant server and the conversation server. The interface holds no state and declares no order
 * of calls; only the overloads marked @Nullable promise that a null result may come back.
 */
package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.ai.base.schema.SubjectLoadBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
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
     * May return null, so callers must check the result before using it.
     */
    @Nullable
    AIIntentionBean detectIntent(
            QuerySentence question,
            String chatSessionId,
            boolean isolatedConversation,
            List<DisambiguationBean> disambiguationBeanList,
            String subjectId,
            Locale language
    );

    /**
     * aiPreResultBean may be null. isSubquery is passed through as a flag.
     */
    AIIntentionBean detectIntent(
            QuerySentence question,
            String chatSessionId,
            boolean isolatedConversation,
            List<DisambiguationBean> disambiguationBeanList,
            String subjectId,
            @Nullable List<AIPreResultBean> aiPreResultBean,
            boolean isSubquery,
            Locale language
    );

    /**
     * Same inputs as the overload above, plus an AIFunction that selects which kind of AI server
     * handles the call.
     */
    AIIntentionBean detectIntent(
            QuerySentence question,
            String chatSessionId,
            boolean isolatedConversation,
            List<DisambiguationBean> disambiguationBeanList,
            String subjectId,
            @Nullable List<AIPreResultBean> aiPreResultBean,
            boolean isSubquery,
            AIFunction aiFunction,
            Locale language
    );

    /**
     * Batch form. All questions share one session, one subject and one locale, and there is no
     * disambiguation list or isolation flag.
     */
    List<AIIntentionBean> detectIntents(List<QuerySentence> question, String chatSessionId, String subjectId, Locale language);

    /**
     * Asks only for the status of an intention, not for a full AIIntentionBean.
     */
    IntentionStatus detectIntentStatus(QuerySentence querySentence);

    /**
     * Loads one subject together with the global custom words and aliases, scoped to the given
     * chat session.
     */
    void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> globalCustomWordsAliases, String chatSessionId);

    /**
     * Loads several subjects ahead of use with no chat session id, unlike load.
     */
    void preLoad(List<SubjectLoadBean> subjectLoadBeans, List<CustomWordsAliasesDTO> globalCustomWordsAliases);

    /**
     * Removes preloaded subjects by id; the ids are the same strings getExistSubjectIds returns.
     */
    void deletePreloadedSubjects(List<String> subjectIds);

    /**
     * Returns the ids of the subjects the engine already holds.
     */
    List<String> getExistSubjectIds();

    /**
     * Two liveness checks of the AI server: one takes its host and port, the other its whole
     * address.
     */
    boolean alive(String host, String port);

    boolean alive(String address);

    /**
     * The intent is passed as a plain Object, so its type is not checked at compile time.
     */
    Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId);

    /**
     * Opens a chat session over a list of subjects, with extra parameter values keyed by name.
     */
    void openSession(List<String> subjectIds, Map<String, Object> paramValueMap, String chatSessionId);

    /**
     * Has no AIFunction overload, unlike openSession and closeSession.
     */
    void refreshSession(String chatSessionId, List<String> subjectIds);

    /**
     * Ends the session that openSession started under the same id.
     */
    void closeSession(String chatSessionId);

    /**
     * Splits the sentence into words, taking the dialogue's disambiguation choices into account,
     * and returns it as a QuerySentence.
     */
    QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguationBeanList, String sessionId, String subjectId);

    /**
     * Returns an intention that takes the rejected fields into account, within the given session.
     */
    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields, String sessionId);

    /**
     * Scores the candidate subjects against the query, using the user's word choices and
     * per-subject chat counts; the session id may be null.
     */
    AIRankSubjectResult rankSubject(QuerySentence query, List<SubjectWordAmbiguity> userDisambiguationList, @Nullable String chatSessionId, List<String> subjectIds, List<SubjectUserCountBean> subjectChatCountList, Locale language);

    /**
     * AIFunction variant without pre-results or subquery flag; like the first overload it may
     * return null.
     */
    @Nullable
    AIIntentionBean detectIntent(QuerySentence question, String chatSessionId, boolean isolatedConversation, List<DisambiguationBean> disambiguationBeanList, String subjectId, AIFunction aiFunction, Locale language);

    /**
     * Status check that also takes the AIFunction and the locale.
     */
    IntentionStatus detectIntentStatus(QuerySentence querySentence, AIFunction aiFunction, Locale language);

    /**
     * load with an AIFunction added.
     */
    void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> globalCustomWordsAliases, String chatSessionId, AIFunction aiFunction);

    /**
     * Lists existing subject ids on the server that the AIFunction selects.
     */
    List<String> getExistSubjectIds(AIFunction aiFunction);

    /**
     * getHistoryQueryIntent with an AIFunction added.
     */
    Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId, AIFunction aiFunction);

    /**
     * openSession with an AIFunction added; there is no preLoad counterpart.
     */
    void openSession(List<String> subjectIds, Map<String, Object> paramValueMap, String chatSessionId, AIFunction aiFunction);

    /**
     * closeSession with an AIFunction added.
     */
    void closeSession(String chatSessionId, AIFunction aiFunction);

    /**
     * cut with an AIFunction added.
     */
    QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguationBeanList, String sessionId, String subjectId, AIFunction aiFunction);
    /**
     * isFixedRange exists only on the overload that also takes an AIFunction.
     */
    QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguationBeanList, String sessionId, String subjectId, AIFunction aiFunction, boolean isFixedRange);

    /**
     * modifyIntention with an AIFunction added.
     */
    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields, String sessionId, AIFunction aiFunction);

    /**
     * Builds an intention from a DSL string for a given subject and model; this shortest form
     * takes no disambiguation beans.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence question, String chatSessionId, AIFunction aiFunction, String subjectId, String modelId, String dsl, IntentionType intentionType, Locale language);

    /**
     * Adds the dialogue's disambiguation beans. The next overload further adds isFixedRange.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence question, String chatSessionId, AIFunction aiFunction, String subjectId, String modelId, String dsl, IntentionType intentionType, Locale language, List<DisambiguationBean> disambiguationBeans);

    /**
     * Widest form, which adds the isFixedRange flag.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence question, String chatSessionId, AIFunction aiFunction, String subjectId, String modelId, String dsl, IntentionType intentionType, Locale language, List<DisambiguationBean> disambiguationBeans, boolean isFixedRange);
}
