/*
 * Answers a question by having the copilot model break it into sub-questions and turning the first
 * answerable one into a chat result. query checks the licence and the feature switch, ranks the
 * question to a subject when needed, stores that ranking on the session, and asks for a
 * break-down. It then passes the sub-questions to handleQuestionList, which detects intentions,
 * keeps the standard ones that are not rejected, cuts the first kept sentence and builds the
 * result. The session's focused subject is changed at several steps, so the session is shared
 * mutable state for the whole call, and a monitor record ends the flow.
 */
package com.solberix.plugin.conversation.service.query.analysisbreak;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.RankSubjectResultBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.exception.AiIntentAbsentException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.SubjectMonitorPersistenceService;
import com.solberix.plugin.conversation.service.query.ChatResultBuilder;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.service.query.params.AnalysisBreakQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ConversationQueryType;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.collections4.ListUtils;
import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineAnalysisBreakQueryService implements AnalysisBreakQueryService {

    /**
     * Collaborators are looked up from ConversationContext when an instance is built, so these
     * beans must be registered before the service is created.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);
    private final SubjectMonitorPersistenceService subjectMonitorPersistenceService = ConversationContext.getBean(SubjectMonitorPersistenceService.class);
    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    @Override
    @Trace
    public AIChatResultDTO query(AnalysisBreakQueryParams params) {
        // Both gates run before any session work; the switch check throws a RuntimeException when
        // the analysis-break setting is off.
        LicenseCheckHelper.checkThirdPartyLLMFunction();
        if (!CopilotLLMEnableCheckUtil.checkAnalysisBreakEnabled()) {
            throw new RuntimeException("「大模型设置-分析思路」开关未开启");
        }

        // This start time goes to recordMonitorQuery at the end, so the recorded span covers
        // ranking, break-down and intent detection.
        long start = System.currentTimeMillis();

        ConversationChatSession conversationSession = sessionService.getConversationChatSession(params.getSessionId());
        Locale language = ConversationI18nUtils.getLanguage(params.getUserAuthority().getUserId());
        // Ranking may replace the incoming question with the top-ranked sentence, which carries
        // the subject and model ids used below.
        RankSubjectResultBean rankResult = rankSubject(params.getQuestion(), conversationSession, language);
        QuerySentence rankedQuestion = rankResult.getQuestion();

        // Stores the rank result on the session and clears earlier subject options. The stored
        // rank result is null when the question needed no ranking.
        conversationSession.getSessionContext().setAiRankSubjectResult(rankResult.getAiRankResult());
        conversationSession.getSessionContext().setSubjectOptionInfo(Collections.emptyList());
        final String subjectId = rankedQuestion.getSubjectId();
        conversationSession.switchFocusingSubject(subjectId);

        // The assertion is only checked when the JVM runs with assertions enabled; otherwise a
        // null subject id reaches the lookup below.
        assert subjectId != null;
        SubjectSchemaBean schemaBean = conversationSession.getConversationSubjectInfoBySubjectId(subjectId).getSchemaBean();
        // The break-down uses the ranked query text and model id.
        AnalysisBreakBean analysisBreakBean = analysisBreak(rankedQuestion.getQuery(), subjectId, rankedQuestion.getModelId(), schemaBean, params.getUserAuthority());

        // analysisBreak wraps its own failures in RuntimeException, so only a null bean from the
        // connector reaches this check.
        if (analysisBreakBean == null) {
            throw new AiIntentAbsentException();
        }
        List<String> analysis = analysisBreakBean.getAnalysis();
        String concatAnalysis = queryAssistant.concatAnalysis(analysis);
        // Each sub-question is tied to the ranked subject, so handleQuestionList finds a subject
        // id on the first one. An empty break-down makes handleQuestionList throw
        // AiIntentAbsentException.
        List<QuerySentence> sentenceDTOS = analysisBreakBean.getQuestions().stream().map(s -> QuerySentence.createSimpleSentence(s, subjectId)).collect(Collectors.toList());
        // Passes the original, unranked query text as originalQuery. An empty Optional means no
        // sub-question had a standard intention, and it becomes AiIntentAbsentException.
        AIChatResultDTO resolvedDTO = handleQuestionList(conversationSession, sentenceDTOS, concatAnalysis, params.getQueryId(), params.getUserAuthority(), params.getQuestion().getQuery()).orElseThrow(AiIntentAbsentException::new);
        // Only the first resolved chart is marked as an analysis-break result; a result without
        // charts is returned unchanged.
        if (CollectionUtils.isNotEmpty(resolvedDTO.getResolvedCharts())) {
            resolvedDTO.getResolvedCharts().get(0).setStatus(IntentionStatus.INTENT_ANALYSIS_BREAK);
        }

        // Records the ranked question under the AnalysisBreak query type, with the final two
        // arguments passed as null.
        subjectMonitorPersistenceService.recordMonitorQuery(
                rankedQuestion,
                params.getUserAuthority(),
                resolvedDTO,
                ConversationQueryType.AnalysisBreak.name(),
                subjectId,
                start,
                params.getTagId(),
                conversationSession.getConversationMode(), null, null);

        return resolvedDTO;
    }

    @Override
    public RankSubjectResultBean rankSubject(final QuerySentence question,
                                             final ConversationChatSession conversationSession,
                                             final Locale language) {
        // The question is kept as it is when it is not editable and already has a subject;
        // otherwise it is re-ranked.
        QuerySentence rankedQuestion = question;
        AIRankSubjectResult aiRankSubjectResult = null;
        if (rankedQuestion.isEditable() || rankedQuestion.getSubjectId() == null) {
            aiRankSubjectResult = performSubjectRank(rankedQuestion, conversationSession, language);
            List<QuerySentence> rankedSentences = aiRankSubjectResult.getRankedSentences();

            // When ranking yields no sentence, the error is only logged and the original question
            // continues, possibly with a null subject id.
            if (CollectionUtils.isEmpty(rankedSentences)) {
                FineLoggerFactory.getLogger().error("rankedSentences is empty, please check the subject word ambiguity");
            } else {
                rankedQuestion = rankedSentences.get(0);
            }
        }
        // The focus switches on every call, whether the question was ranked or not.
        conversationSession.switchFocusingSubject(rankedQuestion.getSubjectId());
        // The result carries the chosen sentence, the AI rank result (null when skipped), an empty
        // list and false.
        return new RankSubjectResultBean(rankedQuestion, aiRankSubjectResult, new ArrayList<>(), false);
    }

    private AIRankSubjectResult performSubjectRank(final QuerySentence question,
                                                   final ConversationChatSession conversationSession,
                                                   final Locale language){
        // Collects the ambiguity words of each disambiguation saved on the user profile and gives
        // them to the ranker, along with the session's available subjects and the per-subject chat
        // counts.
        ConversationSessionUserProfileBean conversationUserProfileBean = conversationSession.getConversationUserProfileBean();
        List<SubjectWordAmbiguity> subjectWordAmbiguities = conversationUserProfileBean.getSubjectWordDisambiguationBeans().stream()
                .map(SubjectWordDisambiguationBean::getAmbiguityWords)
                .collect(Collectors.toList());

        return aiConnector.rankSubject(question, subjectWordAmbiguities, conversationSession.getChatSessionId(),
                conversationSession.getAvailableSubjectIds(),
                conversationUserProfileBean.getSubjectChatCount(), language);
    }

    @Override
    public AnalysisBreakBean analysisBreak(String query,
                                           String subjectId,
                                           @Nullable String modelId,
                                           SubjectSchemaBean subjectSchemaBean,
                                           UserAuthority userAuthority) {
        // Any failure here, including in the metric commit, is logged and rethrown wrapped in a
        // RuntimeException.
        try {
            CopilotLLMConfigBean copilotLLMConfigBean = this.configService.getCopilotLLMConfigBean();
            Map<String, Boolean> fuzzMatchMap = queryAssistant.getFuzzMatchMap(subjectId);
            AnalysisBreakBean analysisBreakBean = copilotConnector.analysisBreakDown(subjectSchemaBean,
                    query, subjectId, modelId, userAuthority, copilotLLMConfigBean, fuzzMatchMap);
            // The metric is committed once the connector returns, even when it returned null. A
            // null schema fails here and ends as the wrapped RuntimeException.
            metricService.commitAnalysisBreakMetric(query, subjectId,
                    userAuthority.getUserName(),
                    subjectSchemaBean.getSubjectName());
            return analysisBreakBean;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("ai analysis break error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Optional<AIChatResultDTO> handleQuestionList(ConversationChatSession session,
                                                        List<QuerySentence> questions,
                                                        String queryId,
                                                        UserAuthority userAuthority,
                                                        String originalQuery) {
        // Delegates to the six-argument form with no analysis text.
        return handleQuestionList(session, questions, null, queryId, userAuthority, originalQuery);
    }

    @Override
    public Optional<AIChatResultDTO> handleQuestionList(ConversationChatSession session,
                                                        List<QuerySentence> questions,
                                                        @Nullable String concatAnalysis,
                                                        String queryId,
                                                        UserAuthority userAuthority,
                                                        String originalQuery) {
        // An empty list ends in AiIntentAbsentException before any intent detection.
        if (questions.isEmpty()) {
            throw new AiIntentAbsentException();
        }
        // Only the first sentence's subject is read; every sentence is sent to intent detection
        // under that one subject.
        QuerySentence sentence = questions.get(0);
        if (sentence.getSubjectId() == null) {
            throw new RuntimeException("handleQuestionList subjectId is null");
        }

        String subjectId = sentence.getSubjectId();
        session.switchFocusingSubject(subjectId);
        ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
        // The tag id is optional on the session and becomes null in the session info when absent.
        ChatSessionInfoDTO sessionInfo = new ChatSessionInfoDTO(session.getTagId().orElse(null), subjectId);


        IntentionAndRecommendQuestions result = getIntentionAndRecommendQuestions(
                session.getChatSessionId(),
                subjectId,
                questions,
                ConversationI18nUtils.getLanguage(userAuthority.getUserId()));

        // Only the first standard intention produces a result; the sentences of the others stay as
        // recommendations.
        if (!result.standardIntents.isEmpty()) {
            AIIntentionBean aiIntentionBean = result.standardIntents.get(0);
            // remove(0) takes out the sentence paired with the chosen intention, so that sentence
            // is cut but not recommended. For example, sub-questions A, B and C with B rejected
            // give intents [iA, iC] and questions [A, C]; A is cut and [C] is passed on as
            // recommendations.
            QuerySentence transferredQuestion = aiConnector
                    .cut(result.recommendQuestions.remove(0),
                            new ArrayList<>(),
                            session.getChatSessionId(), subjectId);
            // Builds the quoted info from the cut sentence, according to the session's
            // conversation mode.
            QuotedInfoDTO quotedInfo = QuotedInfoDTO.buildOriginQuotedInfoByMode(session.getConversationMode(), transferredQuestion);
            return Optional.of(
                    queryAssistant.buildSingleChatResultDTO(
                            ChatResultBuilder.builder()
                                    .intentionBean(aiIntentionBean)
                                    .conversationSession(session)
                                    .subjectSessionInfo(subjectSessionInfo)
                                    .recommendQuestions(result.recommendQuestions)
                                    .transferredQuestion(transferredQuestion)
                                    .analysisBreak(concatAnalysis)
                                    .queryId(queryId)
                                    .userAuthority(userAuthority)
                                    .query(originalQuery)
                                    .sessionInfo(sessionInfo)
                                    .quotedInfo(quotedInfo)
                                    .build()
                    ));
        } else return Optional.empty();
    }

    private IntentionAndRecommendQuestions getIntentionAndRecommendQuestions(String chatSessionId,
                                                                             String subjectId,
                                                                             List<QuerySentence> domainQuerySentenceList,
                                                                             Locale language) {

        // Expects one result per input sentence, in the same order, because index i reads both
        // lists. More results than sentences would throw IndexOutOfBoundsException.
        List<AIIntentionBean> statusIntentions = aiConnector.detectIntents(domainQuerySentenceList, chatSessionId, subjectId, language);
        List<AIIntentionBean> standardIntents = new ArrayList<>();
        List<QuerySentence> recommendQuestions = new ArrayList<>();

        for (int i = 0; i < statusIntentions.size(); i++) {
            AIIntentionBean statusIntention = statusIntentions.get(i);
            // A result is kept when it is not a rejection and at least one of its intentions is
            // standard. A null intention list counts as empty, so that result is dropped.
            if (!IntentionStatus.INTENT_REJECTION.equals(statusIntention.getStatus())
                    && ListUtils.emptyIfNull(statusIntention.getIntentions()).stream().anyMatch(IntentionUtils::isStandardIntention)) {
                // Both lists are appended together, so index i of each refers to the same
                // sub-question.
                standardIntents.add(statusIntention);
                recommendQuestions.add(domainQuerySentenceList.get(i));
            }
        }

        return new IntentionAndRecommendQuestions(standardIntents, recommendQuestions);
    }


    /**
     * Holds the two index-aligned lists; Lombok adds accessors and a constructor that takes both
     * lists in order.
     */
    @Data
    @AllArgsConstructor
    private static class IntentionAndRecommendQuestions {
        public final List<AIIntentionBean> standardIntents;
        public final List<QuerySentence> recommendQuestions;
    }


}
