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

/**
 * Contract between the conversation plugin and the AI engine. Most operations come in pairs: a
 * base form and an overload that adds an AIFunction argument.
 */
public interface AIConnector {
    /**
     * Callers must handle a null result here and in the AIFunction overload below. The overloads
     * taking aiPreResultBean carry no such annotation.
     */
    @Nullable
    AIIntentionBean detectIntent(
            QuerySentence question,
            String chatSessionId,
            boolean usePreContextRegion,
            List<DisambiguationBean> preContext,
            String subjectId,
            Locale language
    );

    /**
     * aiPreResultBean may be null. explain is passed through as a flag.
     */
    AIIntentionBean detectIntent(
            QuerySentence question,
            String chatSessionId,
            boolean usePreContextRegion,
            List<DisambiguationBean> preContext,
            String subjectId,
            @Nullable List<AIPreResultBean> aiPreResultBean,
            boolean explain,
            Locale language
    );

    AIIntentionBean detectIntent(
            QuerySentence question,
            String chatSessionId,
            boolean usePreContextRegion,
            List<DisambiguationBean> preContext,
            String subjectId,
            @Nullable List<AIPreResultBean> aiPreResultBean,
            boolean explain,
            AIFunction aiFunction,
            Locale language
    );

    /**
     * Batch form. All questions share one session, one subject and one locale, and there is no
     * pre-context or region flag.
     */
    List<AIIntentionBean> detectIntents(List<QuerySentence> question, String chatSessionId, String subjectId, Locale language);

    IntentionStatus detectIntentStatus(QuerySentence question);

    void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> wordsVectorSources, String subjectId);

    /**
     * Takes many subjects at once. Compare deletePreloadedSubjects, which removes by id.
     */
    void preLoad(List<SubjectLoadBean> subjectLoadBeans, List<CustomWordsAliasesDTO> wordsVectorSources);

    void deletePreloadedSubjects(List<String> preloadIds);

    List<String> getExistSubjectIds();

    /**
     * Two liveness checks: one is scoped to a subject within the session, the other to the session
     * alone.
     */
    boolean alive(String chatSessionId, String subjectId);

    boolean alive(String chatSessionId);

    Intention getHistoryQueryIntent(Object intention, String subjectId, String question);

    void openSession(List<String> subjectIds, Map<String, Object> summary, String user);

    void refreshSession(String chatSessionId, List<String> subjectIds);

    void closeSession(String chatSessionId);

    QuerySentence cut(QuerySentence question, List<DisambiguationBean> context, String sessionId, String subjectId);

    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields, String sessionId);

    /**
     * chatSessionId may be null, so ranking can be requested outside an open session.
     */
    AIRankSubjectResult rankSubject(QuerySentence question, List<SubjectWordAmbiguity> subjectAmbiguities, @Nullable String chatSessionId, List<String> subjectIds, List<SubjectUserCountBean> subjectUserInfo, Locale language);

    @Nullable
    AIIntentionBean detectIntent(QuerySentence question, String chatSessionId, boolean usePreContextRegion, List<DisambiguationBean> preContext, String subjectId, AIFunction aiFunction, Locale language);

    IntentionStatus detectIntentStatus(QuerySentence question, AIFunction aiFunction, Locale language);

    void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> wordsVectorSources, String subjectId, AIFunction aiFunction);

    List<String> getExistSubjectIds(AIFunction aiAssistant);

    Intention getHistoryQueryIntent(Object intention, String subjectId, String question, AIFunction aiFunction);

    void openSession(List<String> subjectIds, Map<String, Object> userFields, String user, AIFunction aiFunction);

    void closeSession(String chatSessionId, AIFunction aiAssistant);

    QuerySentence cut(QuerySentence question, List<DisambiguationBean> context, String sessionId, String subjectId, AIFunction clearIntention);
    /**
     * keepOriginDirectionOrder exists only on the overload that also takes an AIFunction.
     */
    QuerySentence cut(QuerySentence question, List<DisambiguationBean> context, String sessionId, String subjectId, AIFunction clearIntention, boolean keepOriginDirectionOrder);

    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields, String sessionId, AIFunction clearIntention);

    AIIntentionBean transferDSL2Intention(QuerySentence question, String chatSessionId, AIFunction aiFunction, String subjectId, String dsl, String subjectIdOrName, IntentionType gssIntentionType, Locale language);

    /**
     * Adds the dialogue context. The next overload further adds allowPartial.
     */
    AIIntentionBean transferDSL2Intention(QuerySentence question, String chatSessionId, AIFunction aiFunction, String subjectId, String dsl, String subjectIdOrName, IntentionType gssIntentionType, Locale language, List<DisambiguationBean> context);

    AIIntentionBean transferDSL2Intention(QuerySentence question, String chatSessionId, AIFunction aiFunction, String subjectId, String dsl, String subjectIdOrName, IntentionType gssIntentionType, Locale language, List<DisambiguationBean> context, boolean allowPartial);
}
