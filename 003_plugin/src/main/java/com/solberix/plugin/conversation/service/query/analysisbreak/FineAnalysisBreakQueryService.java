/*
 * Answers an analysis-break question in three stages. First the user's question is tied to one
 * subject: either the focused data-center subject or the top AI-ranked sentence. Next the copilot
 * LLM splits the question into analysis steps and sub-questions. The sub-questions then go through
 * intent detection, and those that are not rejected and carry a standard intention are kept in
 * order. The first kept question is cut and becomes the single chart result, and the rest become
 * its recommended questions. The session's focusing subject and rank context are updated along the
 * way, and each successful query ends by recording a monitor query.
 */
package com.solberix.plugin.conversation.service.query.analysisbreak;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.RankSubjectResultBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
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
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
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

import org.apache.commons.collections4.ListUtils;
import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineAnalysisBreakQueryService implements AnalysisBreakQueryService {
    /**
     * Each collaborator is looked up once in the constructor and kept final for the life of the
     * service.
     */
    private final AIConnector aiConnector;
    private final CopilotConnector copilotConnector;
    private final ConversationConfigService configService;
    private final MetricService metricService;
    private final SubjectMonitorPersistenceService subjectMonitorPersistenceService;
    private final QueryAssistant queryAssistant;
    private final ConversationSessionService sessionService;

    /**
     * The beans are fetched from ConversationContext at construction time, so they must already be
     * registered when this service is created.
     */
    public FineAnalysisBreakQueryService() {
        this.aiConnector = ConversationContext.getBean(AIConnector.class);
        this.copilotConnector = ConversationContext.getBean(CopilotConnector.class);
        this.configService = ConversationContext.getBean(ConversationConfigService.class);
        this.metricService = ConversationContext.getBean(MetricService.class);
        this.subjectMonitorPersistenceService = ConversationContext.getBean(SubjectMonitorPersistenceService.class);
        this.queryAssistant = ConversationContext.getBean(QueryAssistant.class);
        this.sessionService = ConversationContext.getBean(ConversationSessionService.class);
    }

    /**
     * 分析拆解
     */
    @Override
    @Trace
    public AIChatResultDTO query(AnalysisBreakQueryParams params) {
        // The license check runs first and the analysis-break switch second, so either one aborts
        // the call before any session work is done.
        LicenseCheckHelper.checkThirdPartyLLMFunction();
        if (!CopilotLLMEnableCheckUtil.checkAnalysisBreakEnabled()) {
            throw new RuntimeException("「大模型设置-分析思路」开关未开启");
        }
        // The start time is taken before ranking, so the monitor record covers ranking, breakdown
        // and intent detection.
        long start = System.currentTimeMillis();
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(params.getSessionId());
        Locale language = ConversationI18nUtils.getLanguage(params.getUserAuthority().getUserId());
        RankSubjectResultBean rankResult = rankSubject(params.getQuestion(), conversationSession, language);
        QuerySentence rankedQuestion = rankResult.getQuestion();
        // The rank result is stored even when it is null, which happens on the data-center path.
        // Subject options are cleared because this flow always settles on one subject.
        conversationSession.getSessionContext().setAiRankSubjectResult(rankResult.getAiRankResult());
        conversationSession.getSessionContext().setSubjectOptionInfo(Collections.emptyList());

        String subjectId = rankedQuestion.getSubjectId();
        // rankSubject already switched focus on the non-data-center path. This second switch also
        // covers the case where the ranked question kept the subject it already had.
        conversationSession.switchFocusingSubject(subjectId);

        // The assert is only evaluated when the JVM runs with assertions enabled.
        assert subjectId != null;
        SubjectSchemaBean schemaBean = conversationSession.getConversationSubjectInfoBySubjectId(subjectId).getSchemaBean();

        AnalysisBreakBean analysisBreakBean = analysisBreak(rankedQuestion.getQuery(), subjectId, rankedQuestion.getModelId(), schemaBean, params.getUserAuthority());
        // A null breakdown is reported as a missing intent rather than as an empty result.
        if (analysisBreakBean == null) {
            throw new AiIntentAbsentException();
        }
        List<String> analysis = analysisBreakBean.getAnalysis();
        String concatAnalysis = queryAssistant.concatAnalysis(analysis);
        // Every sub-question from the LLM is bound to the ranked subject. This satisfies
        // handleQuestionList, which reads the subject from the first sentence and rejects a null
        // one.
        List<QuerySentence> sentenceDTOS = analysisBreakBean.getQuestions().stream().map(s -> QuerySentence.createSimpleSentence(s, subjectId)).collect(Collectors.toList());
        // The user's original query text is passed on, not the ranked one. An empty Optional,
        // meaning no sub-question had a standard intention, becomes AiIntentAbsentException.
        AIChatResultDTO resolvedDTO = handleQuestionList(conversationSession, sentenceDTOS, concatAnalysis, params.getQueryId(), params.getUserAuthority(), params.getQuestion().getQuery()).orElseThrow(AiIntentAbsentException::new);
        if (CollectionUtils.isNotEmpty(resolvedDTO.getResolvedCharts())) {
            // Only the first chart is tagged with the analysis-break status. A result with no
            // charts is returned untagged.
            resolvedDTO.getResolvedCharts().get(0).setStatus(IntentionStatus.INTENT_ANALYSIS_BREAK);
        }
        //记录一次主题监控查询
        subjectMonitorPersistenceService.recordMonitorQuery(rankedQuestion, params.getUserAuthority(), resolvedDTO, ConversationQueryType.AnalysisBreak.name(), subjectId, start, params.getTagId(), conversationSession.getConversationMode(), null, null);
        return resolvedDTO;
    }

    @Override
    public RankSubjectResultBean rankSubject(QuerySentence question, ConversationChatSession conversationSession, Locale language){
        // A session with no focusing subject yields null here. Null is not a data-center id, so
        // the AI ranking path is taken.
        String focusingSubjectId = conversationSession.getFocusingSubject().map(ConversationSubjectSessionInfo::getSubjectId).orElse(null);
        AIRankSubjectResult aiRankSubjectResult = null;       // 这个调用AI那边的接口获取结果，为 null 代表不需要调用 AI
        // While a data-center subject is focused, the question is forced onto that subject and no
        // AI ranking is done.
        if (ConversationSubjectUtil.isDCSubjectId(focusingSubjectId)) {
            question.setSubjectId(focusingSubjectId);
        } else {
            // Ranking runs only when the question is editable or has no subject yet. Otherwise the
            // question keeps its own subject, and focus simply moves to it.
            if (question.isEditable() || question.getSubjectId() == null) {
                // 由 AI 对可用主题排序，取排名第一的问句
                aiRankSubjectResult = performSubjectRank(question, conversationSession, language);
                List<QuerySentence> rankedSentences = aiRankSubjectResult.getRankedSentences();
                // If ranking returns no sentences, the error is logged and the original question
                // is kept. The focus switch below then uses that question's subject, which may
                // still be null.
                if (CollectionUtils.isEmpty(rankedSentences)) {
                    FineLoggerFactory.getLogger().error("rankedSentences is empty, please check the subject word ambiguity");
                } else {
                    question = rankedSentences.get(0);
                }
            }
            conversationSession.switchFocusingSubject(question.getSubjectId());
        }
        // The result always carries an empty list and false for its last two arguments. The AI
        // rank result is null whenever no ranking was done.
        return new RankSubjectResultBean(question, aiRankSubjectResult, new ArrayList<>(), false);
    }

    /**
     * Builds the AI ranking request from the user profile and the session's available subjects.
     */
    private AIRankSubjectResult performSubjectRank(QuerySentence question, ConversationChatSession conversationSession, Locale language) {
        ConversationSessionUserProfileBean conversationUserProfileBean = conversationSession.getConversationUserProfileBean();
        // Takes the ambiguity words from each subject-word disambiguation bean in the user's
        // profile, one entry per bean and in profile order.
        List<SubjectWordAmbiguity> subjectWordAmbiguities = conversationUserProfileBean
                .getSubjectWordDisambiguationBeans()
                .stream()
                .map(SubjectWordDisambiguationBean::getAmbiguityWords)
                .collect(Collectors.toList());
        // Alongside the question and ambiguities, the call sends the chat session id, the subject
        // ids the session can use, the profile's subject chat counts and the user's language.
        return aiConnector.rankSubject(
                question,
                subjectWordAmbiguities, conversationSession.getChatSessionId(),
                conversationSession.getAvailableSubjectIds(),
                conversationUserProfileBean.getSubjectChatCount(), language);
    }

    @Override
    public AnalysisBreakBean analysisBreak(String query, String subjectId, @Nullable String modelId, SubjectSchemaBean subjectSchemaBean, UserAuthority userAuthority) {
        // The metric is committed inside the try block. Any exception, from the config lookup
        // through the LLM call to the metric, is logged and rethrown wrapped in a
        // RuntimeException.
        try {
            CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            Map<String, Boolean> fuzzMatchMap = queryAssistant.getFuzzMatchMap(subjectId);
            AnalysisBreakBean analysisBreakBean = copilotConnector.analysisBreakDown(subjectSchemaBean, query, subjectId, modelId, userAuthority, copilotLLMConfigBean, fuzzMatchMap);
            // The metric label is a fixed data-center constant when the schema's subject id is a
            // data-center id; otherwise it is the subject name.
            metricService.commitAnalysisBreakMetric(query, subjectId, userAuthority.getUserName(), ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId()) ? "QA_DATA_CENTER_SUBJECT" : subjectSchemaBean.getSubjectName());
            return analysisBreakBean;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("ai analysis break error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Optional<AIChatResultDTO> handleQuestionList(ConversationChatSession session, List<QuerySentence> questions, String queryId, UserAuthority userAuthority, String originalQuery) {
        return handleQuestionList(session, questions, null, queryId, userAuthority, originalQuery);
    }

    @Override
    public Optional<AIChatResultDTO> handleQuestionList(ConversationChatSession session, List<QuerySentence> questions, @Nullable String concatAnalysis, String queryId, UserAuthority userAuthority, String originalQuery) {

        // An empty list is treated as a missing intent. All later steps assume at least one
        // question.
        if (questions.isEmpty()) {
            throw new AiIntentAbsentException();
        }
        QuerySentence sentence = questions.get(0);
        // The first sentence's subject is used for the whole list, so callers must bind every
        // question to the same subject.
        if(sentence.getSubjectId() == null) {
            throw new RuntimeException("handleQuestionList subjectId is null");
        }
        String subjectId = sentence.getSubjectId();
        session.switchFocusingSubject(subjectId);
        ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
        // The tag id is optional on the session and becomes null here when it is absent.
        ChatSessionInfoDTO sessionInfo = new ChatSessionInfoDTO(session.getTagId().orElse(null), subjectId);

        FineAnalysisBreakQueryService.IntentionAndRecommendQuestions result = getIntentionAndRecommendQuestions(session.getChatSessionId(), subjectId, questions, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
        // If no question kept a standard intention, the method returns an empty Optional instead
        // of throwing.
        if (!result.standardIntents.isEmpty()) {
            AIIntentionBean aiIntentionBean = result.standardIntents.get(0);

            // remove(0) takes the first kept question out of the list and cuts it into the
            // transferred question. The remaining kept questions then become the recommendations.
            // For example, with questions A, B and C where B is rejected, both lists hold entries
            // for A and C: A is cut and shown, and C is recommended. Because the lists are
            // index-paired, the intention taken from standardIntents.get(0) belongs to A.
            QuerySentence transferredQuestion = aiConnector.cut(result.recommendQuestions.remove(0), new ArrayList<>(), session.getChatSessionId(), subjectId);

            // The quoted info is derived from the conversation mode and the cut question, not from
            // the user's original text.
            QuotedInfoDTO quotedInfo = QuotedInfoDTO.buildOriginQuotedInfoByMode(session.getConversationMode(), transferredQuestion);
            return Optional.of(queryAssistant.buildSingleChatResultDTO(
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
                            .build()));
        }

        return Optional.empty();
    }

    /**
     * Runs intent detection on all questions at once and keeps the non-rejected ones that carry a
     * standard intention, preserving each question's position relative to its intention.
     */
    private IntentionAndRecommendQuestions getIntentionAndRecommendQuestions(String chatSessionId, String subjectId, List<QuerySentence> domainQuerySentenceList, Locale language) {
        List<List<RelatedFieldInfo>> relatedFieldInfosList = null;
        // Only data-center subjects get field scoping. Each question is cut for the subject and
        // then scoped, which yields one related-field list per question in input order. Other
        // subjects pass null to detectIntents.
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            // The session is re-read by id here because this helper receives only the session id.
            ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
            relatedFieldInfosList = domainQuerySentenceList
                    .stream()
                    .map(q -> queryAssistant.cutIfNeeded(q, conversationSession, subjectId, AIFunction.CONVERSATION))
                    .map(q -> queryAssistant.determineAnalysisScope(q, null, language))
                    .collect(Collectors.toList())
            ;
        }

        List<AIIntentionBean> statusIntentions = aiConnector.detectIntents(
                domainQuerySentenceList,
                chatSessionId,
                subjectId,
                relatedFieldInfosList, language);
        List<AIIntentionBean> standardIntents = new ArrayList<>();
        List<QuerySentence> recommendQuestions = new ArrayList<>();

        // The loop index reads both lists, so detectIntents must return results in the same order
        // as the questions and no more results than there were questions.
        for (int i = 0; i < statusIntentions.size(); i++) {
            AIIntentionBean statusIntention = statusIntentions.get(i);
            if (!IntentionStatus.INTENT_REJECTION.equals(statusIntention.getStatus())) {
                // A null intention list counts as empty, so that status is skipped.
                boolean hasStandardIntention = ListUtils.emptyIfNull(statusIntention.getIntentions())
                        .stream()
                        .anyMatch(IntentionUtils::isStandardIntention);
                if (hasStandardIntention) {
                    // The intention and its question are added together, keeping the two output
                    // lists the same length and index-aligned.
                    standardIntents.add(statusIntention);
                    recommendQuestions.add(domainQuerySentenceList.get(i));
                }
            }
        }

        return new IntentionAndRecommendQuestions(standardIntents, recommendQuestions);
    }


    /**
     * Holds two parallel lists in which entry i of standardIntents belongs to entry i of
     * recommendQuestions. The fields are final, but the lists themselves are mutable, and
     * handleQuestionList removes the first question from recommendQuestions.
     */
    private static class IntentionAndRecommendQuestions {

        public final List<AIIntentionBean> standardIntents;

        public final List<QuerySentence> recommendQuestions;

        public List<AIIntentionBean> getStandardIntents() {
            return this.standardIntents;
        }

        public List<QuerySentence> getRecommendQuestions() {
            return this.recommendQuestions;
        }

        /**
         * Equality compares both lists by value and treats two null lists as equal. It also
         * requires canEqual from the other side, so a subclass that overrides canEqual can refuse
         * equality with this class.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof FineAnalysisBreakQueryService.IntentionAndRecommendQuestions)) return false;
            final FineAnalysisBreakQueryService.IntentionAndRecommendQuestions other = (FineAnalysisBreakQueryService.IntentionAndRecommendQuestions) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$standardIntents = this.getStandardIntents();
            final Object other$standardIntents = other.getStandardIntents();
            if (this$standardIntents == null ? other$standardIntents != null : !this$standardIntents.equals(other$standardIntents))
                return false;
            final Object this$recommendQuestions = this.getRecommendQuestions();
            final Object other$recommendQuestions = other.getRecommendQuestions();
            if (this$recommendQuestions == null ? other$recommendQuestions != null : !this$recommendQuestions.equals(other$recommendQuestions))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof FineAnalysisBreakQueryService.IntentionAndRecommendQuestions;
        }

        /**
         * The hash starts at 1 and folds in each list as result times 59 plus the list's hash,
         * using 43 for a null list. With both lists null the result is (1 × 59 + 43) × 59 + 43 =
         * 6061.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $standardIntents = this.getStandardIntents();
            result = result * PRIME + ($standardIntents == null ? 43 : $standardIntents.hashCode());
            final Object $recommendQuestions = this.getRecommendQuestions();
            result = result * PRIME + ($recommendQuestions == null ? 43 : $recommendQuestions.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "FineAnalysisBreakQueryService.IntentionAndRecommendQuestions(standardIntents=" + this.getStandardIntents() + ", recommendQuestions=" + this.getRecommendQuestions() + ")";
        }

        public IntentionAndRecommendQuestions(List<AIIntentionBean> standardIntents, List<QuerySentence> recommendQuestions) {
            this.standardIntents = standardIntents;
            this.recommendQuestions = recommendQuestions;
        }
    }
}
