/*
 * Handles conversational data questions by routing each one to the data, analysis-break
 * (attribution), knowledge, agent or preview query services, and wraps those calls with
 * session-history and monitoring bookkeeping. Each public method first loads the chat session from
 * the session service by id, so session state such as rounds, focus subject and disambiguations
 * lives there and not in this object. The chat and regenerate paths run in a fixed order: mark the
 * round and its read status PROCESSING, run the query, then save the round as SUCCESS; if anything
 * fails, they record an error monitor entry, mark the round FAILED and rethrow. The two streaming
 * analysis methods instead set the final status in an SSE completion callback that is registered
 * before streaming starts.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.ai.base.utils.QuerySentenceUtil;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIPreResultBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationSubjectBean;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.config.HistoryConfig;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.connector.CopilotStreamConnector;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.bean.outlier.OutlierFieldDataBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.service.ConversationOutlierCheckService;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatRequestDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.dto.common.ConversationWebErrorInfoDTO;
import com.solberix.plugin.conversation.exception.AIFunctionNotSupportException;
import com.solberix.plugin.conversation.exception.AIInvalidFormatError;
import com.solberix.plugin.conversation.exception.history.SessionHistoryRoundCountExceededError;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.repository.SubjectDisambiguationRepo;
import com.solberix.plugin.conversation.service.ChartDataService;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationPreChatService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.SubjectMonitorPersistenceService;
import com.solberix.plugin.conversation.service.query.ChatResultBuilder;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.service.query.analysisbreak.AnalysisBreakQueryService;
import com.solberix.plugin.conversation.service.query.data.DataQueryService;
import com.solberix.plugin.conversation.service.query.data.GrammarBasedDataQueryService;
import com.solberix.plugin.conversation.service.query.knowledge.KnowledgeQueryService;
import com.solberix.plugin.conversation.service.query.params.AnalysisBreakQueryParams;
import com.solberix.plugin.conversation.service.query.params.DataQueryParams;
import com.solberix.plugin.conversation.service.query.params.KnowledgeQueryParams;
import com.solberix.plugin.conversation.service.query.params.KnowledgeStreamQueryParams;
import com.solberix.plugin.conversation.service.query.params.PreviewQueryParams;
import com.solberix.plugin.conversation.service.query.params.RegenerateQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.agent.executor.FineAgentExecutor;
import com.solberix.plugin.conversation.session.agent.funcitons.AgentFunction;
import com.solberix.plugin.conversation.session.agent.funcitons.AgentFunctionService;
import com.solberix.plugin.conversation.session.agent.memory.impl.FineAgentMemory;
import com.solberix.plugin.conversation.session.agent.request.AgentRequestBean;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySnapshot;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.ConversationQueryType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.util.ConversationErrorUtil;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.copilot.exception.CopilotServerError;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.jetbrains.annotations.Nullable;

/**
 * 系统内置的chat服务
 *
 */
@AutoBind
public class FineChatService implements ChatService {

    /**
     * Every collaborator is looked up from ConversationContext once, when the instance is created,
     * so the context must already hold these beans at that point. This field is protected, so
     * subclasses can use the same connector.
     */
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);
    protected final SubjectMonitorPersistenceService subjectMonitorPersistenceService =
            ConversationContext.getBean(SubjectMonitorPersistenceService.class);
    private final KnowledgeQueryService knowledgeQueryService =
            ConversationContext.getBean(KnowledgeQueryService.class);
    private final ConversationPreChatService preChatService =
            ConversationContext.getBean(ConversationPreChatService.class);
    private final ConversationCalculationService conversationCalculationService =
            ConversationContext.getBean(ConversationCalculationService.class);
    private final CopilotStreamConnector copilotStreamConnector =
            ConversationContext.getBean(CopilotStreamConnector.class);
    private final MonitorConfirmableWordRepo monitorConfirmableWordRepo =
            ConversationContext.getBean(MonitorConfirmableWordRepo.class);
    private final ChartDataService chartDataService =
            ConversationContext.getBean(ChartDataService.class);
    private final SubjectDisambiguationRepo subjectDisambiguationRepo =
            ConversationContext.getBean(SubjectDisambiguationRepo.class);
    private final ConversationSessionService sessionService =
            ConversationContext.getBean(ConversationSessionService.class);
    private final QueryAssistant queryAssistant =
            ConversationContext.getBean(QueryAssistant.class);
    private final DataQueryService dataQueryService =
            ConversationContext.getBean(DataQueryService.class);
    private final AnalysisBreakQueryService analysisBreakQueryService =
            ConversationContext.getBean(AnalysisBreakQueryService.class);
    private final GrammarBasedDataQueryService grammarBasedDataQueryService =
            ConversationContext.getBean(GrammarBasedDataQueryService.class);
    /**
     * Static, so it is resolved once when the class is initialised and is shared by all instances;
     * the static helper updateErrorHistoryRoundAndReadStatus can only reach it because of that.
     */
    private static final ConversationSessionHistoryService sessionHistoryService =
            ConversationContext.getBean(ConversationSessionHistoryService.class);
    private final AgentFunctionService agentFunctionService =
            ConversationContext.getBean(AgentFunctionService.class);
    private final ChartTypeService chartTypeService =
            ConversationContext.getBean(ChartTypeService.class);


    /**
     * The pre-chat service classifies the query from the session, the sentence, the isolation and
     * preview flags, and any query type or chart type the client already sent. The resulting enum
     * name is written back into the same request object, which is returned, so the caller's DTO is
     * changed in place.
     */
    @Override
    public ChatRequestDTO preChat(String chatSessionId, ChatRequestDTO chatRequestDTO) {
        ConversationQueryType queryType = preChatService.detectQueryType(
                chatSessionId,
                chatRequestDTO.getSentence(),
                chatRequestDTO.isIsolatedConversation(),
                chatRequestDTO.isPreview(),
                chatRequestDTO.getQueryType(),
                chatRequestDTO.getChartType()
        );
        chatRequestDTO.setQueryType(queryType.name());
        return chatRequestDTO;
    }



    /**
     * Answers one user question inside a session and records it as a history round. It tries three
     * paths in order: a follow-up on quoted content, an analysis-break query, and a plain data
     * query. A later path runs only while the result is still null. Limit and function-point
     * checks happen before the try block, so those failures are thrown without any failure being
     * recorded. Inside the try, any exception is logged, turned into a web error code and message,
     * stored on the round and in monitoring, and then rethrown unchanged.
     */
    @Override
    public AIChatResultDTO chat(String queryType, String queryId, QuerySentence question, String chatSessionId,
                                UserAuthority userAuthority, boolean isolatedConversation,
                                ResponseStrategy responseStrategy, QuotedContentDTO quotedContentDTO, boolean persistHistory) {
        // A null or empty queryId is replaced with a random id, so the round, its read status and
        // the monitor records always share a key.
        queryId = StringUtils.isEmpty(queryId) ? RandomUtils.getUUID() : queryId;
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        // Only a session with no rounds yet gets a title. The title is the first 30 characters of
        // the query: a 45-character question keeps characters 0 to 29, and a 12-character one is
        // kept whole.
        if (!conversationSession.getCurrentRound().isPresent()) {
            String title = question.getQuery().substring(0, Math.min(question.getQuery().length(), 30));
            conversationSession.setTitle(title);
        }
        // The count is checked before the new round is added. With a limit of 20, a session that
        // already holds 20 rounds rejects the next question.
        if (conversationSession.getHistoryRoundList().size() >= HistoryConfig.getInstance().getMaxSessionRound()) {
            throw new SessionHistoryRoundCountExceededError();
        }
        checkFunctionPoint(conversationSession);
        // A session without the multi-round function point is always treated as isolated.
        // Otherwise the caller's flag decides.
        isolatedConversation = !conversationSession.hasFunctionPoint(VT4QA.QA_MULTI_ROUND_QUERY) || isolatedConversation;
        // This start time is passed to both the success and the error monitor records.
        long startTime = System.currentTimeMillis();
        // Only when persistHistory is set is a round appended, its snapshot saved and its read
        // status set to PROCESSING before the query runs.
        if (persistHistory) {
            conversationSession.addHistoryRound(new ConversationHistoryRound(
                    queryId,
                    question,
                    conversationSession.getConversationMode(),
                    responseStrategy
            ));
            // The round just added is now the current round, so its snapshot can be saved at once
            // through the cast to the snapshot type.
            conversationSession.getCurrentRound().ifPresent(f -> sessionHistoryService.saveHistorySnapshot(chatSessionId, (ConversationHistorySnapshot) f.toSnapshot()));
            sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, queryId, QueryStatus.PROCESSING, false, userAuthority);
        }
        try {
            AIChatResultDTO aiResolvedDTO = null;
            // Quoted content pins the query to the subject of the round being quoted. The quoted
            // queryId must belong to this session; otherwise the not-found exception is thrown
            // inside the try and recorded as a failure.
            if (quotedContentDTO != null) {
                ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(quotedContentDTO.getQueryId())
                        .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(quotedContentDTO.getQueryId()));
                // Focus moves to the quoted round's subject, and the cached intent classification
                // is cleared so the data query classifies again in that subject's context.
                conversationSession.switchFocusingSubject(historyRound.getSubjectId());
                conversationSession.getSessionContext().setIntentClassifyInfo(null);
                DataQueryParams params = DataQueryParams.builder()
                        .question(question)
                        .sessionId(chatSessionId)
                        .userAuthority(userAuthority)
                        .queryId(queryId)
                        .focusSubjectId(historyRound.getSubjectId())
                        .responseStrategy(responseStrategy)
                        .isolatedConversation(isolatedConversation)
                        .aiFunction(AIFunction.CONVERSATION)
                        .quotedContent(quotedContentDTO)
                        .build();
                aiResolvedDTO = dataQueryService.query(params);
            }
            // valueOf runs only when no quoted result exists. An unknown name throws
            // IllegalArgumentException, which the catch below records as a failure.
            if (aiResolvedDTO == null && ConversationQueryType.valueOf(queryType) == ConversationQueryType.AnalysisBreak) {
                AnalysisBreakQueryParams params = AnalysisBreakQueryParams.builder()
                        .question(question)
                        .sessionId(chatSessionId)
                        .userAuthority(userAuthority)
                        .queryId(queryId)
                        .tagId(conversationSession.getTagId().orElse(null))
                        .build();
                aiResolvedDTO = analysisBreakQueryService.query(params);
            }
            // The plain data query is also reached when the analysis-break service returned null,
            // not only for other query types.
            if (aiResolvedDTO == null) {
                // The intent classification is cleared here as well, so a stale classification
                // from an earlier round is not reused.
                conversationSession.getSessionContext().setIntentClassifyInfo(null);
                DataQueryParams params = DataQueryParams.builder()
                        .question(question)
                        .sessionId(chatSessionId)
                        .userAuthority(userAuthority)
                        .queryId(queryId)
                        .responseStrategy(responseStrategy)
                        .isolatedConversation(isolatedConversation)
                        .aiFunction(AIFunction.CONVERSATION)
                        .build();
                aiResolvedDTO = dataQueryService.query(params);
            }
            // The subject id is read after the query has run, so it reflects the focus as it
            // stands after the query, not before it.
            String subjectId = conversationSession.getFocusingSubject().map(ConversationSubjectSessionInfo::getSubjectId).orElse(null);
            subjectMonitorPersistenceService.recordMonitorQuery(
                    question, userAuthority, aiResolvedDTO, queryType, subjectId,
                    startTime, conversationSession.getTagId().orElse(null),
                    conversationSession.getConversationMode(), quotedContentDTO, null);
            // The round created above is filled with the question, subject and result. Monitoring
            // runs before this step and persistence after it.
            conversationSession.updateHistoryRound(queryId, question, subjectId, aiResolvedDTO);
            subjectMonitorPersistenceService.recordEmptyDataMonitorRecordIfNecessary(
                    queryId,
                    aiResolvedDTO,
                    userAuthority
            );
            // Context and charts are saved first. Only then does the read status move to SUCCESS.
            sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, queryId, aiResolvedDTO.getResolvedCharts());
            sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, queryId, QueryStatus.SUCCESS, false, userAuthority);
            return aiResolvedDTO;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            subjectMonitorPersistenceService.recordErrorMonitorQuery(
                    question,
                    userAuthority,
                    queryId,
                    queryType,
                    conversationSession,
                    webErrorInfoDTO.getErrorCode(),
                    e.getMessage(),
                    startTime);
            conversationSession.getHistoryRoundByQueryId(queryId).ifPresent(currentRound -> currentRound.completeWithFailure(webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage()));
            sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, queryId, QueryStatus.FAILED, false, userAuthority);
            throw e;
        }
    }

    /**
     * Starts an agent run that streams its output through the SSE emitter and returns at once.
     * Each run gets its own memory, keyed by the queryId and attached to the session. A missing
     * queryId is replaced with a random UUID.
     */
    @Override
    public void agentChat(AgentRequestBean agentRequestBean, String chatSessionId, UserAuthority userAuthority, SseEmitter sseEmitter) {
        String queryId = StringUtils.isEmpty(agentRequestBean.getQueryId()) ? UUID.randomUUID().toString() : agentRequestBean.getQueryId();
        ConversationSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        FineAgentMemory fineAgentMemory = new FineAgentMemory(queryId);
        conversationSession.addAgentMemory(fineAgentMemory);
        // The three function lists are merged in order: data, knowledge, online. A null list is
        // dropped before flattening, so if the online config returns null, only data and knowledge
        // functions reach the executor.
        List<AgentFunction> agentFunctions = Stream.of(agentFunctionService.getDataQueryFunctionConfig(conversationSession),
                        agentFunctionService.getKnowledgeQueryFunctionConfig(),
                        agentFunctionService.getOnlineQueryFunctionConfig())
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // The long Chinese text is the fixed instruction given to the executor. It tells the model
        // how to split a customer-information question into a set number of ordered lookups across
        // web search, a case knowledge base and named databases, and how to word each lookup's
        // question.
        FineAgentExecutor agentExecutor = new FineAgentExecutor(agentRequestBean, userAuthority, conversationSession, sseEmitter, fineAgentMemory, agentFunctions,
                "你是示例公司查询客户信息的助手，你的任务是根据用户问题生成查询客户信息的查询步骤，请按照以下思路生成查询步骤：\n"
                        + "首先你要区别用户的问题是查询一个客户还是一群客户：\n"
                        + "- 一、如果是查询一个客户，有以下两种情况：\n"
                        + "情况一：如果用户问题是想了解某一个客户，且用户问题未命中某个具体的数据库的schema中的字段，查询步骤为：请先对该公司进行`联网查询`，再以用户的原始问题在`公司案例知识库`中查询该客户的公司信息，再对该${XX}公司依次查询`机会金额公司名称数据库`和`合同金额公司名称数据库`，共四次查询，严禁遗漏或添加任何查询步骤。\n"
                        + "这种情况每个查询步骤生成查询问题的规则为：\n"
                        + "1.`联网查询`时，查询问题为`查询${XX}的信息`；\n"
                        + "2.查询`公司案例知识库`时，查询问题为用户的`原始问题`；\n"
                        + "3.查询`机会金额公司名称数据库`时，查询问题模板：公司名称为${XX}的机会名称，机会状态，机会预计成交年月和机会金额；\n"
                        + "4.查询`合同金额公司名称数据库`时，查询问题模板：公司名称为${XX}的合同名称，责任销售，签单日期，合同金额；\n"
                        + "5.因为只查一个客户，所以请你务必用用户`原始问题`中的公司名称名替换${XX}。\n"
                        + "情况二：如果用户问题是想了解这个客户的`商务记录/机会金额/合同金额`，即用户的问题直接命中了某个具体的数据库schema中的字段，请查询相应的数据库，只进行一次查询，且不得遗漏或添加任何查询步骤。\n"
                        + "这种情况每个查询步骤生成查询问题的规则如下：\n"
                        + "1.查询`商务记录公司名称数据库`时，需要将用户问题中的${商户记录}这四个字替换为${商务记录时间，记录人，行为类型，和商务记录详情}，来生成查询问题。\n"
                        + "- 二、如果是查询某个范围内的客户群，有以下两种情况：\n"
                        + "情况一：用户问题涉及到需要根据`合同金额`或者`机会金额`中的关键字过滤筛选出公司列表时，务必先使用用户的`原始问题`查相应数据库获取公司列表，再根据${公司列表}中的公司名称查`公司案例知识库`，共两次查询，且不得遗漏或添加任何查询步骤。\n"
                        + "这种情况每个查询步骤生成查询问题的规则如下：\n"
                        + "1.查询`数据库`时，查询问题为用户的`原始问题`；\n"
                        + "2.查询`公司案例知识库`时，查询问题模板为：${公司列表}的案例信息。\n"
                        + "情况二：当用户指定了一个无法用数字过滤的范围时，需要先以用户`原始问题`为输入查询`公司案例知识库`，过滤出公司案例列表，之后将查到的公司案例列表作为输入查询`合同金额公司名称数据库`，共两次查询，且不得遗漏或添加任何查询步骤。\n"
                        + "这种情况每个查询步骤生成查询问题的规则如下：\n"
                        + "1.查询`公司案例知识库`时，查询问题为用户的`原始问题`；2.查询`合同金额公司名称数据库`时，查询问题模板为：公司名称为${XX}的合同名称，责任销售，签单日期，合同金额。\n"
                        + "- 三、特殊情况：\n"
                        + "1.对于与查询公司信息无关的问题，请直接以用户`原始问题`查询`公司案例知识库`。");
        // The executor runs on the agent thread pool. Any Throwable, errors included, is logged
        // and ends the SSE stream with that error, so the client does not wait on a stream that
        // will never finish.
        ConversationThreadPoolManager.AGENT_EXECUTOR.getConversationTreadPool().execute(() -> {
            try {
                agentExecutor.execute();
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
                sseEmitter.completeWithError(e);
            }
        });
    }

    /**
     * Rebuilds the charts of an existing round from its stored original query, with the session's
     * disambiguations merged with the new ones. The round keeps its earlier intention status and
     * chart ids, and the new charts are saved back onto it. A blank queryId or an unknown round is
     * thrown before the try block, so neither is recorded as a round failure.
     */
    @Override
    public List<AIResolvedChartDTO> refreshChart(String queryId, List<DisambiguationBean> disambiguationBeanList,
                                                 String chatSessionId, UserAuthority userAuthority, @Nullable List<ChartType> chartTypes) {
        if (StringUtils.isEmpty(queryId)) {
            throw new RuntimeException("queryId is empty");
        }
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        try {
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(queryId);
            String subjectId = subjectSessionInfo.getSubjectId();
            QuerySentence question = historyRound.getOriginQuery();
            // cutIfNeeded may return a different sentence, so the result is assigned back, and
            // every later step uses the possibly trimmed question.
            question = queryAssistant.cutIfNeeded(question, conversationSession, subjectId, AIFunction.CONVERSATION);
            // Session disambiguations come first, then the request's. A null list on either side
            // counts as empty, and duplicates are not removed.
            List<DisambiguationBean> currentDisambiguationList = Stream.concat(
                            Optional.ofNullable(conversationSession.getDisambiguationBeans()).orElse(Collections.emptyList()).stream(),
                            Optional.ofNullable(disambiguationBeanList).orElse(Collections.emptyList()).stream()
                    )
                    .collect(Collectors.toList());
            List<AIPreResultBean> historyRoundResult = queryAssistant.getHistoryRoundResultByQueryId(conversationSession, userAuthority, queryId);
            Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
            // The analysis scope is found on the question with disambiguations already
            // substituted, while intent detection below gets the raw question plus the
            // disambiguation list.
            List<RelatedFieldInfo> relatedFieldInfos = queryAssistant.determineAnalysisScope(QuerySentenceUtil.replaceDisambiguation(question, currentDisambiguationList), historyRoundResult, language);
            AIIntentionBean statusIntention = aiConnector.detectIntent(
                    question, chatSessionId, true, currentDisambiguationList,
                    subjectId, relatedFieldInfos, historyRoundResult, false, language);
            // The newly detected status is overwritten with the one stored on the round, so the
            // rebuilt result carries the round's original intention status.
            IntentionStatus historyStatus = historyRound.getIntentionStatus();
            statusIntention.setStatus(historyStatus);
            queryAssistant.filterDCSchemaFields(question, statusIntention, userAuthority, chatSessionId);
            // chartTypes[0] sets the main chart type when the list is non-empty and that entry is
            // non-null; chartTypes[1] is used for the sub-query below. For example, [BAR, LINE]
            // gives "BAR" and "LINE", and [BAR] gives "BAR" and null.
            AIChatResultDTO chatResultDTO = queryAssistant.buildSingleChatResultDTO(ChatResultBuilder
                    .builder()
                    .intentionBean(statusIntention)
                    .conversationSession(conversationSession)
                    .subjectSessionInfo(subjectSessionInfo)
                    .queryId(queryId)
                    .chartTypeStr(!CollectionUtils.isEmpty(chartTypes) && chartTypes.get(0) != null ? chartTypes.get(0).toString() : null)
                    .userAuthority(userAuthority)
                    .query(question.getQuery())
                    .quotedInfo(QuotedInfoDTO.fromQuotedInfoBean(historyRound.getQuotedInfo()))
                    .build());
            grammarBasedDataQueryService.processSubQuery(
                    statusIntention, chatResultDTO, chatSessionId, userAuthority,
                    subjectId, conversationSession,
                    chartTypes != null && chartTypes.size() > 1 ? chartTypes.get(1).name() : null,
                    currentDisambiguationList);
            // Chart ids are copied by position from the round's previous charts onto the new ones
            // before the round's charts are replaced.
            reuseChartIds(chatResultDTO, historyRound.getResolvedCharts());
            List<AIResolvedChartDTO> aiResolvedChartDTOS = chatResultDTO.getResolvedCharts();
            historyRound.updateCharts(aiResolvedChartDTOS);
            sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, queryId, aiResolvedChartDTOS);
            return aiResolvedChartDTOS;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            historyRound.completeWithFailure(webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            throw e;
        }
    }

    /**
     * Throws AIFunctionNotSupportException, carrying the function point's locale key, when the
     * session lacks the data query function point. It is protected, so subclasses can call it or
     * override it.
     */
    protected void checkFunctionPoint(ConversationSession conversationSession) {
        if (!conversationSession.hasFunctionPoint(VT4QA.QA_QUERY_DATA)) {
            throw new AIFunctionNotSupportException(VT4QA.QA_QUERY_DATA.getLocaleKey());
        }
    }

    /**
     * Logs the query and passes it to the knowledge service; whatever that service returns is
     * handed back untyped.
     */
    @Override
    public Object knowledgeQuery(String chatSessionId, String userName, QuerySentence sentenceDTO) {
        FineLoggerFactory.getLogger().info("Knowledge query: " + sentenceDTO.getQuery());
        KnowledgeQueryParams params = KnowledgeQueryParams.builder()
                .chatSessionId(chatSessionId)
                .userName(userName)
                .question(sentenceDTO)
                .build();
        return knowledgeQueryService.query(params);
    }

    /**
     * The knowledge service writes the answer to the given emitter, so this method returns before
     * the answer is complete.
     */
    @Override
    public void streamKnowledgeQuery(String chatSessionId, String userName, String query, SseEmitter sseEmitter) {
        FineLoggerFactory.getLogger().info("Stream knowledge query: " + query);
        KnowledgeStreamQueryParams params = KnowledgeStreamQueryParams.builder()
                .chatSessionId(chatSessionId)
                .userName(userName)
                .query(query)
                .sseEmitter(sseEmitter)
                .build();
        knowledgeQueryService.streamQuery(params);
    }

    /**
     * Reruns an existing round and reuses its queryId. Analysis-break rounds go through
     * copilotAnalysisBreak, which also performs a license check. Every other type goes through the
     * data regenerate path, which keeps the round's subject and copies the old chart ids onto the
     * new charts. A missing round is thrown before the try block, so it is not recorded as a
     * failure.
     */
    @Override
    public AIChatResultDTO regenerate(String queryId, final String queryType, final QuerySentence sentenceDTO,
                                      String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        checkFunctionPoint(conversationSession);
        isolatedConversation = !conversationSession.hasFunctionPoint(VT4QA.QA_MULTI_ROUND_QUERY) || isolatedConversation;
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        long startTime = System.currentTimeMillis();
        try {
            // The stored round is reopened and its read status set to PROCESSING before either
            // path runs.
            historyRound.continueProcessing();
            sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, queryId, QueryStatus.PROCESSING, false, userAuthority);

            AIChatResultDTO aiResolvedDTO;
            // 智能归因的query重新生成与其它类型query的重新生成接口不同
            if (ConversationQueryType.valueOf(queryType) == ConversationQueryType.AnalysisBreak) {
                String tagId = conversationSession.getTagId().orElse(null);
                aiResolvedDTO = copilotAnalysisBreak(chatSessionId, sentenceDTO, userAuthority, queryId, tagId);
            } else {
                RegenerateQueryParams params = RegenerateQueryParams.builder()
                        .question(sentenceDTO)
                        .sessionId(chatSessionId)
                        .userAuthority(userAuthority)
                        .queryId(queryId)
                        .subjectId(historyRound.getSubjectId())
                        .isolatedConversation(isolatedConversation)
                        .build();
                // Chart ids are reused only on this branch; analysis-break results keep the ids
                // their service assigned.
                aiResolvedDTO = dataQueryService.regenerate(params);
                reuseChartIds(aiResolvedDTO, historyRound.getResolvedCharts());
            }

            // Monitoring uses the round's own subject and tag, not the session's current focus.
            subjectMonitorPersistenceService.recordMonitorQuery(sentenceDTO, userAuthority, aiResolvedDTO, queryType,
                    historyRound.getSubjectId(), startTime, historyRound.getTagId(),
                    conversationSession.getConversationMode(), null, null);

            // An empty chart list leaves the charts stored on the round unchanged. Subject options
            // are attached to the result only when this round is the session's last one.
            if (!aiResolvedDTO.getResolvedCharts().isEmpty()) {
                historyRound.setResolvedCharts(aiResolvedDTO.getResolvedCharts());
                if (queryAssistant.isLastRoundQuery(queryId, conversationSession)) {
                    aiResolvedDTO.setSubjectOptions(conversationSession.getSessionContext().getSubjectOptionInfo());
                }
            }
            // The round is marked SUCCESS in memory before the empty-data record and the
            // persistence steps run.
            historyRound.setStatus(QueryStatus.SUCCESS);
            subjectMonitorPersistenceService.recordEmptyDataMonitorRecordIfNecessary(
                    queryId,
                    aiResolvedDTO,
                    userAuthority
            );
            sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, queryId, aiResolvedDTO.getResolvedCharts());
            sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, queryId, QueryStatus.SUCCESS, false, userAuthority);
            return aiResolvedDTO;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            subjectMonitorPersistenceService.recordErrorMonitorQuery(
                    sentenceDTO,
                    userAuthority,
                    queryId,
                    queryType,
                    conversationSession,
                    webErrorInfoDTO.getErrorCode(),
                    e.getMessage(),
                    startTime);
            updateErrorHistoryRoundAndReadStatus(chatSessionId, userAuthority, webErrorInfoDTO, historyRound);
            throw e;
        }
    }

    /**
     * Convenience overload that uses no chart type and the CONVERSATION function.
     */
    @Override
    public AIChatResultDTO resolveQuestion(QuerySentence question, String chatSessionId,
                                           UserAuthority userAuthority, boolean isolatedConversation,
                                           String queryId, String conversationMode,
                                           ResponseStrategy responseStrategy, String focusSubjectId,
                                           List<SubjectOptionDTO> subjectOptionDTOList,
                                           ChatSessionInfoDTO sessionInfo, QuotedContentDTO quotedContent) {
        return resolveQuestion(question, chatSessionId, userAuthority, isolatedConversation, queryId, conversationMode, responseStrategy,
                focusSubjectId, subjectOptionDTOList, null,
                AIFunction.CONVERSATION, sessionInfo, quotedContent);
    }

    /**
     * Builds data-query parameters and runs them with no history or status bookkeeping, so callers
     * that need a stored round must do that themselves. A null subject option list becomes an
     * empty list.
     */
    @Override
    public AIChatResultDTO resolveQuestion(QuerySentence question, String chatSessionId, UserAuthority userAuthority,
                                           boolean isolatedConversation, String queryId, String conversationMode,
                                           ResponseStrategy responseStrategy, String focusSubjectId,
                                           List<SubjectOptionDTO> subjectOptionDTOList,
                                           @Nullable String chartType, AIFunction aiFunction,
                                           ChatSessionInfoDTO sessionInfo, QuotedContentDTO quotedContent) {
        FineLoggerFactory.getLogger().info("Resolve question: " + question.getQuery());
        DataQueryParams params = DataQueryParams.builder()
                .question(question)
                .sessionId(chatSessionId)
                .userAuthority(userAuthority)
                .queryId(queryId)
                .responseStrategy(responseStrategy)
                .isolatedConversation(isolatedConversation)
                .focusSubjectId(focusSubjectId)
                .subjectOptions(subjectOptionDTOList != null ? subjectOptionDTOList : Collections.emptyList())
                .chartType(chartType)
                .aiFunction(aiFunction)
                .sessionInfo(sessionInfo)
                .quotedContent(quotedContent)
                .build();
        return dataQueryService.query(params);
    }

    /**
     * Runs a preview through the data service with a null queryId and an optional chart type.
     * Nothing here records history.
     */
    @Override
    public AIChatResultDTO preview(QuerySentence question, String chatSessionId, UserAuthority userAuthority, @Nullable String chartType) {
        FineLoggerFactory.getLogger().info("Preview query: " + question.getQuery());
        PreviewQueryParams params = PreviewQueryParams.builder()
                .question(question)
                .sessionId(chatSessionId)
                .userAuthority(userAuthority)
                .queryId(null)
                .chartType(chartType)
                .build();
        return dataQueryService.preview(params);
    }

    @Override
    @Trace
    public AIChatResultDTO copilotAnalysisBreak(String chatSessionId, QuerySentence question, UserAuthority userAuthority, String queryId, String tagId) {
        LicenseCheckHelper.checkThirdPartyLLMFunction();
        FineLoggerFactory.getLogger().info("Copilot analysis break: " + question.getQuery());
        AnalysisBreakQueryParams params = AnalysisBreakQueryParams.builder()
                .question(question)
                .sessionId(chatSessionId)
                .userAuthority(userAuthority)
                .queryId(queryId)
                .tagId(tagId)
                .build();
        return analysisBreakQueryService.query(params);
    }

    /**
     * Copies field name, type, time unit and data from each input item into an outlier bean, then
     * checks the converted list. The outlier service is looked up from the context on every call
     * rather than held in a field.
     */
    @Override
    public List<AbnormalDataDTO> checkOutliers(List<FieldDataDTO> fieldDataList) {
        // The outlier check service takes the same columns as outlier field beans.
        List<OutlierFieldDataBean> outlierFieldDataBeans = fieldDataList.stream().map(field -> {
            OutlierFieldDataBean outlierFieldDataBean = new OutlierFieldDataBean();
            outlierFieldDataBean.setFieldName(field.getFieldName());
            outlierFieldDataBean.setFieldType(field.getFieldType());
            outlierFieldDataBean.setTimeUnit(field.getTimeUnit());
            outlierFieldDataBean.setData(field.getData());
            return outlierFieldDataBean;
        }).collect(Collectors.toList());
        return ConversationContext.getBean(ConversationOutlierCheckService.class).checkOutliers(outlierFieldDataBeans);
    }

    /**
     * Asks the LLM for an attribution analysis summary and retries when the reply has an invalid
     * format. The settings switch is checked first and throws if it is off.
     */
    @Override
    public AnalysisSummaryDTO copilotAnalysisSummary(String analysisInfo, UserAuthority userAuthority) {
        if (!CopilotLLMEnableCheckUtil.checkAnalysisSummaryEnabled()) {
            throw new RuntimeException("大模型设置-归因分析建议开关未打开");
        }
        AnalysisSummaryDTO analysisSummaryDTO = null;
        // The counter starts at 5 and the loop runs while it is at least 0, so there are up to six
        // attempts (5, 4, 3, 2, 1, 0). The config is read again on every attempt.
        int times = 5;
        while (analysisSummaryDTO == null && times >= 0) {
            try {
                CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
                analysisSummaryDTO = copilotConnector.analysisSummary(analysisInfo, userAuthority, copilotLLMConfigBean);
            } catch (AIInvalidFormatError e) {
                FineLoggerFactory.getLogger().error("invalid analysis summary format error", e);
            } catch (Exception e) {
                throw new CopilotServerError("copilot analysis summary error");
            }
            times -= 1;
        }
        // When every attempt gives a bad format, an empty DTO is returned rather than null.
        if (analysisSummaryDTO == null) {
            return new AnalysisSummaryDTO();
        }
        return analysisSummaryDTO;
    }

    /**
     * Builds a chart result for prediction from a given intent, using the session's focused
     * subject. The connector turns the intent into a history query intention, which is wrapped as
     * a single passing intention with a fresh queryId and a fixed query label. No round is stored.
     */
    @Override
    public AIChatResultDTO getHistoryConditionForPrediction(Object intent, String chatSessionId,
                                                            String modelId, UserAuthority userAuthority) {
        ConversationChatSession session = sessionService.getConversationChatSession(chatSessionId);
        ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoByFocusSubject();
        Intention historyQueryIntent = aiConnector.getHistoryQueryIntent(intent, subjectSessionInfo.getSubjectId(), modelId);
        String queryId = RandomUtils.getUUID();
        AIIntentionBean intentionBean = AIIntentionBean.builder()
                .status(IntentionStatus.INTENT_PASS)
                .intentions(Collections.singletonList(historyQueryIntent))
                .modelId(modelId)
                .queryList(Collections.emptyList())
                .build();
        return queryAssistant.buildSingleChatResultDTO(ChatResultBuilder
                .builder()
                .intentionBean(intentionBean)
                .conversationSession(session)
                .subjectSessionInfo(subjectSessionInfo)
                .queryId(queryId)
                .userAuthority(userAuthority)
                .query("assistant_widget_for_prediction")
                .build());
    }

    /**
     * Stamps the caller's user id onto each bean in place, adds the beans to the session profiler,
     * then updates the confirmed fields on the monitor record for queryId.
     */
    @Override
    public void disambiguate(String queryId, List<DisambiguationBean> disambiguationBeanList, String chatSessionId,
                             UserAuthority userAuthority) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        disambiguationBeanList.forEach(disambiguationBean -> disambiguationBean.setUserId(userAuthority.getUserId()));
        conversationSession.getSessionProfiler().addDisambiguation(disambiguationBeanList);
        subjectMonitorPersistenceService.updateConfirmFields(queryId, disambiguationBeanList);
    }

    /**
     * Removes the beans from the in-memory profiler first, then deletes the matching confirm
     * records from the repository.
     */
    @Override
    public void deleteDisambiguation(List<DisambiguationBean> disambiguationBeanList, String chatSessionId) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        conversationSession.getSessionProfiler().cleanDisambiguation(disambiguationBeanList);
        monitorConfirmableWordRepo.deleteConfirmRecords(disambiguationBeanList);
    }

    /**
     * Same two steps as deleteDisambiguation, applied to sentence-to-subject disambiguations and
     * their repository.
     */
    @Override
    public void deleteSubjectDisambiguation(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeanList, String chatSessionId) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        conversationSession.getSessionProfiler().cleanSubjectDisambiguation(subjectSentenceDisambiguationBeanList);
        subjectDisambiguationRepo.deleteSubjectSentenceDisambiguationBean(subjectSentenceDisambiguationBeanList);
    }

    /**
     * Turns each entry of the session's sentence-to-subject map into a bean, with the sentence as
     * key, the subject id as value, and the session's user id.
     */
    @Override
    public List<SubjectSentenceDisambiguationBean> getSubjectDisambiguation(String chatSessionId) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        return conversationSession.getDisambiguatedQuery2SubjectMap().entrySet().stream()
                .map(entry -> {
                    SubjectSentenceDisambiguationBean bean = new SubjectSentenceDisambiguationBean();
                    bean.setSentence(entry.getKey());
                    bean.setSubjectId(entry.getValue());
                    bean.setUserId(conversationSession.getUserId());
                    return bean;
                }).collect(Collectors.toList());
    }

    /**
     * Wraps each of the session's disambiguation beans with its subject id. Subject name and
     * transferName are filled in only when the subject is one of the session's available subjects.
     * transferName is set on the disambiguation bean itself, and to null when the field is not
     * found in that subject's schema.
     */
    @Override
    public List<DisambiguationSubjectBean> getDisambiguation(String chatSessionId) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        List<ConversationSubjectSessionInfo> availableSubjectSessionInfos = conversationSession.getAvailableSubjectSessionInfos();

        return conversationSession.getDisambiguationBeans().stream()
                .map(disambiguationBean -> {
                    DisambiguationSubjectBean disambiguationSubjectBean = new DisambiguationSubjectBean();
                    disambiguationSubjectBean.setSubjectId(disambiguationBean.getSubjectId());
                    availableSubjectSessionInfos.stream()
                            .filter(subjectSessionInfo -> StringUtils.equals(subjectSessionInfo.getSubjectId(), disambiguationBean.getSubjectId()))
                            .findFirst()
                            .ifPresent(subjectSessionInfo -> {
                                // Only the first available subject with a matching id is used.
                                disambiguationSubjectBean.setSubjectName(subjectSessionInfo.getSchemaBean().getSubjectName());
                                // 设置transferName
                                String transferName = subjectSessionInfo.getSchemaBean().findFieldDataBeanByTableIdAndFieldName(disambiguationBean.getTableId(), disambiguationBean.getFieldName()).map(fieldDataBean -> fieldDataBean.getFieldData().getField().getTransferName()).orElse(null);
                                disambiguationBean.setTransferName(transferName);
                            });
                    disambiguationSubjectBean.setDisambiguationBean(disambiguationBean);
                    return disambiguationSubjectBean;
                })
                .collect(Collectors.toList());
    }

    /**
     * The new mode is saved with the history item of the current round's queryId, which is null
     * when the session has no rounds yet.
     */
    @Override
    public void setConversationMode(String chatSessionId, String conversationMode) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        conversationSession.setConversationMode(conversationMode);
        String lastQueryId = conversationSession.getCurrentRound().map(ConversationHistoryRound::getQueryId).orElse(null);
        sessionHistoryService.updateHistoryItemContext(conversationSession, lastQueryId);
    }

    /**
     * Streams an LLM analysis of a stored round's result data through the SSE emitter. The round
     * is reopened and marked PROCESSING, its full matrix data is converted to chart beans, and a
     * config is chosen. A completion callback is registered, then streaming starts. Final SUCCESS
     * or FAILED is decided by that callback from the buffer's error flag, not by this method.
     */
    @Override
    public void getResultAnalysis(String chatSessionId, String queryId, UserAuthority userAuthority, SseEmitter sseEmitter) {
        ConversationChatSession session = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = session.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        // One buffer is shared by the connector, which fills it, and the completion callback,
        // which stores it on the round. The AtomicReference only holds that single instance and is
        // never reassigned.
        AtomicReference<StreamReportBuffer> streamReportBufferRef = new AtomicReference<>(new StreamReportBuffer());
        try {
            historyRound.continueProcessing();
            sessionHistoryService.updateHistoryQueryStatus(historyRound.getQueryId(), QueryStatus.PROCESSING);
            sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, historyRound.getQueryId(), QueryStatus.PROCESSING, false, userAuthority);
            ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId());
            // 获取中间数据
            List<ChartDataBean> chartDataBeanList = new ArrayList<>();
            List<ChatResultData> chatResults = chartDataService.getMatrixDataFull(
                    chatSessionId, userAuthority, session, subjectSessionInfo, queryId).getResults();
            // No result rows leave the chart list empty; the analysis still runs.
            if (CollectionUtils.isNotEmpty(chatResults)) {
                chartDataBeanList.addAll(
                        chatResults.stream()
                                .map(ChatResultData::toChartDataBean)
                                .collect(Collectors.toList()));
            }
            // 获取大模型配置
            CopilotLLMConfigBean copilotLLMConfigBean = configService.getAlternativeCopilotLLMConfigBean();
            FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean: {}", ConversationMapper.write(copilotLLMConfigBean));
            // The alternative config is used unless its params are empty, in which case the
            // default copilot config is used instead.
            if (copilotLLMConfigBean.getParams().isEmpty()) {
                FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean is empty");
                copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            }
            // Registered before streaming begins, so an emitter that completes during the stream
            // still runs the callback.
            registerAnalysisReportCallback(sseEmitter, chatSessionId, streamReportBufferRef.get(), historyRound.getQueryId(), historyRound, userAuthority);
            copilotStreamConnector
                    .getResultAnalysis(copilotLLMConfigBean,
                            subjectSessionInfo.getSchemaBean(),
                            historyRound.getOriginQuery(),
                            subjectSessionInfo.getSubjectId(),
                            historyRound.getModelId(),
                            chartDataBeanList,
                            sseEmitter,
                            queryAssistant.getFuzzMatchMap(subjectSessionInfo.getSubjectId()),
                            ConversationI18nUtils.getLanguage(userAuthority.getUserId()),
                            streamReportBufferRef.get());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            updateErrorHistoryRoundAndReadStatus(chatSessionId, userAuthority, webErrorInfoDTO, historyRound);
            // The completion callback, if already registered, then keeps the round failed.
            streamReportBufferRef.get().setHasError(true);
            sseEmitter.completeWithError(e);
        }
    }

    /**
     * Streams an LLM analysis of attribution results, following the same steps and failure
     * handling as getResultAnalysis. It sends the metric, dimension and cross-dimension tables
     * instead of matrix data, together with the round's original query text.
     */
    @Override
    public void getAttributionResultAnalysis(String chatSessionId, String queryId, AttributionSortedTablesDTO dimensionAnalyseData,
                                             AttributionDecompositionNodeDTO metricAnalyseData,
                                             AttributionSortedTablesDTO crossDimensionTables,
                                             UserAuthority userAuthority, SseEmitter sseEmitter) {
        // 获取session
        ConversationChatSession session = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = session.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        AtomicReference<StreamReportBuffer> streamReportBufferRef = new AtomicReference<>(new StreamReportBuffer());
        try {
            historyRound.continueProcessing();
            sessionHistoryService.updateHistoryQueryStatus(historyRound.getQueryId(), QueryStatus.PROCESSING);
            sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, historyRound.getQueryId(), QueryStatus.PROCESSING, false, userAuthority);
            ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId());
            // 获取大模型配置
            CopilotLLMConfigBean copilotLLMConfigBean = configService.getAlternativeCopilotLLMConfigBean();
            FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean: {}", ConversationMapper.write(copilotLLMConfigBean));
            ConversationLLMEnableBean conversationLLMEnableBean = configService.getCopilotLLMEnableBean();
            // Unlike getResultAnalysis, this also falls back to the default config when result
            // analysis is turned off, even if the alternative config has params.
            if (!conversationLLMEnableBean.isResultAnalysisEnabled() || copilotLLMConfigBean.getParams().isEmpty()) {
                FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean is empty");
                copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            }
            registerAnalysisReportCallback(sseEmitter, chatSessionId, streamReportBufferRef.get(), historyRound.getQueryId(), historyRound, userAuthority);
            copilotStreamConnector
                    .getAttributionResultAnalysis(copilotLLMConfigBean,
                            metricAnalyseData,
                            dimensionAnalyseData,
                            crossDimensionTables,
                            sseEmitter,
                            subjectSessionInfo.getSchemaBean(),
                            historyRound.getOriginQuery().getQuery(),
                            historyRound.getModelId(),
                            queryAssistant.getFuzzMatchMap(subjectSessionInfo.getSubjectId()),
                            ConversationI18nUtils.getLanguage(userAuthority.getUserId()),
                            streamReportBufferRef.get());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            updateErrorHistoryRoundAndReadStatus(chatSessionId, userAuthority, webErrorInfoDTO, historyRound);
            // The completion callback, if already registered, then keeps the round failed.
            streamReportBufferRef.get().setHasError(true);
            sseEmitter.completeWithError(e);
        }
    }

    /**
     * When the emitter completes, the buffer is always stored as the round's report. Then the
     * round status, the report snapshot and the read status are all set to SUCCESS or all to
     * FAILED, depending only on the buffer's error flag at that moment.
     */
    private void registerAnalysisReportCallback(SseEmitter sseEmitter,
                                                String sessionId,
                                                StreamReportBuffer streamReportBuffer,
                                                String queryId,
                                                ConversationHistoryRound historyRound,
                                                UserAuthority userAuthority) {
        sseEmitter.onCompletion(() -> {
            historyRound.setReport(streamReportBuffer);
            if (!streamReportBuffer.isHasError()) {
                historyRound.setStatus(QueryStatus.SUCCESS);
                sessionHistoryService.updateAnalysisReportSnapshot(queryId, streamReportBuffer, QueryStatus.SUCCESS);
                sessionHistoryService.addOrUpdateHistoryReadStatus(sessionId, queryId, QueryStatus.SUCCESS, false, userAuthority);
            } else {
                historyRound.setStatus(QueryStatus.FAILED);
                sessionHistoryService.updateAnalysisReportSnapshot(queryId, streamReportBuffer, QueryStatus.FAILED);
                sessionHistoryService.addOrUpdateHistoryReadStatus(sessionId, queryId, QueryStatus.FAILED, false, userAuthority);
            }
        });
    }

    /**
     * Marks the round failed with the mapped code and message, then writes FAILED to both the
     * stored query status and the read status. It is static because sessionHistoryService is
     * static.
     */
    private static void updateErrorHistoryRoundAndReadStatus(String chatSessionId,
                                                             UserAuthority userAuthority,
                                                             ConversationWebErrorInfoDTO webErrorInfoDTO,
                                                             ConversationHistoryRound historyRound) {
        historyRound.completeWithFailure(webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
        sessionHistoryService.updateHistoryQueryStatus(historyRound.getQueryId(), QueryStatus.FAILED);
        sessionHistoryService.addOrUpdateHistoryReadStatus(chatSessionId, historyRound.getQueryId(), QueryStatus.FAILED, false, userAuthority);
    }

    /**
     * Re-answers a round with the sentence that the session's subject ranking gave for another
     * subject. Focus is switched to that subject before resolveQuestion runs, so the new answer is
     * built in that subject's context. Then the round, the monitor record and the history are
     * reset to the new result. A missing round is thrown before the try block, so it is not
     * recorded.
     */
    @Override
    public AIChatResultDTO previewLastQueryWithSubjectId(String subjectId, String queryId,
                                                         UserAuthority userAuthority,
                                                         String chatSessionId, boolean isolatedConversation) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        // Without the multi-round function point the preview is always isolated.
        isolatedConversation = !conversationSession.hasFunctionPoint(VT4QA.QA_MULTI_ROUND_QUERY) || isolatedConversation;
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        try {
            // A missing ranking, or no ranked sentence for the requested subject, is thrown inside
            // the try, so the round is marked failed with that error.
            Optional<AIRankSubjectResult> optionalAIRankSubjectResult = conversationSession.getSessionContext().getAiRankSubjectResult();
            if (!optionalAIRankSubjectResult.isPresent()) {
                throw new RuntimeException("aiRankSubjectResult is null");
            }
            AIRankSubjectResult aiRankSubjectResult = optionalAIRankSubjectResult.get();
            // Only the first ranked sentence whose subject id matches is used.
            Optional<QuerySentence> switchSentence = aiRankSubjectResult.getRankedSentences().stream()
                    .filter(querySentence -> StringUtils.equals(querySentence.getSubjectId(), subjectId))
                    .findFirst();
            if (!switchSentence.isPresent()) {
                FineLoggerFactory.getLogger().error("switch sentence error, subjectId:{}, aiRankSubjectResult:{}", subjectId, ConversationMapper.write(aiRankSubjectResult));
                throw new RuntimeException("switchSentence is null");
            }
            QuerySentence querySentence = switchSentence.get();
            String conversationMode = conversationSession.getConversationMode();

            // 先切换当前关注的主题，再生成预览结果
            conversationSession.switchFocusingSubject(subjectId);
            ChatSessionInfoDTO sessionInfo = new ChatSessionInfoDTO(conversationSession.getTagId().orElse(null), subjectId);

            AIChatResultDTO aiChatResultDTO = resolveQuestion(querySentence, chatSessionId, userAuthority,
                    isolatedConversation, queryId, conversationMode, ResponseStrategy.DEFAULT, subjectId,
                    conversationSession.getSessionContext().getSubjectOptionInfo(), sessionInfo, null);
            // The round is rewritten with the switched sentence and result before monitoring and
            // persistence run.
            queryAssistant.resetBySwitchQuerySentence(subjectId, historyRound, querySentence, aiChatResultDTO);
            subjectMonitorPersistenceService.updateMonitorQuery(querySentence, aiChatResultDTO, subjectId, null);
            sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, queryId, aiChatResultDTO.getResolvedCharts());
            return aiChatResultDTO;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            historyRound.completeWithFailure(webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            throw e;
        }
    }

    /**
     * Computes the chart for a follow-up sub-query on an existing chart. queryList must hold at
     * least two sentences: index 0 is the parent query used to rebuild the history result, and
     * index 1 is the sub-query. Null is returned when intent detection returns null.
     */
    @Override
    @Nullable
    public AIResolvedChartDTO getSubQueryResult(AIResolvedChartDTO resolvedChart, List<QuerySentence> queryList,
                                                String chatSessionId, UserAuthority userAuthority,
                                                String subjectId, @Nullable ChartType chartType,
                                                @Nullable List<DisambiguationBean> disambiguationBeanList) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByFocusSubject();
        // A null list falls back to the session's disambiguations, while an explicitly empty list
        // is used as given.
        List<DisambiguationBean> disambiguationBeans = disambiguationBeanList == null ? conversationSession.getDisambiguationBeans() : disambiguationBeanList;

        QuerySentence subQuery = queryList.get(1);

        // The history result is rebuilt from the chart's origin data, widget and intention, so the
        // sub-query is detected against what that chart showed.
        List<AIPreResultBean> aiPreResultBeans = queryAssistant.getHistoryRoundResult(resolvedChart.getOriginData(), resolvedChart.getWidgetBean(),
                resolvedChart.getOriginIntention(), subjectId, queryList.get(0), chatSessionId, userAuthority);
        AIIntentionBean intentionBean = aiConnector.detectIntent(subQuery, chatSessionId, false,
                disambiguationBeans, subjectId, null, aiPreResultBeans, true,
                ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
        if (intentionBean == null) {
            return null;
        }
        // Only the first detected intention is used, and it is null when none was detected.
        Intention intention = CollectionUtils.isEmpty(intentionBean.getIntentions()) ? null : intentionBean.getIntentions().get(0);
        // A chart type passed by the caller wins. Otherwise it is chosen from the focused
        // subject's schema, the detected status and that first intention.
        chartType = chartType == null ?
                chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(), intentionBean.getStatus(), intention)
                : chartType;
        ChartResolutionParams params = ChartResolutionParams.builder()
                .status(intentionBean.getStatus())
                .intention(intention)
                .conversationSession(conversationSession)
                .subjectSessionInfo(subjectSessionInfo)
                .modelId(intentionBean.getModelId())
                .chartType(chartType)
                .userAuthority(userAuthority)
                .query(subQuery.getQuery())
                .parsedQuery(subQuery)
                .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                .build();
        return conversationCalculationService.getAiResolvedChartDTO(params);
    }

    /**
     * Copies chart ids by position, up to the shorter of the two lists. For example, 3 stored
     * charts and 2 new charts give the new charts the ids of stored charts 0 and 1; with 1 stored
     * and 2 new, only new chart 0 takes a stored id and new chart 1 keeps its own.
     */
    private void reuseChartIds(AIChatResultDTO aiResolvedDTO, List<ConversationResolvedChart> chartRecords) {
        int count = Math.min(chartRecords.size(), aiResolvedDTO.getResolvedCharts().size());
        for (int i = 0; i < count; i++) {
            String chartId = chartRecords.get(i).getChartId();
            aiResolvedDTO.getResolvedCharts().get(i).setChartId(chartId);
        }
    }
}
