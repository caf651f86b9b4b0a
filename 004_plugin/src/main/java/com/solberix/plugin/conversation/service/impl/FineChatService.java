/*
 * Answers questions in conversational data-analysis sessions. It opens and closes the sessions
 * kept by the session manager and turns each question into chart results. chat looks up the
 * session, and resolveQuestion then tries several strategies in a fixed order: the session's
 * domain questions, analysis-plan triggers, LLM rewriting, and grammar intent detection with
 * rewriting as a fallback. Each path ends in the calculation service building the resolved chart.
 * The session object holds all shared state: history rounds, disambiguations, the last query id,
 * preview results and tracked resources. Side operations cover LLM analysis break-downs and
 * summaries, outlier detection over column data, and streamed result analysis.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.chart.chart.VanChart;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.chart.style.FieldType;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanChartConfigBean;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.AnomalySerialDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIIntentionBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectResourceTrackBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.chat.ConversationQueryType;
import com.solberix.plugin.conversation.chat.ResponseStrategy;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.connector.CopilotStreamConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.card.CardType;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatRequestDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.exception.AIFunctionNotSupportException;
import com.solberix.plugin.conversation.exception.AIInvalidFormatError;
import com.solberix.plugin.conversation.exception.AiIntentAbsentException;
import com.solberix.plugin.conversation.exception.CopilotServerError;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandlerMapper;
import com.solberix.plugin.conversation.exception.session.AIHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.VisHint;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.repository.AnalysisPlanConfigRepo;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationKnowledgeQueryService;
import com.solberix.plugin.conversation.service.ConversationPreChatService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.MonitorRecordService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.service.helper.DataFormatter;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.conversation.session.FineConversationSessionHistoryRound;
import com.solberix.plugin.conversation.session.FineConversationSubjectSession;
import com.solberix.plugin.conversation.session.builder.FineConversationDCSessionBuilder;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ChartTypeUtil;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.apache.logging.log4j.util.Strings;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every collaborator is fetched once from the conversation context, and none is reassigned. The
 * class holds no per-session fields. All session state is read from and written to the session
 * manager, looked up by chat session id. Almost every public method that takes an id throws
 * AISessionNotExistException when the manager does not know it.
 */
@AutoBind
public class FineChatService implements ChatService {

    /**
     * Icon index set on the single ANALYSIS_PLAN recommendation card that
     * recommendAnalysisPlanCards builds.
     */
    public static final int ANALYSIS_PLAN_ICON_INDEX = 3;
    /**
     * Offset from the end of the history list, used to pick the previous question that rewriting
     * receives as context. chat appends its own round only after resolution finishes, so during a
     * normal chat an offset of 1 already reaches the prior question.
     */
    private static final int LAST_ROUND_QUERY_INDEX = 1;
    /**
     * regenerate re-answers a round that is already in history, so offset 2 skips that round. With
     * rounds [q1, q2], index 2 - 2 = 0 selects q1 as context.
     */
    private static final int REGENERATE_LAST_ROUND_QUERY_INDEX = 2;


    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);
    private final ConversationSubjectSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);
    private final SubjectPreloadService subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);
    private final MonitorRecordService monitorRecordService = ConversationContext.getBean(MonitorRecordService.class);
    private final ConversationKnowledgeQueryService knowledgeQueryService = ConversationContext.getBean(ConversationKnowledgeQueryService.class);
    private final AnalysisPlanConfigRepo analysisPlanConfigRepo = ConversationContext.getBean(AnalysisPlanConfigRepo.class);
    private final ConversationPreChatService preChatService = ConversationContext.getBean(ConversationPreChatService.class);
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final CopilotStreamConnector copilotStreamConnector = ConversationContext.getBean(CopilotStreamConnector.class);
    /**
     * Builds a session from a free-text query with no subject id. The value "public" selects the
     * data-center builder. Any other mode, including null (StringUtils.equals treats null safely),
     * selects the subject builder. A preload metric with the query, the new session id, its schema
     * and the user's authorized subjects is committed before the session is registered. A failure
     * there therefore leaves no session stored.
     */
    @Override
    public SessionDTO openSession(String query, String mode, UserAuthority userAuthority) {
        ConversationSubjectSession conversationSubjectSession;
        if (StringUtils.equals(mode, "public")) {
            conversationSubjectSession = new FineConversationDCSessionBuilder(null, query, userAuthority).buildSession();
        } else {
            conversationSubjectSession = new FineConversationSubjectSessionBuilder(null, query, userAuthority).buildSession();
        }

        metricService.commitOpenPreloadSessionMetric(
                query,
                conversationSubjectSession.getChatSessionId(),
                conversationSubjectSession.getSchemaBean(),
                subjectPreLoadService.getAuthorizedSubjects(userAuthority),
                userAuthority.getUserName());

        return openConversationSessionAndReturnSessionDTO(conversationSubjectSession);
    }

    /**
     * Shared tail of both open methods. The session is stored in the manager under its chat id,
     * then opened, then converted together with its report pool into the DTO returned to the
     * caller.
     */
    @NotNull
    private SessionDTO openConversationSessionAndReturnSessionDTO(ConversationSubjectSession conversationSubjectSession) {
        subjectSessionManager.putSession(conversationSubjectSession);
        conversationSubjectSession.open();
        return SessionDTO.fromSubjectSession(
                conversationSubjectSession,
                conversationSubjectSession.getFineReportPool()
        );
    }

    /**
     * Opens a session bound to a known subject id with no initial query. Unlike openSession, it
     * commits no preload metric and always uses the subject builder, whatever the data-center
     * state.
     */
    @Override
    public SessionDTO openSubjectSession(String subjectId, UserAuthority userAuthority) {
        final FineConversationSubjectSessionBuilder subjectSessionBuilder = new FineConversationSubjectSessionBuilder(subjectId, null, userAuthority);
        final ConversationSubjectSession conversationSubjectSession = subjectSessionBuilder.buildSession();
        return openConversationSessionAndReturnSessionDTO(conversationSubjectSession);
    }


    /**
     * A null id returns at once. Otherwise the AI connector's side of the session is closed first,
     * then the manager drops its own entry for the same id.
     */
    @Override
    public void closeSession(String chatSessionId) {
        if (chatSessionId == null) {
            return;
        }
        aiConnector.closeSession(chatSessionId);
        subjectSessionManager.closeSession(chatSessionId);
    }

    /**
     * Lets the pre-chat service classify the sentence using the request's isolation, preview,
     * query type and chart type hints. The detected enum name is then written back into the same
     * request object, which is returned. The DTO is changed in place.
     */
    @Override
    public ChatRequestDTO preChat(String chatSessionId, ChatRequestDTO chatRequestDTO) {
        ConversationQueryType queryType = preChatService.detectQueryType(chatSessionId,
                chatRequestDTO.getSentence(),
                chatRequestDTO.isIsolatedConversation(),
                chatRequestDTO.isPreview(),
                chatRequestDTO.getQueryType(),
                chatRequestDTO.getChartType());
        chatRequestDTO.setQueryType(queryType.name());
        return chatRequestDTO;
    }

    /**
     * Main entry for a user question. A blank query id becomes a fresh UUID. The session must
     * exist and allow data queries. The id is stored as the session's last query id before
     * resolution starts. AnalysisBreak requests go to copilotAnalysisBreak and every other type
     * goes to resolveQuestion. Outside preview the call leaves a monitor record and a new history
     * round. Any exception is logged, mapped to an error code, recorded as an error query and
     * rethrown unchanged.
     */
    @Override
    public AIChatResultDTO chat(String queryType, String queryId, QuerySentence question, String chatSessionId,
                                UserAuthority userAuthority, boolean isolatedConversation,
                                @Nullable String chartType, boolean preview, ResponseStrategy responseStrategy) {
        queryId = StringUtils.isEmpty(queryId) ? RandomUtils.getUUID() : queryId;
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        checkFunctionPoint(conversationSubjectSession);
        // Isolation is forced on whenever the session lacks the multi-round function point. For
        // example, a caller asking for isolation false on such a session still gets true, so no
        // earlier rounds are used.
        isolatedConversation = !conversationSubjectSession.hasFunctionPoint(VT4QA.QA_MULTI_ROUND_QUERY) || isolatedConversation;
        ((FineConversationSubjectSession) conversationSubjectSession).setLastQueryId(queryId);
        // One start time feeds both the success record and the error record, so either duration
        // covers the whole resolution.
        long startTime = System.currentTimeMillis();
        try {
            final AIChatResultDTO aiResolvedDTO;
            // valueOf is inside the try, so an unknown type name (IllegalArgumentException) or a
            // null one (NullPointerException) is also logged, recorded as an error query and
            // rethrown.
            if (ConversationQueryType.valueOf(queryType) == ConversationQueryType.AnalysisBreak) {
                aiResolvedDTO = copilotAnalysisBreak(chatSessionId, question, userAuthority, queryId);
            } else {
                aiResolvedDTO = resolveQuestion(question, chatSessionId, userAuthority, isolatedConversation,
                        queryId,
                        conversationSubjectSession.getConversationMode(),
                        chartType,
                        preview,
                        responseStrategy);
            }
            // Preview calls leave no monitor record and no history round. The monitor step is
            // skipped for AnalysisBreak because copilotAnalysisBreak records its own entry.
            if (!preview) {
                if (ConversationQueryType.valueOf(queryType) != ConversationQueryType.AnalysisBreak) {
                    monitorRecordService.recordMonitorQuery(question, userAuthority,
                            aiResolvedDTO, queryType, conversationSubjectSession, startTime);
                }
                final List<Intention> intentions = new ArrayList<>();
                final List<WidgetBean> widgetBeans = new ArrayList<>();
                // The model id starts as the question's and is overwritten by each resolved chart,
                // so the last chart's model id is the one stored. With no charts, the question's
                // own model id is kept.
                String modelId = question.getModelId();
                for (AIResolvedChartDTO resolvedChart : aiResolvedDTO.getResolvedCharts()) {
                    // An intention is added for every chart, null or not, while widget beans are
                    // added only when present. The two lists in the round can therefore differ in
                    // length.
                    intentions.add(resolvedChart.getOriginIntention());
                    if (resolvedChart.getWidgetBean() != null) {
                        widgetBeans.add(resolvedChart.getWidgetBean());
                    }
                    modelId = resolvedChart.getModelId();
                }
                // The round is built after resolution succeeds, with the current time, the
                // original question and the query id chosen above. A failed question adds no
                // round.
                final FineConversationSessionHistoryRound historyRound = new FineConversationSessionHistoryRound(
                        question, intentions, widgetBeans, queryId, modelId, System.currentTimeMillis());

                ((FineConversationSubjectSession) conversationSubjectSession).addHistoryRound(historyRound);
            }
            return aiResolvedDTO;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            // The controller mapper supplies a handler chosen for this exception. Only its error
            // code is used, together with the exception message, for the error monitor record.
            String errorCode = AIExceptionHandlerMapper.getControllerMapper().getSupplier(e).get().getErrorCode();
            monitorRecordService.recordErrorMonitorQuery(question, userAuthority,
                    queryId, queryType,
                    conversationSubjectSession, errorCode, e.getMessage(), startTime);
            throw e;
        }
    }

    /**
     * Throws AIFunctionNotSupportException carrying the data-query function point's locale key
     * when the session lacks that point. chat and regenerate both call this before any resolution
     * work.
     */
    private void checkFunctionPoint(ConversationSubjectSession conversationSubjectSession) {
        if (!conversationSubjectSession.hasFunctionPoint(VT4QA.QA_QUERY_DATA)) {
            throw new AIFunctionNotSupportException(VT4QA.QA_QUERY_DATA.getLocaleKey());
        }
    }


    /**
     * Delegates directly to the knowledge query service. No session lookup, function check,
     * monitor record or history round happens here.
     */
    @Override
    public Object knowledgeQuery(String chatSessionId, QuerySentence sentenceDTO) {
        return knowledgeQueryService.query(chatSessionId, sentenceDTO);
    }

    /**
     * Re-answers the newest round instead of adding one. It needs an existing session, the
     * data-query point and at least one history round (otherwise AIHistoryRoundNotFoundException).
     * The newest round's query id is reused so the monitor records line up with the original
     * question. There is no preview mode, so the monitor record is written for every non-break
     * type.
     */
    @Override
    public AIChatResultDTO regenerate(String queryType, QuerySentence sentenceDTO, String chatSessionId,
                                      UserAuthority userAuthority, boolean isolatedConversation) {
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));

        checkFunctionPoint(conversationSubjectSession);

        isolatedConversation = !conversationSubjectSession.hasFunctionPoint(VT4QA.QA_MULTI_ROUND_QUERY) || isolatedConversation;
        final ConversationSubjectSession.HistoryRound lastRound = conversationSubjectSession.getLastRound()
                .orElseThrow(() -> new AIHistoryRoundNotFoundException(chatSessionId));
        final String lastQueryId = lastRound.getQueryId();
        long startTime = System.currentTimeMillis();
        try {
            final AIChatResultDTO aiResolvedDTO;

            if (ConversationQueryType.valueOf(queryType) == ConversationQueryType.AnalysisBreak) {
                aiResolvedDTO = copilotAnalysisBreak(chatSessionId, sentenceDTO, userAuthority, lastQueryId);
            } else {
                // Only the rewrite branch calls this license check here. The AnalysisBreak branch
                // makes the same call inside copilotAnalysisBreak.
                LicenseCheckHelper.checkThirdPartyLLMFunction();
                // Offset 2 makes the rewrite context the round before the one being regenerated,
                // because that round is still the newest in history.
                aiResolvedDTO = rewriteResolveQuestion(sentenceDTO, chatSessionId,
                        userAuthority, isolatedConversation, lastQueryId, REGENERATE_LAST_ROUND_QUERY_INDEX);
            }

            if (ConversationQueryType.valueOf(queryType) != ConversationQueryType.AnalysisBreak) {
                monitorRecordService.recordMonitorQuery(sentenceDTO, userAuthority,
                        aiResolvedDTO, queryType, conversationSubjectSession, startTime);
            }

            FineConversationSubjectSession fineConversationSubjectSession = (FineConversationSubjectSession) conversationSubjectSession;
            // Only the first chart becomes the session's preview result and replaces the newest
            // round's intention and widget. Extra charts are returned but not stored. With no
            // charts, the old round stays as it was.
            if (!aiResolvedDTO.getResolvedCharts().isEmpty()) {
                final AIResolvedChartDTO aiResolvedChartDTO = aiResolvedDTO.getResolvedCharts().get(0);
                fineConversationSubjectSession.setPreviewResult(aiResolvedChartDTO.getData());
                ((FineConversationSessionHistoryRound) lastRound).resetIntentionAndWidgetBeanList(aiResolvedChartDTO.getOriginIntention(),
                        aiResolvedChartDTO.getWidgetBean());
            }
            return aiResolvedDTO;
        } catch (Exception e) {
            // Same error path as chat, keyed by the reused query id, but without the log line. The
            // exception is rethrown unchanged.
            String errorCode = AIExceptionHandlerMapper.getControllerMapper().getSupplier(e).get().getErrorCode();
            monitorRecordService.recordErrorMonitorQuery(sentenceDTO, userAuthority,
                    lastQueryId, queryType, conversationSubjectSession, errorCode, e.getMessage(), startTime);
            throw e;
        }
    }

    /**
     * Picks one answering strategy and returns its result. Preview runs grammar intent detection
     * only and never offers recommendations. Outside preview the order is: domain questions, then
     * an analysis-plan match, then LLM rewriting when the mode is smart or the strategy is LLM,
     * then grammar detection with rewriting as a fallback. The finally block commits a cost metric
     * on every exit, including exceptions.
     */
    @Override
    public AIChatResultDTO resolveQuestion(QuerySentence question, String chatSessionId,
                                           UserAuthority userAuthority, boolean isolatedConversation,
                                           String queryId,
                                           String conversationMode,
                                           @Nullable String chartType,
                                           boolean preview,
                                           ResponseStrategy responseStrategy) {
        // Declared outside the try so the finally block can report it. It stays null on the
        // domain-question, analysis-plan and direct rewrite paths, since those do not assign it.
        AIIntentionBean statusIntention = null;
        FineLoggerFactory.getLogger().info("ai conversation resolving question: " + question.getQuery());
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        // 用户提问, 先获取意图结果
        long start = System.currentTimeMillis();
        try {
            // Preview answers only when grammar detection yields a standard intention, after
            // data-center field filtering. A null bean or a non-standard intention ends in
            // AiIntentAbsentException.
            if (preview) {
                statusIntention = aiConnector.detectIntent(question, chatSessionId, isolatedConversation, conversationSubjectSession.getDisambiguationBeans());
                if (statusIntention != null && isStandardIntention(statusIntention.getIntention())) {
                    filterDCSchemaFields(question, statusIntention, userAuthority);
                    return buildSingleChatResultDTO(statusIntention.getStatus(), statusIntention.getIntention(), conversationSubjectSession,
                            statusIntention.getModelId(), Collections.emptyList(), null, null, Collections.emptyList(), queryId, chartType, userAuthority, question.getQuery());
                }
                //预览模式下不提供推荐问题
                throw new AiIntentAbsentException();
            } else {
                final List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList = conversationSubjectSession.getAnalysisPlanTriggersBeanList();
                // Domain questions linked to this question. Each one is tested against the plan
                // triggers, so the plan match can come from a domain question rather than from the
                // raw text.
                final List<QuerySentence> retrieveQuestions = retrieveQuestions(conversationSubjectSession, question);
                final List<Optional<ComparedSentences>> analysisPlanOptionalList = retrieveQuestions.stream()
                        .map(querySentence -> findAnalysisPlanSentence(querySentence, analysisPlanTriggersBeanList))
                        .collect(Collectors.toList());
                final boolean noneInAnalysisPlans = analysisPlanOptionalList.stream()
                        .noneMatch(Optional::isPresent);

                // Domain questions are answered directly only when none of them matches a plan. If
                // none of them yields a standard intention, resolution continues with the plan and
                // intent steps below.
                if (CollectionUtils.isNotEmpty(retrieveQuestions) && noneInAnalysisPlans) {
                    final Optional<AIChatResultDTO> domainResolvedDTO = handleQuestionList(conversationSubjectSession, retrieveQuestions, null, queryId, userAuthority, question.getQuery());
                    if (domainResolvedDTO.isPresent()) {
                        return domainResolvedDTO.get();
                    }
                }
                Optional<ComparedSentences> similarSentenceOptional = Optional.empty();
                if (!noneInAnalysisPlans) {
                    // When several domain questions match plans, the first match in retrieval
                    // order decides the plan.
                    final Optional<Optional<ComparedSentences>> optionalComparedSentences = analysisPlanOptionalList.stream()
                            .filter(Optional::isPresent).findFirst();
                    if (optionalComparedSentences.isPresent()) {
                        similarSentenceOptional = optionalComparedSentences.get();
                    }
                }

                if (!similarSentenceOptional.isPresent()) {
                    // With no domain match, the raw question itself is compared with the triggers.
                    // This second comparison also runs when domain questions were tried and gave
                    // no answer.
                    similarSentenceOptional = findAnalysisPlanSentence(question, analysisPlanTriggersBeanList);
                }

                if (similarSentenceOptional.isPresent()) {
                    final ComparedSentences comparedSentences = similarSentenceOptional.get();
                    final String configId = comparedSentences.getId();
                    // The compared id comes from sentences built from this same trigger list.
                    // Finding no bean with it therefore means the similarity call returned an id
                    // it was not given.
                    AnalysisPlanTriggersBean analysisPlanTriggersBean = analysisPlanTriggersBeanList.stream().filter(plan -> plan.getConfigId().equals(configId)).findFirst()
                            .orElseThrow(() -> new RuntimeException("unexpected analysis plan configId"));
                    final Optional<AnalysisPlanConfigBean> analysisPlanConfigBean = analysisPlanConfigRepo.findById(analysisPlanTriggersBean.getConfigId());
                    // When the repository has no config for the id, the plan step is skipped and
                    // the question goes on to the rewrite or grammar steps.
                    if (analysisPlanConfigBean.isPresent()) {
                        return getAnalysisPlanChatResult(question, chatSessionId, queryId, analysisPlanConfigBean.get(), conversationSubjectSession, userAuthority);
                    }
                }

                // 检查是否使用改写答复
                if ((StringUtils.equals(conversationMode, "smart") || responseStrategy == ResponseStrategy.LLM)
                && responseStrategy != ResponseStrategy.GRAMMAR) {
                    // Condition in practice: smart mode rewrites unless the strategy is GRAMMAR;
                    // an explicit LLM strategy rewrites in any mode; GRAMMAR always forces the
                    // grammar path, even in smart mode. Offset 1 gives the newest stored round as
                    // context.
                    return rewriteResolveQuestion(question, chatSessionId, userAuthority,
                            isolatedConversation, queryId, LAST_ROUND_QUERY_INDEX);
                } else {
                    statusIntention = aiConnector.detectIntent(question, chatSessionId, isolatedConversation, conversationSubjectSession.getDisambiguationBeans());
                    // A rejection returns a single chart entry holding only the rejection status
                    // and the query id. It has no data or chart type and skips word counting and
                    // card recommendation.
                    if (statusIntention != null && IntentionStatus.INTENT_REJECTION.equals(statusIntention.getStatus())) {
                        AIChatResultDTO refuseIntention = new AIChatResultDTO();
                        refuseIntention.setQueryId(queryId);
                        AIResolvedChartDTO aiResolvedChartDTO = new AIResolvedChartDTO();
                        aiResolvedChartDTO.setStatus(IntentionStatus.INTENT_REJECTION);
                        refuseIntention.setResolvedCharts(Collections.singletonList(aiResolvedChartDTO));
                        return refuseIntention;
                    } else {
                        if (statusIntention != null && isStandardIntention(statusIntention.getIntention())) {
                            // Word frequencies are counted only for questions the grammar path
                            // understood. Counting happens before data-center filtering can remove
                            // fields from the intention.
                            countWordFrequency(question, conversationSubjectSession);
                            filterDCSchemaFields(question, statusIntention, userAuthority);
                            final List<RecommendCardDTO> recommendCardDTOS = new ArrayList<>();
                            // The fresh list is filled by recommendAnalysisPlanCards. For subjects
                            // that are not data-center subjects it stays empty.
                            recommendAnalysisPlanCards(question, statusIntention, analysisPlanTriggersBeanList, recommendCardDTOS);
                            return buildSingleChatResultDTO(statusIntention.getStatus(), statusIntention.getIntention(), conversationSubjectSession,
                                    statusIntention.getModelId(), Collections.emptyList(), null, null, recommendCardDTOS, queryId, chartType, userAuthority, question.getQuery());
                        }

                        // 语法未识别出标准意图时，若已开启改写则走大模型改写
                        if (CopilotLLMEnableCheckUtil.checkRewriteEnabled() && LicenseCheckHelper.supportThirdPartyLLMFunction()) {
                            // Fallback rewriting needs both the rewrite switch and third-party LLM
                            // license support. Without both, the question ends in
                            // AiIntentAbsentException.
                            return rewriteResolveQuestion(question, chatSessionId, userAuthority,
                                    isolatedConversation, queryId, LAST_ROUND_QUERY_INDEX);
                        } else {
                            //无标准意图且无法改写
                            throw new AiIntentAbsentException();
                        }
                    }
                }
            }
        } finally {
            // Runs for every outcome, including thrown exceptions, so failed questions also have a
            // cost. The duration is measured from start, which is taken just before the try.
            metricService.commitQuestionCostMetric(question.getQuery(), statusIntention, question.getSubjectId(), userAuthority.getUserName(), System.currentTimeMillis() - start);
        }
    }

    /**
     * Runs only for data-center subjects. For every plan whose main field name equals a metric's
     * table field in the intention, it gathers each non-empty trigger question from that plan's
     * stored config. The result is one ANALYSIS_PLAN card appended to the caller's list. A plan
     * matching two metrics contributes its triggers once per match. No match adds no card.
     */
    private void recommendAnalysisPlanCards(QuerySentence question, AIIntentionBean statusIntention, List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList, List<RecommendCardDTO> recommendCardDTOS) {
        if (dcManageService != null && ConversationSubjectUtil.isDCSubjectId(question.getSubjectId())) {
            final Intention intention = statusIntention.getIntention();
            // A bean without an intention yields no card, even for a data-center subject.
            if (intention == null) {
                return;
            }
            final List<MetricModel> metricList = intention.getMetric_list();
            final List<QuerySentence> querySentences = new ArrayList<>();
            for (AnalysisPlanTriggersBean analysisPlanTriggersBean : analysisPlanTriggersBeanList) {
                for (MetricModel metricModel : metricList) {
                    final String fieldName = metricModel.getTable_field();
                    final TableFieldInfo mainField = analysisPlanTriggersBean.getMainField();
                    if (mainField != null && StringUtils.equals(mainField.getName(), fieldName)) {
                        final Optional<AnalysisPlanConfigBean> analysisPlanConfigBeanOptional = analysisPlanConfigRepo.findById(analysisPlanTriggersBean.getConfigId());
                        if (analysisPlanConfigBeanOptional.isPresent()) {
                            final AnalysisPlanConfigBean analysisPlanConfigBean = analysisPlanConfigBeanOptional.get();
                            for (QuerySentence trigger : analysisPlanConfigBean.getTriggers()) {
                                if (StringUtils.isNotEmpty(trigger.getQuery())) {
                                    querySentences.add(trigger);
                                }
                            }
                        }
                    }
                }
            }
            if (!querySentences.isEmpty()) {
                final RecommendCardDTO recommendCardDTO = new RecommendCardDTO();
                recommendCardDTO.setType(CardType.ANALYSIS_PLAN);
                recommendCardDTO.setIconIndex(ANALYSIS_PLAN_ICON_INDEX);
                recommendCardDTO.setQuestionList(querySentences);
                recommendCardDTOS.add(recommendCardDTO);
            }
        }
    }


    /**
     * Builds one chart per configured chart query and drops those that come back null. Each kept
     * chart is marked with the analysis-plan status. The plan's conclusion sentence gets its
     * metric and dimension values filled in, in place, and is attached with the plan's conclusion
     * title. The analysis text is null and both recommendation lists are empty.
     */
    @NotNull
    private AIChatResultDTO getAnalysisPlanChatResult(QuerySentence question, String chatSessionId, String queryId, AnalysisPlanConfigBean analysisPlanConfig, ConversationSubjectSession conversationSubjectSession, UserAuthority userAuthority) {
        final List<AnalysisPlanChartConfigBean> chartConfigs = analysisPlanConfig.getChartConfigs();
        final List<AIResolvedChartDTO> chartResultDTOs = new ArrayList<>();
        for (AnalysisPlanChartConfigBean chartConfig : chartConfigs) {
            final AIResolvedChartDTO aiResolvedChartDTO = getResolvedChartFromAnalysisPlan(question, chatSessionId, conversationSubjectSession, chartConfig, userAuthority);
            if (aiResolvedChartDTO == null) {
                continue;
            }
            aiResolvedChartDTO.setStatus(IntentionStatus.INTENT_ANALYSIS_PLAN);
            chartResultDTOs.add(aiResolvedChartDTO);
        }
        final QuerySentence conclusionContent = analysisPlanConfig.getConclusionContent();
        setValueInConclusion(userAuthority, conclusionContent);
        final ConclusionDTO conclusionDTO = new ConclusionDTO();
        conclusionDTO.setTitle(analysisPlanConfig.getConclusionTitle());
        conclusionDTO.setContent(conclusionContent);
        return new AIChatResultDTO(queryId, null, chartResultDTOs, conclusionDTO, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Returns null when the chart config has no query or intent detection finds nothing. Otherwise
     * the question's context tokens are merged into the chart query and intent is detected in
     * isolated mode, ignoring earlier rounds. The chart type comes from the detected intent when
     * auto chart is on, or from the config's type name otherwise. The chart conclusion is filled
     * in only when the config enables it.
     */
    @Nullable
    private AIResolvedChartDTO getResolvedChartFromAnalysisPlan(QuerySentence question, String chatSessionId, ConversationSubjectSession conversationSubjectSession, AnalysisPlanChartConfigBean chartConfig, UserAuthority userAuthority) {
        final QuerySentence chartQuery = chartConfig.getQuery();
        if (chartQuery == null) {
            return null;
        }

        // Changes the configured query sentence itself, so the user's filters and dimensions end
        // up in the chart config object used for detection.
        replaceOrAddTokenFromQuestion(question, chartQuery);

        final AIIntentionBean aiIntentionBean = aiConnector.detectIntent(chartQuery, chatSessionId, true, conversationSubjectSession.getDisambiguationBeans());
        if (aiIntentionBean == null) {
            return null;
        } else {
            final ChartType chartType;
            if (chartConfig.isAutoChart()) {
                chartType = getChartType(aiIntentionBean.getStatus(), aiIntentionBean.getIntention());
            } else {
                // valueOf throws when the stored name matches no ChartType constant, and nothing
                // here catches it.
                chartType = ChartType.valueOf(chartConfig.getChartType());
            }
            final QuerySentence conclusionContent = chartConfig.isConclusionEnabled() ? chartConfig.getConclusionContent() : null;
            if (conclusionContent != null) {
                setValueInConclusion(userAuthority, conclusionContent);
            }
            return conversationCalculationService.getAiResolvedChartDTO(aiIntentionBean.getStatus(), aiIntentionBean.getIntention(), conversationSubjectSession, aiIntentionBean.getModelId(),
                    chartQuery, chartConfig.getChartDescription(), conclusionContent, null, chartType, userAuthority, question.getQuery(), false);
        }
    }

    /**
     * Copies the user's context into a plan chart query, token by token. A DIMENSION_ENUM replaces
     * chart enums on the same table field when both sentences have data-center subject ids, and
     * otherwise goes first. A DATE_RANGE or TIMEUNIT replaces every chart token of the same type,
     * or goes first if there is none. A DIMENSION always goes first. For example, a question with
     * DATE_RANGE "last month" against a chart query [METRIC sales, DATE_RANGE "this year"] gives
     * sales for last month.
     */
    private static void replaceOrAddTokenFromQuestion(QuerySentence question, QuerySentence chartQuery) {
        for (QueryToken questionToken : question.getTokens()) {
            if (questionToken.getType().equals(WordType.DIMENSION_ENUM)) {
                // The loop runs over a copy, so replacing tokens in the sentence while looping
                // does not disturb the iteration.
                final List<QueryToken> tokens = new ArrayList<>(chartQuery.getTokens());
                boolean replaced = false;
                for (QueryToken chartToken : tokens) {
                    if (chartToken.getType().equals(WordType.DIMENSION_ENUM) && StringUtils.equals(chartToken.getTableField(), questionToken.getTableField()) &&
                            ConversationSubjectUtil.isDCSubjectId(chartQuery.getSubjectId()) && ConversationSubjectUtil.isDCSubjectId(question.getSubjectId())) {
                        chartQuery.replaceToken(questionToken, chartToken);
                        replaced = true;
                    }
                }
                if (!replaced) {
                    chartQuery.addTokenToTop(questionToken);
                }
                chartQuery.refresh();
            }
            if (questionToken.getType().equals(WordType.DATE_RANGE) || questionToken.getType().equals(WordType.TIMEUNIT)) {
                final List<QueryToken> tokens = new ArrayList<>(chartQuery.getTokens());
                boolean replaced = false;
                for (QueryToken token : tokens) {
                    if (token.getType().equals(questionToken.getType())) {
                        chartQuery.replaceToken(questionToken, token);
                        replaced = true;
                    }
                }
                if (!replaced) {
                    chartQuery.addTokenToTop(questionToken);
                }
                chartQuery.refresh();
            }
            if(questionToken.getType().equals(WordType.DIMENSION)) {
                chartQuery.addTokenToTop(questionToken);
                chartQuery.refresh();
            }
        }
        chartQuery.refresh();
    }

    /**
     * Fills placeholders in a conclusion sentence. Each METRIC_VALUE token becomes a number token
     * with two decimals, rounded half-up. Each DIMENSION_VALUE token becomes a dimension enum
     * token holding the first value returned for its field. Tokens whose lookup is empty, or whose
     * first dimension value is null, stay unchanged. The loop runs over a copy of the token list
     * because replaceToken changes the sentence.
     */
    private void setValueInConclusion(UserAuthority userAuthority, QuerySentence conclusionContent) {
        final List<QueryToken> tokens = new ArrayList<>(conclusionContent.getTokens());
        for (QueryToken token : tokens) {
            if (Objects.equals(token.getType(), WordType.METRIC_VALUE)) {
                final String fieldId = token.getFieldId();
                final Optional<Double> metricValueFromIndexId = dcManageService.getMetricValueFromIndexId(fieldId, userAuthority);
                if (metricValueFromIndexId.isPresent()) {
                    final Double value = metricValueFromIndexId.get();
                    // new BigDecimal(double) keeps the exact binary value before rounding. For
                    // example, 1.005 is stored slightly below 1.005 and shows as 1.00, while 3.0
                    // shows as 3.00.
                    final String showValue = new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toString();
                    final QueryToken number = QueryToken.createNumber(showValue);
                    conclusionContent.replaceToken(number, token);
                }
            } else if (Objects.equals(token.getType(), WordType.DIMENSION_VALUE)) {
                final String fieldId = token.getFieldId();
                final Optional<List<Object>> dimensionValueFromDimensionId = dcManageService.getDimensionValueFromDimensionId(fieldId, userAuthority);
                if (dimensionValueFromDimensionId.isPresent()) {
                    final List<Object> objects = dimensionValueFromDimensionId.get();
                    // Only element 0 is used, so a present but empty list throws
                    // IndexOutOfBoundsException here.
                    final Object value = objects.get(0);
                    if (value != null) {
                        final String valueStr = value.toString();
                        final QueryToken dimensionEnum = QueryToken.createDimensionEnum(token.getTableId(), token.getTableField(), valueStr, token.getFieldId());
                        conclusionContent.replaceToken(dimensionEnum, token);
                    }
                }
            }
        }
        conclusionContent.refresh();
    }

    /**
     * Builds one ComparedSentences per plan, whose id is the plan config id and whose sentences
     * are the plan's triggers stripped of dimension and date words. The AI connector then picks
     * the plan most similar to the question, stripped the same way. An empty plan list returns
     * empty without calling the connector.
     */
    private Optional<ComparedSentences> findAnalysisPlanSentence(QuerySentence question, List<AnalysisPlanTriggersBean> planConfigBeans) {
        if (CollectionUtils.isEmpty(planConfigBeans)) {
            return Optional.empty();
        }
        final List<ComparedSentences> comparedSentencesList = new ArrayList<>();
        for (AnalysisPlanTriggersBean planConfigBean : planConfigBeans) {
            final List<QuerySentence> extractedTriggers = new ArrayList<>();
            final List<QuerySentence> triggers = planConfigBean.getTriggers();
            final ComparedSentences comparedSentences = new ComparedSentences();
            comparedSentences.setId(planConfigBean.getConfigId());
            // The list is attached before it is filled. The loop below adds to this same list
            // object.
            comparedSentences.setComparingSentences(extractedTriggers);
            for (QuerySentence trigger : triggers) {
                final QuerySentence extractedSentence = extractAnalysisPlanSentence(trigger);
                extractedTriggers.add(extractedSentence);
            }
            comparedSentencesList.add(comparedSentences);
        }
        return aiConnector.getSimilarSentence(extractAnalysisPlanSentence(question), comparedSentencesList);
    }

    /**
     * 去除维度、维度枚举、日期范围和时间单位词，只保留用于匹配分析方案的词
     */
    @NotNull
    private static QuerySentence extractAnalysisPlanSentence(QuerySentence querySentence) {
        // For example, [DIMENSION region, METRIC sales, DATE_RANGE "last month"] reduces to
        // [METRIC sales]. Questions that differ only in grouping or date filters therefore match
        // the same plan.
        final List<QueryToken> extractedTokenList = querySentence.getTokens().stream()
                .filter(queryToken -> !queryToken.getType().equals(WordType.DIMENSION)
                && !queryToken.getType().equals(WordType.DIMENSION_ENUM)
                && !queryToken.getType().equals(WordType.DATE_RANGE)
                && !queryToken.getType().equals(WordType.TIMEUNIT)).collect(Collectors.toList());
        return QuerySentence.createSentenceFromTokens(extractedTokenList);
    }


    /**
     * LLM path, which throws at once when the rewrite switch is off. If grammar detection already
     * reports attribution analysis, that intention is used as it is. Otherwise the copilot
     * rewrites the question using the schema, custom word aliases and the previous round's query.
     * The rewritten text must produce a standard intention, or AiIntentAbsentException is thrown.
     * Every returned chart is marked as attribution or rewrite, and the rewrite metric is
     * committed only for real rewrites.
     */
    @Override
    public AIChatResultDTO rewriteResolveQuestion(QuerySentence originSentenceDTO, String chatSessionId,
                                                  UserAuthority userAuthority, boolean isolatedConversation, String queryId, int lastRoundQueryIndex) {
        if (!CopilotLLMEnableCheckUtil.checkRewriteEnabled()) {
            throw new RuntimeException("「大模型设置-问答增强」开关未开启");
        }
        final String originalQuery = originSentenceDTO.getQuery();
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));

        SubjectSchemaBean schemaBean = conversationSubjectSession.getSchemaBean();


        if (originSentenceDTO.getTokens().size() == 1 && originSentenceDTO.getTokens().get(0).getType() == WordType.ORIGIN) {
            // 只有一个未切分的原始词时，先进行一次切分操作
            originSentenceDTO = aiConnector.cut(originSentenceDTO, conversationSubjectSession.getDisambiguationBeans(), chatSessionId);
        }
        // The chart is built from this sentence: the possibly cut original for attribution, or the
        // rewritten sentence otherwise. The original query text is still passed on as the display
        // query.
        QuerySentence sentence = originSentenceDTO;
        AIIntentionBean aiIntentionBean = aiConnector.detectIntent(originSentenceDTO, chatSessionId, isolatedConversation, conversationSubjectSession.getDisambiguationBeans());
        boolean isAttribution = true;
        if (aiIntentionBean == null || aiIntentionBean.getStatus() != IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS) {
            isAttribution = false;
            final List<ConversationSubjectSession.HistoryRound> historyRoundList = conversationSubjectSession.getHistoryRoundList();
            // With offset 1 and three rounds, index 3 - 1 = 2 selects the newest round. With zero
            // rounds, or offset 2 and one round, the size check fails and null is sent as context.
            final String lastRoundQuery = historyRoundList.size() >= lastRoundQueryIndex
                    ? historyRoundList.get(historyRoundList.size() - lastRoundQueryIndex).getQuery().getQuery()
                    : null;
            final CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            List<CustomWordsAliasesDTO> customerWordsAliases = configService.getCustomerWordsAliases(schemaBean.getSubjectId());
            String rewriteQuery = copilotConnector.queryRewrite(schemaBean, originSentenceDTO, originSentenceDTO.getSubjectId(),
                    originSentenceDTO.getModelId(), userAuthority, copilotLLMConfigBean, lastRoundQuery, customerWordsAliases);
            // The new sentence is built from only the rewritten text and the session's subject id.
            sentence = QuerySentence.createSimpleSentence(rewriteQuery, schemaBean.getSubjectId());

            aiIntentionBean = aiConnector.detectIntent(sentence, chatSessionId, isolatedConversation, conversationSubjectSession.getDisambiguationBeans());
            if (aiIntentionBean == null || !isStandardIntention(aiIntentionBean.getIntention())) {
                throw new AiIntentAbsentException();
            }
        }

        filterDCSchemaFields(sentence, aiIntentionBean, userAuthority);
        AIChatResultDTO resolvedDTO = buildSingleChatResultDTO(aiIntentionBean.getStatus(),
                aiIntentionBean.getIntention(), conversationSubjectSession, aiIntentionBean.getModelId(),
                Collections.emptyList(), sentence, null, Collections.emptyList(), queryId, null,
                userAuthority, originSentenceDTO.getQuery());
        List<AIResolvedChartDTO> resolvedCharts = resolvedDTO.getResolvedCharts();
        // emptyIfNull lets a null chart list pass through without an error.
        for (AIResolvedChartDTO aiResolvedChartDTO : ListUtils.emptyIfNull(resolvedCharts)) {
            aiResolvedChartDTO.setStatus(isAttribution ? IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS : IntentionStatus.INTENT_REWRITE);
        }
        if (!isAttribution) {
            metricService.commitRewriteMetric(originalQuery, sentence.getQuery(), schemaBean.getSubjectId(), schemaBean.getSubjectName(), userAuthority.getUserName());
        }

        return resolvedDTO;
    }

    // 统计次数
    private void countWordFrequency(QuerySentence sentenceDTO, ConversationSubjectSession session) {
        // Each token increments either a field counter keyed by table, field, text and type, or a
        // basic counter keyed by text and type. Any failure is logged and swallowed, so counting
        // cannot fail the question.
        try {
            for (QueryToken token : sentenceDTO.getTokens()) {
                if (isField(token.getType())) {
                    session.wordFrequencyStatistician()
                            .incrementFieldWordFrequency(token.getTableId(), token.getTableField(), token.getText(), token.getType());
                } else {
                    session.wordFrequencyStatistician()
                            .incrementBasicWordFrequency(token.getText(), token.getType());
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("count error", e);
        }
    }

    /**
     * These five types count as field words. Every other type, ORIGIN included, is counted as a
     * basic word.
     */
    private static boolean isField(WordType wordType) {
        return wordType.equals(WordType.METRIC)
                || wordType.equals(WordType.TIMEUNIT)
                || wordType.equals(WordType.DIMENSION)
                || wordType.equals(WordType.DIMENSION_ENUM)
                || wordType.equals(WordType.DATE_RANGE);
    }

    /**
     * Runs for data-center subjects only. The data-center service reports the intention fields
     * this user may not use. If there are any, the connector's modified intention replaces the one
     * in the bean, which callers read afterwards. Any exception is wrapped in a RuntimeException.
     */
    private void filterDCSchemaFields(QuerySentence sentenceDTO, AIIntentionBean statusIntention, UserAuthority userAuthority) {
        if (dcManageService != null && ConversationSubjectUtil.isDCSubjectId(sentenceDTO.getSubjectId())) {
            try {
                final List<RejectFieldDTO> rejectFieldDTOS = dcManageService.filterRejectField(statusIntention.getIntention(), statusIntention.getModelId(), userAuthority);
                if (CollectionUtils.isNotEmpty(rejectFieldDTOS)) {
                    statusIntention.setIntention(aiConnector.modifyIntention(statusIntention.getIntention(), rejectFieldDTOS));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Asks the LLM to break the question into analysis steps and sub-questions, then turns the
     * sub-questions into sentences on the question's subject. The answer uses the first
     * sub-question that yields a standard intention, and the rest become recommendations. The
     * numbered analysis text is attached, the first chart is marked INTENT_ANALYSIS_BREAK, and the
     * monitor record is written here. A null break-down or no usable sub-question throws
     * AiIntentAbsentException.
     */
    @Override
    public AIChatResultDTO copilotAnalysisBreak(String chatSessionId, QuerySentence question,
                                                UserAuthority userAuthority, String queryId) {
        LicenseCheckHelper.checkThirdPartyLLMFunction();
        if (!CopilotLLMEnableCheckUtil.checkAnalysisBreakEnabled()) {
            throw new RuntimeException("「大模型设置-分析思路」开关未开启");
        }
        final long start = System.currentTimeMillis();
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        final SubjectSchemaBean schemaBean = conversationSubjectSession.getSchemaBean();
        final AnalysisBreakBean analysisBreakBean = analysisBreak(question.getQuery(), question.getSubjectId(),
                question.getModelId(), schemaBean, userAuthority);
        if (analysisBreakBean == null) {
            throw new AiIntentAbsentException();
        }
        final List<String> analysis = analysisBreakBean.getAnalysis();
        final String concatAnalysis = concatAnalysis(analysis);
        assert question.getSubjectId() != null;
        final List<QuerySentence> sentenceDTOS = analysisBreakBean.getQuestions().stream()
                .map(s -> QuerySentence.createSimpleSentence(s, question.getSubjectId())).collect(Collectors.toList());
        AIChatResultDTO resolvedDTO = handleQuestionList(conversationSubjectSession, sentenceDTOS, concatAnalysis, queryId, userAuthority, question.getQuery())
                .orElseThrow(AiIntentAbsentException::new);
        if (CollectionUtils.isNotEmpty(resolvedDTO.getResolvedCharts())) {
            resolvedDTO.getResolvedCharts().get(0).setStatus(IntentionStatus.INTENT_ANALYSIS_BREAK);
        }
        monitorRecordService.recordMonitorQuery(question, userAuthority, resolvedDTO,
                ConversationQueryType.AnalysisBreak.name(), conversationSubjectSession, start);
        return resolvedDTO;
    }

    /**
     * Retrieves the domain questions linked to this question and answers them through
     * handleQuestionList. No retrieved questions gives an empty result.
     */
    private Optional<AIChatResultDTO> handleDomainQuestion(QuerySentence question, ConversationSubjectSession conversationSubjectSession, String queryId, UserAuthority userAuthority) {
        final List<QuerySentence> retrieveQuestions = retrieveQuestions(conversationSubjectSession, question);
        if (CollectionUtils.isNotEmpty(retrieveQuestions)) {
            return handleQuestionList(conversationSubjectSession, retrieveQuestions, null, queryId, userAuthority, question.getQuery());
        } else {
            return Optional.empty();
        }
    }


    /**
     * Passes a null status, so the chosen intention keeps its own detected status.
     */
    private Optional<AIChatResultDTO> handleQuestionList(ConversationSubjectSession conversationSubjectSession, List<QuerySentence> sentenceDTOList,
                                                         String concatAnalysis, String queryId, UserAuthority userAuthority, String query) {
        return handleQuestionList(conversationSubjectSession, sentenceDTOList, concatAnalysis, queryId, null, userAuthority, query);
    }

    /**
     * Detects intents for all sentences in one call and keeps those that are standard and not
     * rejected. The answer uses the first kept sentence, which is removed from the recommendation
     * list and becomes the transferred question. For example, with [a, b, c] where a and c
     * qualify, the chart answers a and c is recommended. A non-null status overrides the detected
     * one.
     */
    private Optional<AIChatResultDTO> handleQuestionList(ConversationSubjectSession conversationSubjectSession, List<QuerySentence> sentenceDTOList, String concatAnalysis, String queryId, @Nullable IntentionStatus status, UserAuthority userAuthority, String query) {
        final IntentionAndRecommendQuestions result = getIntentionAndRecommendQuestions(conversationSubjectSession.getChatSessionId(), sentenceDTOList);
        if (!result.standardIntents.isEmpty()) {
            final AIIntentionBean aiIntentionBean = result.standardIntents.get(0);
            // remove(0) pairs with get(0) above, because the two lists are kept parallel by
            // getIntentionAndRecommendQuestions.
            final QuerySentence transferredQuestion = result.recommendQuestions.remove(0);
            return Optional.of(buildSingleChatResultDTO(status == null ? aiIntentionBean.getStatus() : status, aiIntentionBean.getIntention(), conversationSubjectSession, aiIntentionBean.getModelId(), result.recommendQuestions, transferredQuestion, concatAnalysis, Collections.emptyList(), queryId, null, userAuthority, query));
        }
        return Optional.empty();
    }

    /**
     * Numbers each step from 1 and joins them with a newline plus a space. For example, ["x", "y"]
     * becomes "1. x\n 2. y". An empty list gives an empty string.
     */
    private static String concatAnalysis(List<String> analysis) {
        return IntStream.range(0, analysis.size())
                .mapToObj(i -> (i + 1) + ". " + analysis.get(i))
                .collect(Collectors.joining("\n "));
    }

    /**
     * Position i of the connector's result is paired with sentence i of the input. Results must
     * therefore come back in input order and be no more numerous than the inputs. The two lists
     * returned stay parallel: entry k of one belongs to entry k of the other.
     */
    @NotNull
    private IntentionAndRecommendQuestions getIntentionAndRecommendQuestions(String chatSessionId, List<QuerySentence> domainQuerySentenceList) {
        final List<AIIntentionBean> statusIntentions = aiConnector.detectIntents(domainQuerySentenceList, chatSessionId);
        final List<AIIntentionBean> standardIntents = new ArrayList<>();
        final List<QuerySentence> recommendQuestions = new ArrayList<>();
        // 提取标准意图
        for (int i = 0; i < statusIntentions.size(); i++) {
            AIIntentionBean statusIntention = statusIntentions.get(i);
            if (!IntentionStatus.INTENT_REJECTION.equals(statusIntention.getStatus()) && isStandardIntention(statusIntention.getIntention())) {
                standardIntents.add(statusIntention);
                recommendQuestions.add(domainQuerySentenceList.get(i));
            }
        }
        return new IntentionAndRecommendQuestions(standardIntents, recommendQuestions);
    }

    /**
     * Holds two parallel lists. The fields are final, but handleQuestionList removes the head of
     * recommendQuestions.
     */
    private static class IntentionAndRecommendQuestions {
        public final List<AIIntentionBean> standardIntents;
        public final List<QuerySentence> recommendQuestions;

        public IntentionAndRecommendQuestions(List<AIIntentionBean> standardIntents, List<QuerySentence> recommendQuestions) {
            this.standardIntents = standardIntents;
            this.recommendQuestions = recommendQuestions;
        }
    }

    /**
     * Requires the analysis-summary switch. Up to six attempts are made, since times counts from 5
     * down to 0. Only AIInvalidFormatError or a null result leads to another try. Any other
     * exception ends the loop with a CopilotServerError carrying a fixed message. When no attempt
     * produced a summary, an empty AnalysisSummaryDTO is returned rather than null.
     */
    @Override
    public AnalysisSummaryDTO copilotAnalysisSummary(String analysisInfo, UserAuthority userAuthority) {
        if (!CopilotLLMEnableCheckUtil.checkAnalysisSummaryEnabled()) {
            throw new RuntimeException("大模型设置-归因分析建议开关未打开");
        }
        AnalysisSummaryDTO analysisSummaryDTO = null;
        int times = 5;
        while (analysisSummaryDTO == null && times >= 0) {
            try {
                // The LLM config is read again on every attempt.
                final CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
                analysisSummaryDTO = copilotConnector.analysisSummary(analysisInfo, userAuthority, copilotLLMConfigBean);
            } catch (AIInvalidFormatError e) {
                // invalid format, retry
                FineLoggerFactory.getLogger().error("invalid analysis summary format error", e);
            } catch (Exception e) {
                throw new CopilotServerError("copilot analysis summary error");
            }
            times--;
        }
        if (analysisSummaryDTO == null) {
            return new AnalysisSummaryDTO();
        } else {
            return analysisSummaryDTO;
        }
    }

    /**
     * The connector rebuilds an intention from the given intent object for the session's subject.
     * A new query id is stored as the session's last query id. The result is a pass-status chart
     * with a fixed display query. No history round or monitor record is added.
     */
    @Override
    public AIChatResultDTO getHistoryConditionForPrediction(Object intent, String chatSessionId, String modelId, UserAuthority userAuthority) {
        final ConversationSubjectSession session = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        
        Intention historyQueryIntent = aiConnector.getHistoryQueryIntent(intent, session.getSubjectId(), modelId);
        final String queryId = RandomUtils.getUUID();
        ((FineConversationSubjectSession) session).setLastQueryId(queryId);

        return buildSingleChatResultDTO(IntentionStatus.INTENT_PASS, historyQueryIntent, session,
                modelId, Collections.emptyList(), null, null, Collections.emptyList(), queryId, null, userAuthority, "assistant_widget_for_prediction");
    }

    /**
     * Every field whose type is not "Metric" counts as a dimension, and more than one dimension
     * throws. For each metric series the connector returns point outliers, plain intervals and
     * steep intervals as indexes. Each becomes an AbnormalDataDTO holding the metric value, and
     * the dimension value if there is one, at those indexes. A point uses the same outlier for
     * start and end.
     */
    @Override
    public List<AbnormalDataDTO> checkOutliers(List<FieldDataDTO> fieldDataList) {
        final List<FieldDataDTO> dimensionFieldList = fieldDataList.stream()
                .filter(f -> !"Metric".equals(f.getFieldType()))
                .collect(Collectors.toList());
        if (dimensionFieldList.size() > 1) {
            throw new RuntimeException("dimension size > 1");
        }
        final FieldDataDTO dimensionField = dimensionFieldList.size() == 1 ? dimensionFieldList.get(0) : null;
        // 调用AI接口，异常检测
        final List<AnomalySerialDataBean> anomalyResultBean = aiConnector.checkOutliers(fieldDataList);
        final List<AbnormalDataDTO> abnormalDataDTOS = new ArrayList<>();
        final String dimensionName = dimensionField != null ? dimensionField.getFieldName() : null;

        for (AnomalySerialDataBean anomalySerialData : anomalyResultBean) {
            // The series is matched back to its input column by field name. The first column with
            // that name wins, and no match throws.
            final FieldDataDTO metricField = fieldDataList.stream()
                    .filter(f -> StringUtils.equals(f.getFieldName(), anomalySerialData.getFieldName()))
                    .findFirst().orElseThrow(() -> new RuntimeException("field not found"));
            List<Integer> outliers = anomalySerialData.getOutliers();
            for (Integer outlierIndex : outliers) {
                AbnormalDataDTO abnormalDataDTO = new AbnormalDataDTO();
                abnormalDataDTO.setOutlierType(AbnormalDataDTO.OutlierType.POINT);
                // Indexes are positions in the column's data list. For example, dimension [north,
                // south, east], metric [10, 12, 90] and index 2 give east with 90.
                final Object metricValue = metricField.getData().get(outlierIndex);
                final Object dimensionValue = dimensionField != null ? dimensionField.getData().get(outlierIndex) : null;
                final AbnormalDataDTO.Outlier outlier = new AbnormalDataDTO.Outlier(outlierIndex, metricField.getFieldName(), dimensionName, dimensionValue, metricValue);
                abnormalDataDTO.setStart(outlier);
                abnormalDataDTO.setEnd(outlier);
                abnormalDataDTOS.add(abnormalDataDTO);
            }
            List<AnomalySerialDataBean.IntervalBean> abnormalIntervals = anomalySerialData.getAbnormalIntervals();
            for (AnomalySerialDataBean.IntervalBean abnormalInterval : abnormalIntervals) {
                AbnormalDataDTO abnormalDataDTO = new AbnormalDataDTO();
                // isRise selects RISING_INTERVAL, and otherwise FAILING_INTERVAL. The interval's
                // start and end indexes become two separate outliers.
                abnormalDataDTO.setOutlierType(abnormalInterval.isRise() ? AbnormalDataDTO.OutlierType.RISING_INTERVAL : AbnormalDataDTO.OutlierType.FAILING_INTERVAL);

                final int startOutlierIndex = abnormalInterval.getStartIndex();
                final int endOutlierIndex = abnormalInterval.getEndIndex();
                final AbnormalDataDTO.Outlier startOutlier = getOutlier(startOutlierIndex, dimensionField, metricField, dimensionName);
                final AbnormalDataDTO.Outlier endOutlier = getOutlier(endOutlierIndex, dimensionField, metricField, dimensionName);

                abnormalDataDTO.setStart(startOutlier);
                abnormalDataDTO.setEnd(endOutlier);
                abnormalDataDTOS.add(abnormalDataDTO);
            }
            List<AnomalySerialDataBean.IntervalBean> steeplyChangingIntervals = anomalySerialData.getSteeplyChangingIntervals();
            for (AnomalySerialDataBean.IntervalBean steeplyChangingInterval : steeplyChangingIntervals) {
                AbnormalDataDTO abnormalDataDTO = new AbnormalDataDTO();
                // Same shape as the plain intervals, using the steep rising and steep failing
                // types.
                abnormalDataDTO.setOutlierType(steeplyChangingInterval.isRise() ? AbnormalDataDTO.OutlierType.STEEPLY_RISING_INTERVAL : AbnormalDataDTO.OutlierType.STEEPLY_FAILING_INTERVAL);
                final int startOutlierIndex = steeplyChangingInterval.getStartIndex();
                final int endOutlierIndex = steeplyChangingInterval.getEndIndex();
                final AbnormalDataDTO.Outlier startOutlier = getOutlier(startOutlierIndex, dimensionField, metricField, dimensionName);
                final AbnormalDataDTO.Outlier endOutlier = getOutlier(endOutlierIndex, dimensionField, metricField, dimensionName);
                abnormalDataDTO.setStart(startOutlier);
                abnormalDataDTO.setEnd(endOutlier);
                abnormalDataDTOS.add(abnormalDataDTO);
            }
        }

        return abnormalDataDTOS;
    }

    /**
     * Adds the user's chosen disambiguations to the session, where later detectIntent and cut
     * calls read them. The monitor record of the given query is also updated with the confirmed
     * fields.
     */
    @Override
    public void disambiguate(String queryId, List<DisambiguationBean> disambiguationBeanList, String chatSessionId) {
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ((FineConversationSubjectSession) conversationSubjectSession).addDisambiguation(disambiguationBeanList);
        monitorRecordService.updateConfirmFields(queryId, disambiguationBeanList);
    }

    /**
     * Removes the given entries from the session's disambiguations. Monitor records are not
     * changed.
     */
    @Override
    public void deleteDisambiguation(List<DisambiguationBean> disambiguationBeanList, String chatSessionId) {
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ((FineConversationSubjectSession) conversationSubjectSession).cleanDisambiguation(disambiguationBeanList);
    }

    /**
     * Only non-empty id lists are added to the session's resource tracker. Null or empty lists are
     * skipped rather than clearing anything.
     */
    @Override
    public void trackResource(String chatSessionId, SubjectResourceTrackBean subjectResourceTrackBean) {
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        final List<String> measureIds = subjectResourceTrackBean.getMeasureIds();
        final List<String> reportIds = subjectResourceTrackBean.getReportIds();
        final List<String> widgetIds = subjectResourceTrackBean.getWidgetIds();

        if (CollectionUtils.isNotEmpty(measureIds)) {
            conversationSubjectSession.getResourceTracker().addMeasures(measureIds);
        }
        if (CollectionUtils.isNotEmpty(reportIds)) {
            conversationSubjectSession.getResourceTracker().addReports(reportIds);
        }
        if (CollectionUtils.isNotEmpty(widgetIds)) {
            conversationSubjectSession.getResourceTracker().addWidgets(widgetIds);
        }
    }

    @Override
    public SubjectResourceTrackBean getTrackResource(String chatSessionId) {
        // Throws for an unknown session rather than returning an empty bean.
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        return conversationSubjectSession.getResourceTracker().getSubjectResourceTrackBean();
    }

    @Override
    public List<DisambiguationBean> getDisambiguation(String chatSessionId) {
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        return conversationSubjectSession.getDisambiguationBeans();
    }

    @Override
    public void setConversationMode(String chatSessionId, String conversationMode) {
        // The stored mode is what chat passes to resolveQuestion, where "smart" selects the
        // rewrite path unless the strategy is GRAMMAR.
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        conversationSubjectSession.setConversationMode(conversationMode);
    }

    /**
     * Maps each dimension id to its field id, taken from the last widget of the newest round,
     * which is cast to TableWidgetBean. A session with no rounds gives an empty map. A round with
     * no widgets throws on index -1.
     */
    @Override
    public Map<String, String> getWidgetFieldMap(String chatSessionId) {
        final Map<String, String> widgetFieldMap = new HashMap<>();
        final ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        conversationSubjectSession.getLastRound().ifPresent(lastRound -> {
            final List<WidgetBean> widgetBeanList = lastRound.getWidgetBeanList();
            final WidgetBean widgetBean = widgetBeanList.get(widgetBeanList.size() - 1);
            ((TableWidgetBean) widgetBean).getDimensions().values().forEach(
                    d -> widgetFieldMap.put(d.getId(), d.getFieldId())
            );
        });
        return widgetFieldMap;
    }

    @Override
    public void getResultAnalysis(String chatSessionId, String queryId, UserAuthority userAuthority, SseEmitter sseEmitter) {
        // An unknown session id does nothing and sends nothing to the emitter. A known session
        // with no rounds throws AIHistoryRoundNotFoundException inside the lambda.
        subjectSessionManager.getSession(chatSessionId)
                .ifPresent(session -> {
                    Optional<BIResult> previewResult = session.getLastPreviewResult();
                    final ConversationSubjectSession.HistoryRound historyRound = session.getLastRound()
                            .orElseThrow(() -> new AIHistoryRoundNotFoundException(chatSessionId));
                    // The newest round's data is recomputed here, not read from a stored result.
                    final VanDataModelProvider dataModel = getDataModel(userAuthority, session, previewResult, historyRound);

                    // The alternative LLM config is used unless its model name or API key is
                    // empty, in which case the main config is used instead.
                    CopilotLLMConfigBean copilotLLMConfigBean = configService.getAlternativeCopilotLLMConfigBean();
                    if (StringUtils.isEmpty(copilotLLMConfigBean.getModelName()) || StringUtils.isEmpty(copilotLLMConfigBean.getApiKey())) {
                        copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
                    }

                    // The map is keyed by field name, so two fields with the same name keep only
                    // the later column. Names and data are read from the same entries, so the two
                    // lists stay aligned even though HashMap order is not fixed.
                    final Map<String, List<Object>> distinctFieldNameMap = new HashMap<>();
                    final List<Field> fields = (List<Field>) dataModel.getFields(); // 字段集合
                    for (int i = 0; i < fields.size(); i++) {
                        final Field field = fields.get(i);
                        // Formatting runs on the model's column before that column is put into the
                        // map.
                        formatDataIfNecessary(field, dataModel, i);
                        List<List<Object>> colData = dataModel.getColData();
                        distinctFieldNameMap.put(field.getName(), colData.get(i));
                    }
                    final List<String> fieldNames = new ArrayList<>();
                    final List<List<Object>> fieldData = new ArrayList<>();

                    for (final Map.Entry<String, List<Object>> fieldDataEntry : distinctFieldNameMap.entrySet()) {
                        fieldNames.add(fieldDataEntry.getKey());
                        fieldData.add(fieldDataEntry.getValue());
                    }
                    copilotStreamConnector.getResultAnalysis(copilotLLMConfigBean, session.getSchemaBean(),
                            historyRound.getQuery(), session.getSubjectId(), historyRound.getModelId(),
                            fieldData, fieldNames, sseEmitter);
                });
    }

    /**
     * Reads the group type from the last segment of the field's group id. Dimensions need exactly
     * three underscore-separated parts and measures exactly four. For example, a measure group id
     * "a_b_c_5" calls formatProportionIfNecessary with 5. Other shapes are left alone, and a
     * non-numeric last segment throws NumberFormatException.
     */
    private static void formatDataIfNecessary(Field field, VanDataModelProvider dataModel, int i) {
        if (field.getFieldType() == FieldType.DIMENSION) {
            final String groupId = field.getGroupId();
            if (StringUtils.isNotEmpty(groupId)) {
                final String[] groupSpilt = groupId.split("_");
                if (groupSpilt.length == 3) { // 末段为分组类型
                    final String groupTypeStr = groupSpilt[2];
                    final int groupType = Integer.parseInt(groupTypeStr);
                    DataFormatter.formatDateTimeIfNecessary(groupType, (List<Object>) dataModel.getColData().get(i));
                }
            }
        } else if (field.getFieldType() == FieldType.MEASURE) {
            final String groupId = field.getGroupId();
            if (StringUtils.isNotEmpty(groupId)) {
                final String[] groupSpilt = groupId.split("_");
                if (groupSpilt.length == 4) { // 末段为分组类型
                    final String groupTypeStr = groupSpilt[3];
                    final int groupType = Integer.parseInt(groupTypeStr);
                    DataFormatter.formatProportionIfNecessary(groupType, (List<Object>) dataModel.getColData().get(i));
                }
            }
        }
    }

    /**
     * Recomputes the newest round's first intention as a KPI chart and takes the data model of
     * that chart's first geometry. A result that is not a VanChart, or a null model, throws.
     */
    @NotNull
    private VanDataModelProvider getDataModel(UserAuthority userAuthority, ConversationSubjectSession session, Optional<BIResult> previewResult, ConversationSubjectSession.HistoryRound historyRound) {
        VanDataModelProvider dataModel = null;
        final AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(IntentionStatus.INTENT_PASS,
                historyRound.getIntentionList().get(0), session, historyRound.getModelId(), null, null,
                null, null, ChartType.KPI, userAuthority, historyRound.getQuery().getQuery(), false);
        final BIResult data = aiResolvedChartDTO.getData();
        if (data instanceof VanChart) {
            VanChart vanChartPreviewResult = (VanChart) data;
            dataModel = vanChartPreviewResult.getGeoms()[0].getDataModel();
        }
        if (dataModel == null) {
            throw new RuntimeException("data model is null");
        }
        return dataModel;
    }

    /**
     * Builds an Outlier from the dimension value (null without a dimension) and the metric value
     * at one index. It serves both the start and the end of an interval.
     */
    private static AbnormalDataDTO.Outlier getOutlier(int startOutlierIndex, FieldDataDTO dimensionField, FieldDataDTO metricField, String dimensionName) {
        final Object startDimensionValue = dimensionField != null ? dimensionField.getData().get(startOutlierIndex) : null;
        final Object startMetricValue = metricField.getData().get(startOutlierIndex);
        return new AbnormalDataDTO.Outlier(startOutlierIndex, metricField.getFieldName(), dimensionName, startDimensionValue, startMetricValue);
    }

    /**
     * An intention is standard when any of its dimension, metric, calculation or dimension-filter
     * lists is non-empty. A null intention, or one with only a visual hint, is not standard.
     */
    private boolean isStandardIntention(Intention intention) {
        if (intention == null) {
            return false;
        }
        return !intention.getDimension_list().isEmpty()
                || !intention.getMetric_list().isEmpty()
                || !intention.getCalculation_list().isEmpty()
                || !intention.getDimension_filter_list().isEmpty();
    }

    /**
     * Wraps exactly one chart in a result. A chart type name that matches a ChartType constant is
     * used. An unmatched one, such as an empty string, is logged and, like a null name, replaced
     * by getChartType.
     */
    private AIChatResultDTO buildSingleChatResultDTO(IntentionStatus status,
                                                     @Nullable Intention intention,
                                                     ConversationSubjectSession conversationSubjectSession,
                                                     String modelId,
                                                     List<QuerySentence> recommendQuestions,
                                                     @Nullable QuerySentence transferredQuestion,
                                                     @Nullable String analysisBreak,
                                                     @Nullable List<RecommendCardDTO> recommendCardQuestions,
                                                     String queryId,
                                                     @Nullable String chartTypeStr,
                                                     UserAuthority userAuthority, String query) {

        ChartType chartType;
        if (chartTypeStr != null) {
            try {
                chartType = ChartType.valueOf(chartTypeStr);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("不支持的图表类型：" + chartTypeStr);
                chartType = getChartType(status, intention);
            }
        } else {
            chartType = getChartType(status, intention);
        }
        final AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService
                .getAiResolvedChartDTO(status, intention, conversationSubjectSession, modelId, transferredQuestion, null, null,
                        null, chartType, userAuthority, query, true);
        return new AIChatResultDTO(queryId, analysisBreak, Collections.singletonList(aiResolvedChartDTO), null, recommendQuestions, recommendCardQuestions);
    }

    /**
     * First looks for domain entries with a child question whose text equals the query exactly. If
     * any match, their domain questions are returned without calling the connector. With no domain
     * entries at all, the result is empty. Otherwise the connector's retrieval picks the entries.
     */
    private List<QuerySentence> retrieveQuestions(ConversationSubjectSession conversationSubjectSession, QuerySentence query) {
        List<DomainQuestionBean> domainQuestionBeanList = conversationSubjectSession.getDomainQuestionBeanList();
        List<DomainQuestionBean> domainQuestionBeans = domainQuestionBeanList.stream().filter(domainQuestionBean -> domainQuestionBean.getChildrenQuestion().stream().anyMatch(child -> StringUtils.equals(child.getQuery(), query.getQuery()))).collect(Collectors.toList());
        if (!domainQuestionBeans.isEmpty()) {
            return domainQuestionBeans.stream().map(DomainQuestionBean::getDomainQuestion).collect(Collectors.toList());
        }
        final List<QuerySentence> domainQuestions = domainQuestionBeanList.stream().map(DomainQuestionBean::getDomainQuestion).collect(Collectors.toList());
        if (domainQuestions.isEmpty()) {
            return Collections.emptyList();
        }
        List<DomainQuestionBean> retrieveQuestions = aiConnector.retrieveQuestions(query, domainQuestionBeanList, conversationSubjectSession.getChatSessionId());
        return retrieveQuestions.stream().map(DomainQuestionBean::getDomainQuestion).collect(Collectors.toList());
    }

    /**
     * Calls the copilot break-down with the current LLM config. It then commits a metric labelled
     * with a fixed data-center marker for data-center subjects, or with the subject name
     * otherwise. Any failure is logged and rethrown wrapped in a RuntimeException, so no metric is
     * committed for it.
     */
    private AnalysisBreakBean analysisBreak(String query, String subjectId, @Nullable String modelId, SubjectSchemaBean subjectSchemaBean, UserAuthority userAuthority) {
        try {
            final CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            AnalysisBreakBean analysisBreakBean = copilotConnector.analysisBreakDown(subjectSchemaBean, query, subjectId, modelId, userAuthority, copilotLLMConfigBean);
            metricService.commitAnalysisBreakMetric(query, subjectId, userAuthority.getUserName(), ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId()) ? "QA_DATA_CENTER_SUBJECT" : subjectSchemaBean.getSubjectName());
            return analysisBreakBean;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("ai analysis break error", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Attribution analysis always gives a series line, and a null intention gives a group table.
     * Otherwise a known vis_type maps directly, for example "piechart" to PIE. An unknown or empty
     * hint falls through to the specific-intent recommendation and, when that returns null, to the
     * regular one.
     */
    @Override
    public ChartType getChartType(IntentionStatus status, Intention intention) {
        if (status == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS) {
            return ChartType.SERIES_LINE;
        }
        if (intention == null) {
            return ChartType.GROUP_TABLE;
        }
        final VisHint visHint = intention.getVis_hint();
        if (visHint != null && !Strings.isEmpty(visHint.getVis_type())) {
            String visType = visHint.getVis_type();
            switch (visType) {
                case "barchart":
                    return ChartType.SLICE_COLUMN;
                case "linechart":
                    return ChartType.SERIES_LINE;
                case "piechart":
                    return ChartType.PIE;
                case "kpicard":
                    return ChartType.KPI;
                case "group_table":
                    return ChartType.GROUP_TABLE;
                case "scatterplot":
                    return ChartType.POINT;
                case "detail_table":
                    return ChartType.DETAIL_TABLE;
                default:
                    break;
            }
        }
        ChartType specificIntent = ChartTypeUtil.recommendChartTypeForSpecificIntent(intention);
        if (specificIntent != null) {
            return specificIntent;
        }

        return ChartTypeUtil.recommendChartTypeForRegularIntent(intention);
    }
}
