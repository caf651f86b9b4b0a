/*
 * Answers data questions asked in a conversation session by choosing one of several routes. The
 * routes are a language-model breakdown into analysis steps, a match against a subject's domain
 * questions or analysis plans, or default intent detection on the focusing subject, which can be
 * handed to a language-model rewrite path. Every route ends in buildSingleChatResultDTO or
 * buildMultiChartsChatResultDTO, which turn intentions into resolved charts through the
 * calculation service; processSubQuery may then append one extra chart for a follow-up sub-query.
 * All conversation state lives in the ConversationSession fetched by id: methods switch its
 * focusing subject and read its last history round and preview result. chat, regenerate,
 * refreshChart and previewLastQueryWithSubjectId write rounds back, so later questions can use
 * them as context. Streaming analyses, outlier checks and disambiguation bookkeeping go through
 * the same session lookup.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.widget.helper.manager.executors.utils.GroupIdParseHelper;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.conversation.bean.chat.AIDSLResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.AnomalySerialDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.session.AIPreResultBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationSubjectBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.type.ConversationQueryType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.type.SubQueryType;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.connector.CopilotStreamConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ApiChatResponseDTO;
import com.solberix.plugin.conversation.dto.chat.ChatRequestDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.exception.AIFunctionNotSupportException;
import com.solberix.plugin.conversation.exception.AIInvalidFormatError;
import com.solberix.plugin.conversation.exception.AiIntentAbsentException;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandlerMapper;
import com.solberix.plugin.conversation.exception.session.AIHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.service.ChartDataService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationKnowledgeQueryService;
import com.solberix.plugin.conversation.service.ConversationPreChatService;
import com.solberix.plugin.conversation.service.DCAnalysisPlanService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.MonitorRecordService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSession;
import com.solberix.plugin.conversation.session.FineConversationSessionHistoryRound;
import com.solberix.plugin.conversation.session.agent.executor.FineAgentExecutor;
import com.solberix.plugin.conversation.session.agent.funcitons.AgentFunction;
import com.solberix.plugin.conversation.session.agent.funcitons.AgentFunctionService;
import com.solberix.plugin.conversation.session.agent.memory.impl.FineAgentMemory;
import com.solberix.plugin.conversation.session.agent.request.AgentRequestBean;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ChartTypeUtil;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.QuerySentenceUtil;
import com.solberix.plugin.conversation.util.SubQueryUtil;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collaborators are looked up once from ConversationContext when an instance is built. The class
 * keeps no per-request state in its own fields; everything that must survive between calls is
 * stored on the ConversationSession.
 */
@AutoBind
public class FineChatService implements ChatService {

    private static final int LAST_ROUND_QUERY_INDEX = 1;
    /**
     * Passed as lastRoundQueryIndex when regenerate delegates to rewriteResolveQuestion.
     */
    private static final int REGENERATE_LAST_ROUND_QUERY_INDEX = 2;

    /**
     * Protected so subclasses can share the intent-detection connector, session manager and
     * monitor recorder that the public entry points use.
     */
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);
    protected final ConversationSessionManager sessionManager = ConversationContext.getBean(ConversationSessionManager.class);
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);
    protected final MonitorRecordService monitorRecordService = ConversationContext.getBean(MonitorRecordService.class);

    private final ConversationKnowledgeQueryService knowledgeQueryService = ConversationContext.getBean(ConversationKnowledgeQueryService.class);
    private final ConversationPreChatService preChatService = ConversationContext.getBean(ConversationPreChatService.class);
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final CopilotStreamConnector copilotStreamConnector = ConversationContext.getBean(CopilotStreamConnector.class);
    private final MonitorConfirmableWordRepo monitorConfirmableWordRepo = ConversationContext.getBean(MonitorConfirmableWordRepo.class);

    /**
     * Both analysisPlanService and dcManageService are checked for null before use further down,
     * so the code allows these lookups to come back empty.
     */
    private final DCAnalysisPlanService analysisPlanService = ConversationContext.getBean(DCAnalysisPlanService.class);
    private final DCFieldRelationService fieldRelationService = ConversationContext.getBean(DCFieldRelationService.class);
    private final ChartDataService chartDataService = ConversationContext.getBean(ChartDataService.class);
    private final AgentFunctionService agentFunctionService = ConversationContext.getBean(AgentFunctionService.class);
    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);

    /**
     * Asks preChatService to classify the sentence from the session, isolation, preview and chart
     * hints. The enum name is written into the same DTO, which is returned mutated, so chat can
     * later parse it back with ConversationQueryType.valueOf.
     */
    @Override
    public ChatRequestDTO preChat(String chatSessionId, ChatRequestDTO chatRequestDTO) {
        ConversationQueryType queryType = preChatService.detectQueryType(chatSessionId, chatRequestDTO.getSentence(),
                chatRequestDTO.isIsolatedConversation(), chatRequestDTO.isPreview(), chatRequestDTO.getQueryType(), chatRequestDTO.getChartType());
        chatRequestDTO.setQueryType(queryType.name());
        return chatRequestDTO;
    }

    /**
     * Main question entry point. It picks a subject and a route, resolves the question into
     * charts, then records monitoring data and a history round. The analysis-break route runs
     * first, then domain questions or analysis plans, and default resolution only runs while no
     * earlier route produced a result.
     */
    @Trace
    @Override
    public AIChatResultDTO chat(String queryType, String queryId, QuerySentence question, String chatSessionId,
                                UserAuthority userAuthority, boolean isolatedConversation, ResponseStrategy responseStrategy) {
        // A caller-supplied query id is kept so retries and monitoring line up; an empty one gets
        // a fresh random id.
        queryId = StringUtils.isEmpty(queryId) ? RandomUtils.getUUID() : queryId;
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        // Throws AIFunctionNotSupportException before any model call when the session lacks the
        // data-query function point.
        checkFunctionPoint(conversationSession);
        // Multi-round context is only allowed with the QA_MULTI_ROUND_QUERY function point. For
        // example, a session without it and a request with isolatedConversation false ends up
        // isolated anyway.
        isolatedConversation = !conversationSession.hasFunctionPoint(VT4QA.QA_MULTI_ROUND_QUERY) || isolatedConversation;
        // Stored before resolving, so the session's last query id already points at this query
        // even if resolution later throws.
        conversationSession.setLastQueryId(queryId);
        long startTime = System.currentTimeMillis();
        AIRankSubjectResult aiRankSubjectResult = null;
        Locale language = ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority);
        try {
            AIChatResultDTO aiResolvedDTO = null;
            // valueOf throws IllegalArgumentException for an unknown type name; the catch below
            // records it as a failed query and rethrows it.
            if (ConversationQueryType.valueOf(queryType) == ConversationQueryType.AnalysisBreak) {
                // 当前聚焦数据中心主题时，直接沿用该主题 id
                String focusingSubjectId = conversationSession.getFocusingSubject()
                        .map(ConversationSubjectSessionInfo::getSubjectId)
                        .orElse(null);
                // When the session is already focused on a data-center subject, that subject is
                // forced onto the question and ranking is skipped.
                if (ConversationSubjectUtil.isDCSubjectId(focusingSubjectId)) {
                    question.setSubjectId(focusingSubjectId);
                } else {
                    // Ranking only happens when the user may still edit the sentence or no subject
                    // is attached yet; a fixed sentence keeps its own subject.
                    if (question.isEditable() || question.getSubjectId() == null) {
                        ConversationSessionUserProfileBean conversationUserProfileBean = conversationSession.getConversationUserProfileBean();
                        List<SubjectWordAmbiguity> subjectWordAmbiguities = conversationUserProfileBean.getSubjectWordDisambiguationBeans().stream().map(SubjectWordDisambiguationBean::getAmbiguityWords).collect(Collectors.toList());
                        // Ranks the available subjects for this question, using the user profile's
                        // recorded ambiguous words and per-subject chat counts as hints.
                        aiRankSubjectResult = aiConnector.rankSubject(question, subjectWordAmbiguities, chatSessionId, conversationSession.getAvailableSubjectIds(), conversationUserProfileBean.getSubjectChatCount(), language);
                        List<QuerySentence> rankedSentences = aiRankSubjectResult.getRankedSentences();
                        if (CollectionUtils.isEmpty(rankedSentences)) {
                            FineLoggerFactory.getLogger().error("rankedSentences is empty, please check the subject word ambiguity");
                        } else {
                            // The top-ranked sentence replaces the question and carries its
                            // subject id. If ranking returns nothing, the original question is
                            // kept and only an error is logged.
                            question = rankedSentences.get(0);
                        }
                    }
                    // The focus must be switched here because copilotAnalysisBreak reads the
                    // schema of the focusing subject, not the question's.
                    conversationSession.switchFocusingSubject(question.getSubjectId());
                }
                aiResolvedDTO = copilotAnalysisBreak(chatSessionId, question, userAuthority, queryId);
            }

            String subjectId = null;
            // Domain questions and analysis plans are only tried when the analysis-break route did
            // not already build a result.
            if (aiResolvedDTO == null) {
                // 场景化问题
                aiResolvedDTO = domainQuestionsAndAnalysisPlan(queryId, question, chatSessionId, userAuthority, conversationSession, aiResolvedDTO);
            }

            // Filled only when subject ranking ran. It is stored with the history round and
            // returned, so the client can offer the other candidate subjects.
            List<SubjectOptionDTO> subjectOptionDTOList = new ArrayList<>();
            // Marks results whose subject came from a cached earlier disambiguation rather than
            // from ranking.
            boolean matchSubjectDisambiguation = false;
            // 默认问答
            if (aiResolvedDTO == null) {
                // Subject selection for the default route. It only runs for editable or
                // subject-less questions, and only ranks when the session has more than one
                // available subject.
                if (question.isEditable() || question.getSubjectId() == null) {
                    if (conversationSession.getAvailableSubjectSessionInfos().size() > 1) {
                        ConversationSessionUserProfileBean conversationUserProfileBean = conversationSession.getConversationUserProfileBean();
                        // 判断用户画像中是否有消歧过的query
                        String disambiguatedSubject = conversationUserProfileBean.getDisambiguatedQuery2SubjectMap().get(question.getQuery());
                        // An exact query text the user has disambiguated before maps straight to
                        // its chosen subject, with no ranking call.
                        if (disambiguatedSubject != null) {
                            subjectId = disambiguatedSubject;
                            conversationSession.switchFocusingSubject(subjectId);
                            matchSubjectDisambiguation = true;
                        } else {
                            List<SubjectWordAmbiguity> subjectWordAmbiguities = conversationUserProfileBean.getSubjectWordDisambiguationBeans().stream().map(SubjectWordDisambiguationBean::getAmbiguityWords).collect(Collectors.toList());
                            aiRankSubjectResult = aiConnector.rankSubject(question, subjectWordAmbiguities, chatSessionId, conversationSession.getAvailableSubjectIds(), conversationUserProfileBean.getSubjectChatCount(), language);
                            List<QuerySentence> rankedSentences = aiRankSubjectResult.getRankedSentences();
                            if (CollectionUtils.isEmpty(rankedSentences)) {
                                FineLoggerFactory.getLogger().error("rankedSentences is empty, please check the subject word ambiguity");
                            } else {
                                // As on the analysis-break route, the best-ranked sentence wins,
                                // and all ranked sentences become subject options for the client.
                                question = rankedSentences.get(0);
                                subjectId = question.getSubjectId();
                                List<ConversationSubjectSessionInfo> availableSubjectSessionInfos = conversationSession.getAvailableSubjectSessionInfos();
                                // Each ranked sentence becomes an option; its name and description
                                // are filled only if its subject is among the session's available
                                // subjects.
                                subjectOptionDTOList.addAll(aiRankSubjectResult.getRankedSentences().stream().map(rankedSentence -> getSubjectOptionDTO(rankedSentence, availableSubjectSessionInfos)).collect(Collectors.toList()));
                                conversationSession.switchFocusingSubject(subjectId);
                            }
                        }
                    }
                    // Falls back to the current focusing subject when neither the cache nor
                    // ranking produced one. It throws AISessionNotFocusSubjectException when the
                    // session has no focus.
                    if (subjectId == null && conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new) != null) {
                        subjectId = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
                    }
                } else {
                    // For a fixed question, a data-center subject id is replaced by the first
                    // available subject's id; any other id is used as given.
                    subjectId = ConversationSubjectUtil.isDCSubjectId(question.getSubjectId()) ? conversationSession.getAvailableSubjectSessionInfos().get(0).getSubjectId() : question.getSubjectId();
                    conversationSession.switchFocusingSubject(subjectId);
                }
                // Resolves with the chosen subject; resolveQuestion switches focus again itself if
                // its focus differs.
                aiResolvedDTO = resolveQuestion(question, chatSessionId, userAuthority, isolatedConversation, queryId, conversationSession.getConversationMode(), responseStrategy, subjectId, subjectOptionDTOList);
                // process sub query
                processSubQuery(aiResolvedDTO, chatSessionId, userAuthority, subjectId, conversationSession, null, null);
            }
            // Runs for every route that returned normally. On the analysis-break and domain routes
            // subjectId is still null, so addHistoryRound takes it from the first resolved chart.
            monitorRecordService.recordMonitorQuery(question, userAuthority, aiResolvedDTO, queryType, conversationSession, startTime, conversationSession.getTagId().orElse(null));
            // Requires the session object to be a FineConversationSession.
            addHistoryRound(queryId, question, subjectId, aiResolvedDTO, (FineConversationSession) conversationSession, aiRankSubjectResult, subjectOptionDTOList);
            aiResolvedDTO.setMatchSubjectDisambiguation(matchSubjectDisambiguation);
            return aiResolvedDTO;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            // Maps the exception to its registered handler to get an error code, records the
            // failed query with the time used, and rethrows the original exception unchanged.
            String errorCode = AIExceptionHandlerMapper.getControllerMapper().getSupplier(e).get().getErrorCode();
            monitorRecordService.recordErrorMonitorQuery(question, userAuthority, queryId, queryType, conversationSession, errorCode, e.getMessage(), startTime);
            throw e;
        }
    }

    /**
     * Starts an agent run for one request and returns at once; all output reaches the client
     * through the SseEmitter from a pool thread.
     */
    @Override
    public void agentChat(AgentRequestBean agentRequestBean, String chatSessionId, UserAuthority userAuthority, SseEmitter sseEmitter) {
        // Uses the caller's query id when present, otherwise a random UUID string. The id also
        // keys the agent memory created next.
        String queryId = StringUtils.isEmpty(agentRequestBean.getQueryId()) ? UUID.randomUUID().toString() : agentRequestBean.getQueryId();
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        FineAgentMemory fineAgentMemory = new FineAgentMemory(queryId);
        // The memory is attached to the session before the executor starts, so the run's steps are
        // held by the session.
        conversationSession.addAgentMemory(fineAgentMemory);

        // Collects the data-query, knowledge-query and online-query function groups into one list;
        // any group returned as null is dropped before flattening.
        List<AgentFunction> agentFunctions = Stream.of(
                agentFunctionService.getDataQueryFunctionConfig(conversationSession),
                agentFunctionService.getKnowledgeQueryFunctionConfig(),
                agentFunctionService.getOnlineQueryFunctionConfig())
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // The executor gets a fixed Chinese instruction text. It tells the model to first decide
        // whether the question is about one customer or a group, then lists the ordered query
        // steps and question templates for web search, the case knowledge base and the data
        // queries in each case.
        FineAgentExecutor agentExecutor = new FineAgentExecutor(agentRequestBean, userAuthority, conversationSession, sseEmitter, fineAgentMemory, agentFunctions, "你是示例公司查询客户信息的助手，你的任务是根据用户问题生成查询客户信息的查询步骤，请按照以下思路生成查询步骤：\n" +
                "首先你要区别用户的问题是查询一个客户还是一群客户：\n" +
                "- 一、如果是查询一个客户，有以下两种情况：\n" +
                "情况一：如果用户问题是想了解某一个客户，且用户问题未命中某个具体的数据库的schema中的字段，查询步骤为：请先对该公司进行`联网查询`，再以用户的原始问题在`公司案例知识库`中查询该客户的公司信息，再对该${XX}公司依次查询`机会金额公司名称数据库`和`合同金额公司名称数据库`，共四次查询，严禁遗漏或添加任何查询步骤。\n" +
                "这种情况每个查询步骤生成查询问题的规则为：\n" +
                "1.`联网查询`时，查询问题为`查询${XX}的信息`；\n" +
                "2.查询`公司案例知识库`时，查询问题为用户的`原始问题`；\n" +
                "3.查询`机会金额公司名称数据库`时，查询问题模板：公司名称为${XX}的机会名称，机会状态，机会预计成交年月和机会金额；\n" +
                "4.查询`合同金额公司名称数据库`时，查询问题模板：公司名称为${XX}的合同名称，责任销售，签单日期，合同金额；\n" +
                "5.因为只查一个客户，所以请你务必用用户`原始问题`中的公司名称名替换${XX}。\n" +
                "情况二：如果用户问题是想了解这个客户的`商务记录/机会金额/合同金额`，即用户的问题直接命中了某个具体的数据库schema中的字段，请查询相应的数据库，只进行一次查询，且不得遗漏或添加任何查询步骤。\n" +
                "这种情况每个查询步骤生成查询问题的规则如下：\n" +
                "1.查询`商务记录公司名称数据库`时，需要将用户问题中的${商户记录}这四个字替换为${商务记录时间，记录人，行为类型，和商务记录详情}，来生成查询问题。\n" +
                "- 二、如果是查询某个范围内的客户群，有以下两种情况：\n" +
                "情况一：用户问题涉及到需要根据`合同金额`或者`机会金额`中的关键字过滤筛选出公司列表时，务必先使用用户的`原始问题`查相应数据库获取公司列表，再根据${公司列表}中的公司名称查`公司案例知识库`，共两次查询，且不得遗漏或添加任何查询步骤。\n" +
                "这种情况每个查询步骤生成查询问题的规则如下：\n" +
                "1.查询`数据库`时，查询问题为用户的`原始问题`；\n" +
                "2.查询`公司案例知识库`时，查询问题模板为：${公司列表}的案例信息。\n" +
                "情况二：当用户指定了一个无法用数字过滤的范围时，例如用户问题是关于`XX行业/XX地区/XX产品/XX场景`的问题，需要先以用户`原始问题`为输入查询`公司案例知识库`，过滤出`XX行业/XX地区/XX产品/XX场景`的公司案例列表，之后将查到的公司案例列表作为输入查询`合同金额公司名称数据库`，共两次查询，且不得遗漏或添加任何查询步骤。\n" +
                "这种情况每个查询步骤生成查询问题的规则如下：\n" +
                "1.查询`公司案例知识库`时，查询问题为用户的`原始问题`；2.查询`合同金额公司名称数据库`时，查询问题模板为：公司名称为${XX}的合同名称，责任销售，签单日期，合同金额。\n" +
                "- 三、特殊情况：\n" +
                "1.对于与查询公司信息无关的问题，请直接以用户`原始问题`查询`公司案例知识库`。");

        // Runs on the agent thread pool, so the HTTP thread is not held. Any Throwable is logged
        // and ends the emitter with an error, so the client stream closes instead of hanging.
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
     * Re-resolves an earlier round, found by query id, with extra disambiguations and optional
     * chart types. It updates that round in place rather than adding a new one.
     */
    @Override
    public AIChatResultDTO refreshChart(String queryId, List<DisambiguationBean> disambiguationBeanList, String chatSessionId,
                                        UserAuthority userAuthority, @Nullable List<ChartType> chartTypes) {
        // A query id is required because the round is found by id, not by position; the same
        // applies to a missing round below.
        if (StringUtils.isEmpty(queryId)) {
            throw new RuntimeException("queryId is empty");
        }
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        Optional<ConversationSession.HistoryRound> lastRoundOptional = conversationSession.getHistoryRoundByQueryId(queryId);
        if (!lastRoundOptional.isPresent()) {
            throw new RuntimeException("last round is empty");
        }
        // The current focusing subject is used, not the subject stored on the round.
        String subjectId = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        ConversationSession.HistoryRound historyRound = lastRoundOptional.get();
        QuerySentence question = historyRound.getQuery();
        // Re-tokenizes the stored sentence if it still has unrecognized tokens or belongs to
        // another subject.
        question = cutIfNeeded(question, chatSessionId, conversationSession, subjectId, AIFunction.CONVERSATION);
        // Session disambiguations come first and the request's follow them. The request's entries
        // are used only for this refresh and are not saved to the session here.
        List<DisambiguationBean> currentDisambiguationList = Stream.concat(Optional.ofNullable(conversationSession.getDisambiguationBeans()).orElse(Collections.emptyList()).stream(),
                        Optional.ofNullable(disambiguationBeanList).orElse(Collections.emptyList()).stream())
                .collect(Collectors.toList());
        // Previous-result context comes from the session's last round, which may differ from the
        // round being refreshed.
        List<AIPreResultBean> lastRoundResult = getLastRoundResult(conversationSession, userAuthority);
        Locale language = ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority);
        // The analysis scope is computed on the sentence with the chosen disambiguations
        // substituted, so newly confirmed fields count toward the data-center scope.
        List<RelatedFieldInfo> relatedFieldInfos = determineAnalysisScope(QuerySentenceUtil.replaceDisambiguation(question, currentDisambiguationList), lastRoundResult, language);
        // 意图识别
        AIIntentionBean statusIntention = aiConnector.detectIntent(question, chatSessionId, true, currentDisambiguationList, subjectId, relatedFieldInfos, lastRoundResult, false, language);
        // The stored first status overrides the newly detected one, keeping the refreshed chart in
        // the same kind of answer as before. This requires the round to hold at least one status.
        IntentionStatus lastStatus = historyRound.getIntentionStatusList().get(0);
        statusIntention.setStatus(lastStatus);
        filterDCSchemaFields(question, statusIntention, userAuthority, chatSessionId);
        List<RecommendCardDTO> recommendCardDTOS = new ArrayList<>();
        if (analysisPlanService != null) {
            analysisPlanService.recommendAnalysisPlanCards(question, statusIntention, conversationSession.getAnalysisPlanTriggersBeanList(), recommendCardDTOS);
        }
        // The first chart type applies to the main chart and the second to the sub-query chart.
        // For example, [BAR, LINE] fixes both, while [BAR] or null leaves the sub-query chart type
        // to be chosen automatically. The stored question is passed as the transferred question
        // only for INTENT_REWRITE rounds.
        AIChatResultDTO chatResultDTO = buildSingleChatResultDTO(statusIntention, conversationSession,
                Collections.emptyList(), lastStatus == IntentionStatus.INTENT_REWRITE ? question : null, null,
                recommendCardDTOS, queryId, !CollectionUtils.isEmpty(chartTypes) && chartTypes.get(0) != null ? chartTypes.get(0).toString() : null, userAuthority, question.getQuery(), historyRound.getSubjectOptionDTOList());
        processSubQuery(chatResultDTO, chatSessionId, userAuthority, subjectId, conversationSession, chartTypes == null || chartTypes.size() <= 1 ? null : chartTypes.get(1), currentDisambiguationList);
        // Copies the round's chart ids onto the new charts by position, so the client updates the
        // existing charts instead of creating new ones.
        reuseChartIds(chatResultDTO, historyRound.getChartIdList());
        // 根据意图重新reset
        historyRound.resetIntentionAndWidgetBeanList(chatResultDTO.getResolvedCharts().stream().map(AIResolvedChartDTO::getOriginIntention).collect(Collectors.toList()),
                chatResultDTO.getResolvedCharts().stream().map(AIResolvedChartDTO::getWidgetBean).collect(Collectors.toList()));
        return chatResultDTO;
    }

    /**
     * Asks the connector only for an intent status. It returns a ready rejection result when the
     * status is INTENT_REJECTION, and null to let resolution continue.
     */
    private AIChatResultDTO checkRefuseIntention(String queryId, QuerySentence querySentence, AIFunction aiFunction, Locale language) {
        IntentionStatus intentionStatus = aiConnector.detectIntentStatus(querySentence, aiFunction, language);
        if (IntentionStatus.INTENT_REJECTION == intentionStatus) {
            return buildRefuseAiChatResultDTO(queryId);
        }
        return null;
    }

    /**
     * Builds the rejection answer shape: one chart carrying only the INTENT_REJECTION status, with
     * no data, intention or widget.
     */
    @NotNull
    private static AIChatResultDTO buildRefuseAiChatResultDTO(String queryId) {
        AIChatResultDTO refuseIntention = new AIChatResultDTO();
        refuseIntention.setQueryId(queryId);
        AIResolvedChartDTO aiResolvedChartDTO = new AIResolvedChartDTO();
        aiResolvedChartDTO.setStatus(IntentionStatus.INTENT_REJECTION);
        refuseIntention.setResolvedCharts(Collections.singletonList(aiResolvedChartDTO));
        return refuseIntention;
    }

    /**
     * Subject id is always set; name and description stay unset when the subject is not among the
     * available ones.
     */
    @NotNull
    private static SubjectOptionDTO getSubjectOptionDTO(QuerySentence rankedSentence, List<ConversationSubjectSessionInfo> availableSubjectSessionInfos) {
        SubjectOptionDTO subjectOptionDTO = new SubjectOptionDTO();
        subjectOptionDTO.setSubjectId(rankedSentence.getSubjectId());
        availableSubjectSessionInfos.stream().filter(subjectSessionInfo -> subjectSessionInfo.getSubjectId().equals(rankedSentence.getSubjectId())).findFirst().ifPresent(subjectSessionInfo -> {
            subjectOptionDTO.setSubjectName(subjectSessionInfo.getSchemaBean().getSubjectName());
            subjectOptionDTO.setSubjectDescription(subjectSessionInfo.getPreloadBean().getSubjectDesc());
        });
        return subjectOptionDTO;
    }

    /**
     * Turns a result into a history round on the session. Later rounds read it for context,
     * regeneration, refresh and subject switching, so the lists it stores are kept aligned with
     * the result's charts.
     */
    public static void addHistoryRound(String queryId, QuerySentence question, String subjectId, AIChatResultDTO aiResolvedDTO, FineConversationSession conversationSession, @Nullable AIRankSubjectResult aiRankSubjectResult, List<SubjectOptionDTO> subjectOptionDTOList) {
        List<Intention> intentions = new ArrayList<>();
        List<IntentionStatus> intentionStatusList = new ArrayList<>();
        List<WidgetBean> widgetBeans = new ArrayList<>();
        String modelId = question.getModelId();
        for (AIResolvedChartDTO resolvedChart : aiResolvedDTO.getResolvedCharts()) {
            intentions.add(resolvedChart.getOriginIntention());
            // Statuses are recorded for every chart, while widget beans are collected only for
            // charts that have one.
            intentionStatusList.add(resolvedChart.getStatus());
            if (resolvedChart.getWidgetBean() != null) {
                widgetBeans.add(resolvedChart.getWidgetBean());
            }
            // Ends as the last chart's model id; the question's model id survives only when there
            // are no charts.
            modelId = resolvedChart.getModelId();
        }
        // With exactly one chart, its transferred question, if any, is stored as the round's query
        // instead of the raw input.
        if (aiResolvedDTO.getResolvedCharts().size() == 1) {
            AIResolvedChartDTO aiResolvedChartDTO = aiResolvedDTO.getResolvedCharts().get(0);
            question = aiResolvedChartDTO.getTransferredQuestion() == null ? question : aiResolvedChartDTO.getTransferredQuestion();
        }
        // Routes that did not pick a subject up front take it from the first chart.
        if (subjectId == null && !aiResolvedDTO.getResolvedCharts().isEmpty()) {
            subjectId = aiResolvedDTO.getResolvedCharts().get(0).getSubjectId();
        }
        // The query list holds the single question for fewer than two charts, otherwise the
        // result's own query list. For example, a main chart plus a sub-query chart stores both
        // sub-questions.
        FineConversationSessionHistoryRound historyRound = new FineConversationSessionHistoryRound(question, subjectId, intentions, widgetBeans, queryId, modelId, aiRankSubjectResult, System.currentTimeMillis(), subjectOptionDTOList,
                aiResolvedDTO.getResolvedCharts().stream().map(AIResolvedChartDTO::getChartId).collect(Collectors.toList()), aiResolvedDTO.getResolvedCharts().size() < 2 ? Collections.singletonList(question) : aiResolvedDTO.getQueryList(), intentionStatusList);
        // In smart mode, the first chart's transferred question becomes the completed query.
        // getLastRoundQuery feeds it to the next round as prior context, which requires at least
        // one chart here.
        if (StringUtils.equals(conversationSession.getConversationMode(), "smart")) {
            historyRound.setCompletedQuery(aiResolvedDTO.getResolvedCharts().get(0).getTransferredQuestion());
        }
        conversationSession.addHistoryRound(historyRound);
    }

    /**
     * Tries the scenario routes. A retrieved domain question is used only when none of the
     * retrieved questions matches an analysis plan; otherwise, or if no domain question yields a
     * standard intention, the analysis-plan service gets a turn. It may return null, which leaves
     * chat on the default route.
     */
    private AIChatResultDTO domainQuestionsAndAnalysisPlan(String queryId, QuerySentence question, String chatSessionId,
                                                           UserAuthority userAuthority,
                                                           ConversationSession conversationSession, AIChatResultDTO aiResolvedDTO) {

        List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList = conversationSession.getAnalysisPlanTriggersBeanList();

        // Retrieves candidate domain questions from all available subjects; an exact match on a
        // child question short-circuits the search.
        List<QuerySentence> retrieveQuestions = retrieveQuestions(conversationSession, question);
        // Without an analysis-plan service, a single empty entry stands in, so noneInAnalysisPlans
        // is true and only the domain list is tried.
        List<Optional<ComparedSentences>> analysisPlanOptionalList = analysisPlanService == null ? Collections.singletonList(Optional.empty()) :
                retrieveQuestions.stream().map(querySentence -> analysisPlanService.findAnalysisPlanSentence(querySentence, chatSessionId, conversationSession, analysisPlanTriggersBeanList))
                        .collect(Collectors.toList());

        boolean noneInAnalysisPlans = analysisPlanOptionalList.stream().noneMatch(Optional::isPresent);

        if (CollectionUtils.isNotEmpty(retrieveQuestions) && noneInAnalysisPlans) {
            // The original query text, not the domain question text, is what gets recorded on the
            // result.
            Optional<AIChatResultDTO> domainResolvedDTO = handleQuestionList(conversationSession, retrieveQuestions, queryId, userAuthority, question.getQuery());
            if (domainResolvedDTO.isPresent()) {
                aiResolvedDTO = domainResolvedDTO.get();
            }
        }
        if (aiResolvedDTO == null) {
            if (analysisPlanService != null) {
                // Receives the plan matches already computed so it does not search again.
                aiResolvedDTO = analysisPlanService.analysisPlan(queryId, question, chatSessionId, userAuthority, noneInAnalysisPlans, analysisPlanOptionalList, analysisPlanTriggersBeanList, aiResolvedDTO, conversationSession);
            }
        }
        return aiResolvedDTO;
    }

    /**
     * 检查是否有数据查询功能点
     */
    protected void checkFunctionPoint(ConversationSession conversationSession) {
        if (!conversationSession.hasFunctionPoint(VT4QA.QA_QUERY_DATA)) {
            throw new AIFunctionNotSupportException(VT4QA.QA_QUERY_DATA.getLocaleKey());
        }
    }

    @Override
    public Object knowledgeQuery(String chatSessionId, String userName, QuerySentence sentenceDTO) {
        return knowledgeQueryService.query(chatSessionId, userName, sentenceDTO);
    }

    @Override
    public void streamKnowledgeQuery(String chatSessionId, String userName, String query, SseEmitter sseEmitter) {
        // Streams the knowledge answer to the emitter; nothing is returned here.
        knowledgeQueryService.streamQuery(chatSessionId, userName, query, sseEmitter);
    }

    /**
     * Re-answers the session's last round. It reuses that round's query id, chart ids and subject
     * options so the client replaces the old answer.
     */
    @Override
    public AIChatResultDTO regenerate(String queryType, QuerySentence sentenceDTO, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        checkFunctionPoint(conversationSession);
        isolatedConversation = !conversationSession.hasFunctionPoint(VT4QA.QA_MULTI_ROUND_QUERY) || isolatedConversation;
        // Throws AIHistoryRoundNotFoundException when there is no round to regenerate.
        ConversationSession.HistoryRound lastRound = conversationSession.getLastRound().orElseThrow(() -> new AIHistoryRoundNotFoundException(chatSessionId));
        String lastQueryId = lastRound.getQueryId();
        long startTime = System.currentTimeMillis();
        try {
            AIChatResultDTO aiResolvedDTO;
            if (ConversationQueryType.valueOf(queryType) == ConversationQueryType.AnalysisBreak) {
                aiResolvedDTO = copilotAnalysisBreak(chatSessionId, sentenceDTO, userAuthority, lastQueryId);
            } else {
                // Non-breakdown regeneration always takes the language-model rewrite path, so the
                // third-party model license is checked first.
                LicenseCheckHelper.checkThirdPartyLLMFunction();
                aiResolvedDTO = rewriteResolveQuestion(sentenceDTO, chatSessionId, userAuthority, isolatedConversation, lastQueryId, REGENERATE_LAST_ROUND_QUERY_INDEX, Collections.emptyList());
                String subjectId = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
                // process sub query
                processSubQuery(aiResolvedDTO, chatSessionId, userAuthority, subjectId, conversationSession, null, null);
                reuseChartIds(aiResolvedDTO, lastRound.getChartIdList());
            }
            monitorRecordService.recordMonitorQuery(sentenceDTO, userAuthority, aiResolvedDTO, queryType, conversationSession, startTime, conversationSession.getTagId().orElse(null));
            FineConversationSession fineConversationSubjectSession = (FineConversationSession) conversationSession;
            if (!aiResolvedDTO.getResolvedCharts().isEmpty()) {
                // Each chart's data is handed to the session as its preview result in chart order,
                // which later rounds read through getLastPreviewResult.
                aiResolvedDTO.getResolvedCharts().forEach(chartDTO -> fineConversationSubjectSession.setPreviewResult(chartDTO.getData()));
                List<Intention> intentionList = aiResolvedDTO.getResolvedCharts().stream().map(AIResolvedChartDTO::getOriginIntention).collect(Collectors.toList());
                List<WidgetBean> widgetBeanList = aiResolvedDTO.getResolvedCharts().stream().map(AIResolvedChartDTO::getWidgetBean).collect(Collectors.toList());
                // Overwrites the last round's intentions and widgets instead of adding a new
                // round.
                lastRound.resetIntentionAndWidgetBeanList(intentionList, widgetBeanList);
            }
            // Regeneration does not rank subjects, so the options shown for the original round are
            // carried over.
            aiResolvedDTO.setSubjectOptions(lastRound.getSubjectOptionDTOList());
            return aiResolvedDTO;
        } catch (Exception e) {
            // Failures are recorded under the last round's query id before being rethrown
            // unchanged.
            String errorCode = AIExceptionHandlerMapper.getControllerMapper().getSupplier(e).get().getErrorCode();
            monitorRecordService.recordErrorMonitorQuery(sentenceDTO, userAuthority, lastQueryId, queryType, conversationSession, errorCode, e.getMessage(), startTime);
            throw e;
        }
    }

    /**
     * Convenience overload: no forced chart type and the CONVERSATION function.
     */
    @Override
    public AIChatResultDTO resolveQuestion(QuerySentence question, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation, String queryId,
                                           String conversationMode, ResponseStrategy responseStrategy, String focusSubjectId, List<SubjectOptionDTO> subjectOptionDTOList) {
        return resolveQuestion(question, chatSessionId, userAuthority, isolatedConversation, queryId, conversationMode, responseStrategy, focusSubjectId, subjectOptionDTOList, null, AIFunction.CONVERSATION);
    }

    /**
     * Resolves a single question on one subject. It takes the language-model path or the grammar
     * path, checks for rejection, detects intent, filters data-center fields the user may not see,
     * and builds the chart result.
     */
    @Override
    public AIChatResultDTO resolveQuestion(QuerySentence question, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation, String queryId,
                                           String conversationMode, ResponseStrategy responseStrategy, String focusSubjectId, List<SubjectOptionDTO> subjectOptionDTOList, String chartType
            , AIFunction aiFunction) {
        AIIntentionBean statusIntention = null;
        FineLoggerFactory.getLogger().info("ai conversation resolving question: " + question.getQuery());
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        String subjectId = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        // Brings the session focus in line with the requested subject before anything reads the
        // focusing subject.
        if (!StringUtils.equals(focusSubjectId, subjectId)) {
            conversationSession.switchFocusingSubject(focusSubjectId);
        }
        long start = System.currentTimeMillis();
        Locale language = ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority);
        // The finally block commits a cost metric for every outcome, including early returns and
        // exceptions, with whatever intention was detected so far (possibly null) and the latest
        // question value.
        try {
            // The model path is taken when the locale is not exactly Locale.US, the mode is
            // "smart" or the strategy is LLM, and the strategy is not GRAMMAR. For example, a
            // Chinese locale with mode "smart" and strategy DEFAULT goes to the model, the same
            // request with GRAMMAR stays here, and en_US always stays here.
            if (!Locale.US.equals(language) && (StringUtils.equals(conversationMode, "smart") || responseStrategy == ResponseStrategy.LLM) && responseStrategy != ResponseStrategy.GRAMMAR) {
                return resolveQuestionWithCopilot(question, chatSessionId, userAuthority, isolatedConversation, queryId, subjectOptionDTOList, aiFunction);
            }
            question = cutIfNeeded(question, chatSessionId, conversationSession, focusSubjectId, aiFunction);


            // The rejection check only runs when the sentence has no metric, dimension, enum,
            // table-name or date-dimension token, so sentences that name data fields skip that
            // extra call.
            if (nonMatchWord(question)) {
                AIChatResultDTO aiChatResultDTO = checkRefuseIntention(queryId, question, aiFunction, language);
                if (aiChatResultDTO != null) {
                    return aiChatResultDTO;
                }
            }

            // Previous-round values give intent detection context for follow-up questions; null
            // when there is no usable last round.
            List<AIPreResultBean> lastRoundResult = getLastRoundResult(conversationSession, userAuthority);
            List<RelatedFieldInfo> relatedFieldInfos = determineAnalysisScope(question, lastRoundResult, language);
            // 意图识别
            statusIntention = aiConnector.detectIntent(question, chatSessionId, isolatedConversation, conversationSession.getDisambiguationBeans(), subjectId, relatedFieldInfos, lastRoundResult, false
                    , aiFunction, language);

            // With no standard intention, the model rewrite is the fallback when the rewrite
            // switch is on and the license allows it; otherwise AiIntentAbsentException is thrown.
            if (statusIntention == null || ListUtils.emptyIfNull(statusIntention.getIntentions()).stream().noneMatch(IntentionUtils::isStandardIntention)) {
                if (CopilotLLMEnableCheckUtil.checkRewriteEnabled() && LicenseCheckHelper.supportThirdPartyLLMFunction()) {
                    // 大模型改写
                    return resolveQuestionWithCopilot(question, chatSessionId, userAuthority, isolatedConversation, queryId, subjectOptionDTOList, aiFunction);
                }
                throw new AiIntentAbsentException();
            }
            // Word frequencies are counted only for questions that produced a standard intention.
            countWordFrequency(question, conversationSession);
            // 过滤掉被拒绝提权的字段
            filterDCSchemaFields(question, statusIntention, userAuthority, chatSessionId);
            List<RecommendCardDTO> recommendCardDTOS = new ArrayList<>();
            if (analysisPlanService != null) {
                analysisPlanService.recommendAnalysisPlanCards(question, statusIntention, conversationSession.getAnalysisPlanTriggersBeanList(), recommendCardDTOS);
            }
            // Chart type is left to automatic choice, and the analysis break and transferred
            // question stay empty on this path.
            return buildSingleChatResultDTO(statusIntention, conversationSession, Collections.emptyList(), null, null, recommendCardDTOS, queryId, null
                    , userAuthority, question.getQuery(), subjectOptionDTOList);
        } finally {
            // metric
            metricService.commitQuestionCostMetric(question.getQuery(), statusIntention, question.getSubjectId(), userAuthority.getUserName(), System.currentTimeMillis() - start);
        }
    }

    /**
     * True when no token is recognized as a metric, dimension, dimension value, table name or date
     * dimension.
     */
    private static boolean nonMatchWord(QuerySentence question) {
        return question.getTokens().stream().noneMatch((queryToken -> queryToken.getType() == WordType.METRIC || queryToken.getType() == WordType.DIMENSION || queryToken.getType() == WordType.DIMENSION_ENUM || queryToken.getType() == WordType.TABLE_NAME || queryToken.getType() == WordType.DATE_DIMENSION));
    }

    /**
     * Resolves a question for a preview without session history. Detection is isolated and gets no
     * previous-round values, no query id is assigned and no history round is written, though a
     * sub-query chart may still be appended.
     */
    @Override
    public AIChatResultDTO preview(QuerySentence question, String chatSessionId, UserAuthority userAuthority, @Nullable String chartType) {
        AIIntentionBean statusIntention = null;
        FineLoggerFactory.getLogger().info("ai conversation resolving question: " + question.getQuery());
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        String subjectId = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        Locale language = ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority);
        // Passing null previous results makes data-center scope depend on the sentence alone.
        List<RelatedFieldInfo> relatedFieldInfos = determineAnalysisScope(question, null, language);
        // 意图识别
        statusIntention = aiConnector.detectIntent(question, chatSessionId, true, conversationSession.getDisambiguationBeans(), subjectId, relatedFieldInfos, language);
        if (statusIntention == null || ListUtils.emptyIfNull(statusIntention.getIntentions()).stream().noneMatch(IntentionUtils::isStandardIntention)) {
            throw new AiIntentAbsentException();
        }
        // 过滤掉被拒绝提权的字段
        filterDCSchemaFields(question, statusIntention, userAuthority, chatSessionId);
        AIChatResultDTO aiChatResultDTO = buildSingleChatResultDTO(statusIntention, conversationSession, Collections.emptyList(), null, null, Collections.emptyList(), null, chartType, userAuthority, question.getQuery(), Collections.emptyList());
        // process sub query
        processSubQuery(aiChatResultDTO, chatSessionId, userAuthority, subjectId, conversationSession, null, null);
        return aiChatResultDTO;
    }

    /**
     * Delegates to the model path with the CONVERSATION function.
     */
    @Override
    public AIChatResultDTO rewriteResolveQuestion(QuerySentence originSentenceDTO, String
            chatSessionId, UserAuthority userAuthority, boolean isolatedConversation, String queryId, int lastRoundQueryIndex, List<SubjectOptionDTO> subjectOptionDTOList) {
        return resolveQuestionWithCopilot(originSentenceDTO, chatSessionId, userAuthority, isolatedConversation, queryId, subjectOptionDTOList, AIFunction.CONVERSATION);
    }

    /**
     * Model-driven resolution. The model first classifies the question, then either translates it
     * to a DSL that the AI connector turns into an intention, splits it into sequential
     * sub-queries, or rejects it. Any other classification throws.
     */
    public AIChatResultDTO resolveQuestionWithCopilot(QuerySentence originSentenceDTO, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation, String queryId
            , List<SubjectOptionDTO> subjectOptionDTOList, AIFunction aiFunction) {
        // Fails fast, with a message naming the settings switch, when the rewrite feature is
        // turned off.
        if (!CopilotLLMEnableCheckUtil.checkRewriteEnabled()) {
            throw new RuntimeException("「智能问答配置 - 其他配置 - 大模型设置 - 智能改写」开关未开启");
        }
        Locale language = ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority);
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        SubjectSchemaBean schemaBean = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSchemaBean();
        // The subject id is normalized before it is used for cutting and DSL translation.
        String focusSubjectId = ConversationSubjectUtil.getStandardSubjectId(conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId());
        boolean isDCSubject = ConversationSubjectUtil.isDCSubjectId(focusSubjectId);
        // Re-cut against the focusing subject so the sentence's model id matches that subject's
        // schema; the model lookup below depends on it.
        originSentenceDTO = cutIfNeeded(originSentenceDTO, chatSessionId, conversationSession, focusSubjectId, aiFunction);
        QuerySentence currentSentence = originSentenceDTO;
        // Prior context is only the last round's completed query, which exists only for smart-mode
        // rounds, and is dropped entirely for isolated conversations.
        QuerySentence lastRoundQuery = getLastRoundQuery(isolatedConversation, conversationSession);
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        List<CustomWordsAliasesDTO> customerWordsAliases = configService.getCustomerWordsAliases(schemaBean.getSubjectId());
        // The sentence's model must exist in the focusing subject's schema, otherwise a
        // RuntimeException naming the model id is thrown.
        SubjectModelSchemaBean subjectModelSchemaBean = schemaBean.getModels().stream().filter(model -> StringUtils.equals(model.getModelId(), currentSentence.getModelId())).findFirst().orElseThrow(() -> new RuntimeException("Model not found: " + currentSentence.getModelId()));
        // The last preview result, converted to chart data, lets the model resolve references to
        // previously shown values.
        ChartDataBean chartDataBean = getLastRoundData(conversationSession);
        List<PreloadFieldConfigBean> fieldsPreloadConfig = preloadFieldConfigRepo.getBySubjectId(schemaBean.getSubjectId());
        // Fuzzy-match flags keyed by field id; an absent config means no field is fuzzy.
        // Collectors.toMap throws IllegalStateException if two configs share a field id.
        Map<String, Boolean> fuzzMatchMap = fieldsPreloadConfig == null ? Collections.emptyMap() : fieldsPreloadConfig.stream()
                .collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, PreloadFieldConfigBean::isFuzzMatch));
        // 意图识别
        IntentionType intentionType = copilotConnector.getIntentionType(lastRoundQuery, currentSentence, subjectModelSchemaBean, copilotLLMConfigBean, customerWordsAliases, language, fuzzMatchMap);
        // These four classifications share one path: one DSL, one intention bean, one built
        // result.
        if (intentionType == IntentionType.NORMAL_QUERY || intentionType == IntentionType.KEY_DRIVER_ANALYSIS || intentionType == IntentionType.SUB_QUERY_MULTI_TURN || intentionType == IntentionType.MULTI_QUERY) {
            AIDSLResponseBean aidslResponseBean = copilotConnector.queryToDSL(lastRoundQuery, currentSentence, subjectModelSchemaBean, copilotLLMConfigBean, customerWordsAliases, intentionType, chartDataBean, language, fuzzMatchMap);
            String dsl = aidslResponseBean.getDsl();
            String completedQuery = aidslResponseBean.getCompletedQuery();
            // Related-field scope is only computed for data-center subjects; other subjects pass
            // null.
            List<RelatedFieldInfo> relatedFieldInfos = getRelatedFieldInfos(aidslResponseBean, subjectModelSchemaBean, isDCSubject);
            // The completed question is re-cut so it can travel as the transferred question and
            // later become the round's completed query.
            QuerySentence completedQuerySentence = cutIfNeeded(QuerySentence.createSimpleSentence(completedQuery, focusSubjectId), chatSessionId, conversationSession, focusSubjectId, aiFunction);
            AIIntentionBean aiIntentionBean = aiConnector.transferDSL2Intention(currentSentence, chatSessionId, aiFunction, focusSubjectId, dsl, intentionType, relatedFieldInfos, language);
            return buildSingleChatResultDTO(aiIntentionBean, conversationSession, Collections.emptyList(), completedQuerySentence, null, Collections.emptyList(), queryId, null, userAuthority, originSentenceDTO.getQuery(), subjectOptionDTOList, aiFunction);
        }
        // Single-turn sub-queries are split into an ordered list. Each piece is translated with
        // the previous piece's sentence and data as context; for example, the second of two
        // queries sees the first query's sentence and its chart data.
        if (intentionType == IntentionType.SUB_QUERY_SINGLE_TURN) {
            List<String> queryList = copilotConnector.decomposeQuery(currentSentence, subjectModelSchemaBean, customerWordsAliases, copilotLLMConfigBean, language, fuzzMatchMap);
            List<QuerySentence> subQuerySentences = new ArrayList<>();
            List<AIResolvedChartDTO> aiResolvedChartDTOList = new ArrayList<>();
            QuerySentence lastRoundQueryInSubQuery = null;
            ChartDataBean lastRoundQueryDataInSubQuery = null;
            for (String query : queryList) {
                QuerySentence subQuerySentence = cutIfNeeded(QuerySentence.createSimpleSentence(query, focusSubjectId), chatSessionId, conversationSession, focusSubjectId, aiFunction);
                AIDSLResponseBean aidslResponseBean = copilotConnector.queryToDSL(lastRoundQueryInSubQuery, subQuerySentence, subjectModelSchemaBean, copilotLLMConfigBean, customerWordsAliases, intentionType, lastRoundQueryDataInSubQuery, language, fuzzMatchMap);
                String dsl = aidslResponseBean.getDsl();
                String completedQuery = aidslResponseBean.getCompletedQuery();
                List<RelatedFieldInfo> relatedFieldInfos = getRelatedFieldInfos(aidslResponseBean, subjectModelSchemaBean, isDCSubject);
                // The completed text of each piece is collected in order and becomes the result's
                // query list.
                subQuerySentences.add(cutIfNeeded(QuerySentence.createSimpleSentence(completedQuery, focusSubjectId), chatSessionId, conversationSession, focusSubjectId, aiFunction));
                AIIntentionBean aiIntentionBean = aiConnector.transferDSL2Intention(subQuerySentence, chatSessionId, aiFunction, focusSubjectId, dsl, intentionType, relatedFieldInfos, language);
                IntentionStatus status = aiIntentionBean.getStatus();
                Intention intention = CollectionUtils.isEmpty(aiIntentionBean.getIntentions()) ? null : aiIntentionBean.getIntentions().get(0);
                String modelId = aiIntentionBean.getModelId();
                ChartType chartType = ChartTypeUtil.getChartType(null, status, intention);
                // Every piece must yield a standard intention; one failure aborts the whole
                // question with AiIntentAbsentException.
                if (!IntentionUtils.isStandardIntention(intention)) {
                    throw new AiIntentAbsentException();
                }
                AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(status, intention, conversationSession, modelId, null, null, null, null, chartType,
                        userAuthority, query, true, aiFunction);
                // Grouped results are recomputed from the intention to get chart data for the next
                // piece; other result types are converted directly.
                lastRoundQueryDataInSubQuery = aiResolvedChartDTO.getData().getResultType() == BIResult.ResultType.BIGROUP ?
                        conversationCalculationService.getChartDataBean(intention, subQuerySentence, userAuthority, conversationSession) : conversationCalculationService.getChartDataBean(aiResolvedChartDTO.getData());
                lastRoundQueryInSubQuery = subQuerySentence;
                aiResolvedChartDTOList.add(aiResolvedChartDTO);
            }
            // The multi-chart result carries only charts and sub-questions, with no attribution,
            // recommendations or subject options.
            return buildMultiChartsChatResultDTO(aiResolvedChartDTOList, queryId, subQuerySentences);
        }
        if (intentionType == IntentionType.REJECTION) {
            return buildRefuseAiChatResultDTO(queryId);
        }
        // Reached for any classification not handled above.
        throw new RuntimeException("Unsupported intention type: " + intentionType);
    }


    /**
     * Maps DSL field transfer names to schema fields, silently dropping names the model does not
     * know, and asks the relation service for the analysis scope. Non-data-center subjects get
     * null.
     */
    private List<RelatedFieldInfo> getRelatedFieldInfos(AIDSLResponseBean aidslResponseBean, SubjectModelSchemaBean subjectModelSchemaBean, boolean isDcSubject) {
        if (!isDcSubject) {
            return null;
        }
        List<String> fieldTransferNames = aidslResponseBean.getFields();
        List<TableFieldInfo> fieldsInDSL = fieldTransferNames.stream().map((f) -> subjectModelSchemaBean.findFirstFieldByTransferName(f).orElse(null)).filter(Objects::nonNull).map(f -> f.getFieldData().getField()).collect(Collectors.toList());
        return fieldRelationService.determineAnalysisScope(fieldsInDSL);
    }

    /**
     * Chart data of the session's last preview result, or null when there is none.
     */
    @Nullable
    private ChartDataBean getLastRoundData(ConversationSession conversationSession) {
        ChartDataBean chartDataBean = null;
        Optional<BIResult> lastPreviewResult = conversationSession.getLastPreviewResult();
        if (lastPreviewResult.isPresent()) {
            chartDataBean = conversationCalculationService.getChartDataBean(lastPreviewResult.get());
        }
        return chartDataBean;
    }

    /**
     * Previous question context for the model path: the last round's completed query, or null when
     * isolated, when there is no round, or when the round has no completed query.
     */
    @Nullable
    private static QuerySentence getLastRoundQuery(boolean isolatedConversation, ConversationSession conversationSession) {
        Optional<ConversationSession.HistoryRound> lastRoundOptional = conversationSession.getLastRound();
        QuerySentence lastRoundQuery = null;
        if (lastRoundOptional.isPresent()) {
            ConversationSession.HistoryRound historyRound = lastRoundOptional.get();
            Optional<QuerySentence> completedQuery = historyRound.getCompletedQuery();
            if (completedQuery.isPresent() && !isolatedConversation) {
                lastRoundQuery = completedQuery.get();
            }
        }
        return lastRoundQuery;
    }

    /**
     * Re-tokenizes only when some token is still ORIGIN, meaning unrecognized, or when the
     * sentence belongs to a different subject. Otherwise the same sentence object is returned
     * unchanged.
     */
    private QuerySentence cutIfNeeded(QuerySentence originSentenceDTO, String chatSessionId, ConversationSession conversationSession, String focusSubjectId, AIFunction aiFunction) {
        if (originSentenceDTO.getTokens().stream().anyMatch(t -> WordType.ORIGIN == t.getType()) || !StringUtils.equals(focusSubjectId, originSentenceDTO.getSubjectId())) {
            originSentenceDTO = aiConnector.cut(originSentenceDTO, conversationSession.getDisambiguationBeans(), chatSessionId, focusSubjectId, aiFunction);
        }
        return originSentenceDTO;
    }

    /**
     * Updates the focusing subject's word statistics: field-type tokens are counted with their
     * table and field, the rest as plain words. Any failure is logged and swallowed, so statistics
     * never break an answer.
     */
    private void countWordFrequency(QuerySentence sentenceDTO, ConversationSession session) {
        try {
            for (QueryToken token : sentenceDTO.getTokens()) {
                if (isField(token.getType())) {
                    session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).wordFrequencyStatistician()
                            .incrementFieldWordFrequency(token.getTableId(), token.getTableField(), token.getText(), token.getType());
                } else {
                    session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).wordFrequencyStatistician()
                            .incrementBasicWordFrequency(token.getText(), token.getType());
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("count error", e);
        }
    }

    /**
     * The set differs from nonMatchWord's: time units and date ranges count as fields here, while
     * table names and date dimensions do not.
     */
    private static boolean isField(WordType wordType) {
        return wordType.equals(WordType.METRIC) || wordType.equals(WordType.TIMEUNIT)
                || wordType.equals(WordType.DIMENSION) || wordType.equals(WordType.DIMENSION_ENUM) || wordType.equals(WordType.DATE_RANGE);
    }

    /**
     * For data-center subjects, each intention is checked against the user's field permissions.
     * Intentions with rejected fields are rewritten by the connector and replaced in place in the
     * bean's own list, which ListUtils.emptyIfNull returns unchanged when non-null.
     */
    private void filterDCSchemaFields(QuerySentence sentenceDTO, AIIntentionBean statusIntention, UserAuthority userAuthority, String chatSessionId) {
        if (dcManageService != null && ConversationSubjectUtil.isDCSubjectId(sentenceDTO.getSubjectId())) {
            try {
                List<Intention> intents = ListUtils.emptyIfNull(statusIntention.getIntentions());
                for (int i = 0; i < intents.size(); i++) {
                    List<RejectFieldDTO> rejectFieldDTOS = dcManageService.filterRejectField(intents.get(i), statusIntention.getModelId(), userAuthority);
                    if (CollectionUtils.isNotEmpty(rejectFieldDTOS)) {
                        intents.set(i, aiConnector.modifyIntention(intents.get(i), rejectFieldDTOS, chatSessionId));
                    }
                }
            } catch (Exception e) {
                // Any failure is rethrown unchecked, so an answer is never built from unfiltered
                // intentions.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Related-field scope for data-center subjects only. With no previous results it depends on
     * the sentence alone; when the question is a sub-query, the previous round's group-by fields
     * are added as extra field tokens.
     */
    private List<RelatedFieldInfo> determineAnalysisScope(QuerySentence sentenceDTO, List<AIPreResultBean> lastRoundResult, Locale language) {
        if (!ConversationSubjectUtil.isDCSubjectId(sentenceDTO.getSubjectId())) {
            return null;
        }
        if (lastRoundResult == null) {
            return fieldRelationService.determineAnalysisScope(sentenceDTO);
        }
        IntentionStatus intentionStatus = aiConnector.detectIntentStatus(sentenceDTO, AIFunction.CONVERSATION, language);
        if (intentionStatus == IntentionStatus.INTENT_SUB_QUERY) {
            // Only group-by columns are turned into tokens, built from their table id and transfer
            // name.
            List<QueryToken> queryTokens = lastRoundResult.stream().filter(AIPreResultBean::isGroupBy).map(f -> QueryToken.createField(f.getTableId(), f.getTableField(), null, null)).collect(Collectors.toList());
            return fieldRelationService.determineAnalysisScope(sentenceDTO, queryTokens);
        }
        return fieldRelationService.determineAnalysisScope(sentenceDTO);
    }


    /**
     * Breaks a question into analysis steps and follow-up questions with the language model, then
     * answers the first usable question as a chart and offers the rest as recommendations.
     */
    @Trace
    @Override
    public AIChatResultDTO copilotAnalysisBreak(String chatSessionId, QuerySentence question,
                                                UserAuthority userAuthority, String queryId) {
        // Checks the third-party model license, then the breakdown switch, before any model call.
        LicenseCheckHelper.checkThirdPartyLLMFunction();
        if (!CopilotLLMEnableCheckUtil.checkAnalysisBreakEnabled()) {
            throw new RuntimeException("「大模型设置-分析思路」开关未开启");
        }
        long start = System.currentTimeMillis();
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        SubjectSchemaBean schemaBean = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSchemaBean();
        // Wrapped errors from the breakdown surface as RuntimeException; a null bean means the
        // model gave no usable breakdown.
        AnalysisBreakBean analysisBreakBean = analysisBreak(question.getQuery(), question.getSubjectId(), question.getModelId(), schemaBean, userAuthority);
        if (analysisBreakBean == null) {
            throw new AiIntentAbsentException();
        }
        List<String> analysis = analysisBreakBean.getAnalysis();
        String concatAnalysis = concatAnalysis(analysis);
        assert question.getSubjectId() != null;
        // Generated questions are bound to the original question's subject.
        List<QuerySentence> sentenceDTOS = analysisBreakBean.getQuestions().stream().map(s -> QuerySentence.createSimpleSentence(s, question.getSubjectId())).collect(Collectors.toList());
        // Throws when none of the generated questions produces a standard intention.
        AIChatResultDTO resolvedDTO = handleQuestionList(conversationSession, sentenceDTOS, concatAnalysis, queryId, userAuthority, question.getQuery()).orElseThrow(AiIntentAbsentException::new);
        if (CollectionUtils.isNotEmpty(resolvedDTO.getResolvedCharts())) {
            // Only the first chart is marked as a breakdown answer so the client can show the
            // analysis steps with it.
            resolvedDTO.getResolvedCharts().get(0).setStatus(IntentionStatus.INTENT_ANALYSIS_BREAK);
        }
        // Records its own monitor entry under the AnalysisBreak type with the breakdown's start
        // time.
        monitorRecordService.recordMonitorQuery(question, userAuthority, resolvedDTO, ConversationQueryType.AnalysisBreak.name(), conversationSession, start, conversationSession.getTagId().orElse(null));
        return resolvedDTO;
    }

    /**
     * Overload for domain questions, which carry no analysis text.
     */
    private Optional<AIChatResultDTO> handleQuestionList(ConversationSession conversationSession,
                                                         List<QuerySentence> sentenceDTOList
            , String queryId, UserAuthority userAuthority, String query) {
        return handleQuestionList(conversationSession, sentenceDTOList, null, queryId, userAuthority, query);
    }

    /**
     * Switches focus to the first sentence's subject and detects all sentences in one batch. The
     * first standard one becomes the chart and the remaining standard ones become recommendations.
     * For example, with three questions where the second is rejected, the chart comes from the
     * first and the recommendations hold only the third.
     */
    private Optional<AIChatResultDTO> handleQuestionList(ConversationSession conversationSession,
                                                         List<QuerySentence> sentenceDTOList, String concatAnalysis
            , String queryId, UserAuthority userAuthority, String query) {
        assert !sentenceDTOList.isEmpty();
        // 获取主题
        QuerySentence sentence = sentenceDTOList.get(0);
        // A subject id is required on the first sentence because it decides the focus for the
        // whole list.
        if (sentence.getSubjectId() == null) {
            throw new RuntimeException("handleQuestionList subjectId is null");
        }
        String subjectId = sentence.getSubjectId();
        conversationSession.switchFocusingSubject(subjectId);
        IntentionAndRecommendQuestions result = getIntentionAndRecommendQuestions(conversationSession.getChatSessionId(), subjectId, sentenceDTOList, ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority));
        if (!result.standardIntents.isEmpty()) {
            AIIntentionBean aiIntentionBean = result.standardIntents.get(0);
            // remove(0) takes the chart's own question out of the recommendation list, so it is
            // not offered again.
            QuerySentence transferredQuestion = result.recommendQuestions.remove(0);
            return Optional.of(buildSingleChatResultDTO(aiIntentionBean, conversationSession, result.recommendQuestions, transferredQuestion
                    , concatAnalysis, Collections.emptyList(), queryId, null
                    , userAuthority, query, Collections.emptyList()));
        }
        return Optional.empty();
    }

    /**
     * Numbers analysis steps from 1 and joins them with a newline plus space. For example, ["a",
     * "b"] becomes "1. a\n 2. b", and an empty list gives an empty string.
     */
    protected static String concatAnalysis(List<String> analysis) {
        return IntStream.range(0, analysis.size()).mapToObj(i -> (i + 1) + ". " + analysis.get(i)).collect(Collectors.joining("\n "));
    }

    /**
     * Returns parallel lists of accepted intentions and their source sentences, in input order.
     */
    @NotNull
    private IntentionAndRecommendQuestions getIntentionAndRecommendQuestions(String chatSessionId, String subjectId, List<QuerySentence> domainQuerySentenceList, Locale language) {
        List<List<RelatedFieldInfo>> relatedFieldInfosList = null;
        // Only data-center subjects get per-sentence scopes; each sentence is re-cut first so its
        // tokens match the subject.
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
            relatedFieldInfosList = domainQuerySentenceList.stream().map(q -> cutIfNeeded(q, chatSessionId, conversationSession, subjectId, AIFunction.CONVERSATION)).map(q -> determineAnalysisScope(q, null, language)).collect(Collectors.toList());
        }
        List<AIIntentionBean> statusIntentions = aiConnector.detectIntents(domainQuerySentenceList, chatSessionId, subjectId, relatedFieldInfosList, language);
        List<AIIntentionBean> standardIntents = new ArrayList<>();
        List<QuerySentence> recommendQuestions = new ArrayList<>();
        for (int i = 0; i < statusIntentions.size(); i++) {
            AIIntentionBean statusIntention = statusIntentions.get(i);
            // An intention is accepted only if it is not rejected and at least one of its
            // intentions is standard.
            if (!IntentionStatus.INTENT_REJECTION.equals(statusIntention.getStatus()) && ListUtils.emptyIfNull(statusIntention.getIntentions()).stream().anyMatch(IntentionUtils::isStandardIntention)) {
                standardIntents.add(statusIntention);
                recommendQuestions.add(domainQuerySentenceList.get(i));
            }
        }

        return new IntentionAndRecommendQuestions(standardIntents, recommendQuestions);
    }


    /**
     * Holder for two lists kept aligned by index: standardIntents[i] was detected from
     * recommendQuestions[i].
     */
    protected static class IntentionAndRecommendQuestions {
        public final List<AIIntentionBean> standardIntents;
        public final List<QuerySentence> recommendQuestions;

        public IntentionAndRecommendQuestions(List<AIIntentionBean> standardIntents, List<QuerySentence> recommendQuestions) {
            this.standardIntents = standardIntents;
            this.recommendQuestions = recommendQuestions;
        }
    }


    /**
     * Asks the model for an analysis summary, retrying only on invalid-format errors. times counts
     * down from 5 to 0, so there are at most six calls. Any other exception becomes
     * CopilotServerError at once.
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
                // The config is re-read on every attempt.
                CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
                analysisSummaryDTO = copilotConnector.analysisSummary(analysisInfo, userAuthority, copilotLLMConfigBean);
            } catch (AIInvalidFormatError e) {
                FineLoggerFactory.getLogger().error("invalid analysis summary format error", e);
            } catch (Exception e) {
                throw new CopilotServerError("copilot analysis summary error");
            }
            times--;
        }
        // After all attempts fail, an empty summary is returned instead of null.
        if (analysisSummaryDTO == null) {
            return new AnalysisSummaryDTO();
        }
        return analysisSummaryDTO;
    }

    /**
     * Builds a result for a history condition used in prediction. The connector turns the given
     * intent into a query intention on the focusing subject, which is wrapped as a passing
     * intention bean under a fresh query id.
     */
    @Override
    public AIChatResultDTO getHistoryConditionForPrediction(Object intent, String chatSessionId, String modelId, UserAuthority userAuthority) {
        ConversationSession session = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));

        Intention historyQueryIntent = aiConnector.getHistoryQueryIntent(intent, session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId(), modelId);
        String queryId = RandomUtils.getUUID();
        // The new id becomes the session's last query id, although no history round is added here.
        session.setLastQueryId(queryId);
        AIIntentionBean intentionBean = AIIntentionBean.builder()
                .status(IntentionStatus.INTENT_PASS)
                .intentions(Collections.singletonList(historyQueryIntent))
                .modelId(modelId)
                .queryList(Collections.emptyList())
                .build();
        // A fixed marker string stands in as the query text.
        return buildSingleChatResultDTO(intentionBean, session, Collections.emptyList(), null, null, Collections.emptyList(), queryId, null
                , userAuthority, "assistant_widget_for_prediction", Collections.emptyList());
    }

    /**
     * Converts model-detected anomalies into client outlier entries. Point outliers have identical
     * start and end, while intervals carry separate start and end values read from the same data
     * indexes.
     */
    @Override
    public List<AbnormalDataDTO> checkOutliers(List<FieldDataDTO> fieldDataList) {
        // Every field whose type is not "Metric" counts as a dimension. At most one is allowed,
        // and it supplies the x-axis value for each outlier.
        List<FieldDataDTO> dimensionFieldList = fieldDataList.stream().filter(f -> !"Metric".equals(f.getFieldType())).collect(Collectors.toList());
        if (dimensionFieldList.size() > 1) {
            throw new RuntimeException("dimension size > 1");
        }
        FieldDataDTO dimensionField = dimensionFieldList.size() == 1 ? dimensionFieldList.get(0) : null;

        List<AnomalySerialDataBean> anomalyResultBean = copilotConnector.checkOutliers(fieldDataList);
        List<AbnormalDataDTO> abnormalDataDTOS = new ArrayList<>();
        String dimensionName = dimensionField != null ? dimensionField.getFieldName() : null;
        for (AnomalySerialDataBean anomalySerialData : anomalyResultBean) {
            // Each anomaly series must name an input field, otherwise a RuntimeException is
            // thrown.
            FieldDataDTO metricField = fieldDataList.stream().filter(f -> StringUtils.equals(f.getFieldName(), anomalySerialData.getFieldName())).findFirst().orElseThrow(() -> new RuntimeException("field not found"));
            List<Integer> outliers = anomalySerialData.getOutliers();
            for (Integer outlierIndex : outliers) {
                AbnormalDataDTO abnormalDataDTO = new AbnormalDataDTO();
                abnormalDataDTO.setOutlierType(AbnormalDataDTO.OutlierType.POINT);
                Object metricValue = metricField.getData().get(outlierIndex);
                Object dimensionValue = dimensionField != null ? dimensionField.getData().get(outlierIndex) : null;
                // For example, outlier index 3 with dimension "month" yields Outlier(3, metric
                // name, "month", month data[3], metric data[3]).
                AbnormalDataDTO.Outlier outlier = new AbnormalDataDTO.Outlier(outlierIndex, metricField.getFieldName(), dimensionName, dimensionValue, metricValue);
                abnormalDataDTO.setStart(outlier);
                abnormalDataDTO.setEnd(outlier);
                abnormalDataDTOS.add(abnormalDataDTO);
            }
            List<AnomalySerialDataBean.IntervalBean> abnormalIntervals = anomalySerialData.getAbnormalIntervals();
            for (AnomalySerialDataBean.IntervalBean abnormalInterval : abnormalIntervals) {
                AbnormalDataDTO abnormalDataDTO = new AbnormalDataDTO();
                // The rise flag picks between the rising and falling interval types.
                abnormalDataDTO.setOutlierType(abnormalInterval.isRise() ? AbnormalDataDTO.OutlierType.RISING_INTERVAL : AbnormalDataDTO.OutlierType.FAILING_INTERVAL);
                int startOutlierIndex = abnormalInterval.getStartIndex();
                int endOutlierIndex = abnormalInterval.getEndIndex();
                AbnormalDataDTO.Outlier startOutlier = getOutlier(startOutlierIndex, dimensionField, metricField, dimensionName);
                AbnormalDataDTO.Outlier endOutlier = getOutlier(endOutlierIndex, dimensionField, metricField, dimensionName);
                abnormalDataDTO.setStart(startOutlier);
                abnormalDataDTO.setEnd(endOutlier);
                abnormalDataDTOS.add(abnormalDataDTO);
            }
            List<AnomalySerialDataBean.IntervalBean> steeplyChangingIntervals = anomalySerialData.getSteeplyChangingIntervals();
            for (AnomalySerialDataBean.IntervalBean steeplyChangingInterval : steeplyChangingIntervals) {
                AbnormalDataDTO abnormalDataDTO = new AbnormalDataDTO();
                // Steep-change intervals map to their own pair of types, built the same way as
                // ordinary intervals.
                abnormalDataDTO.setOutlierType(steeplyChangingInterval.isRise() ? AbnormalDataDTO.OutlierType.STEEPLY_RISING_INTERVAL : AbnormalDataDTO.OutlierType.STEEPLY_FAILING_INTERVAL);
                int startOutlierIndex = steeplyChangingInterval.getStartIndex();
                int endOutlierIndex = steeplyChangingInterval.getEndIndex();
                AbnormalDataDTO.Outlier startOutlier = getOutlier(startOutlierIndex, dimensionField, metricField, dimensionName);
                AbnormalDataDTO.Outlier endOutlier = getOutlier(endOutlierIndex, dimensionField, metricField, dimensionName);
                abnormalDataDTO.setStart(startOutlier);
                abnormalDataDTO.setEnd(endOutlier);
                abnormalDataDTOS.add(abnormalDataDTO);
            }
        }
        return abnormalDataDTOS;
    }

    /**
     * Stores confirmed disambiguations on the session, stamped with the current user's id, and
     * copies the confirmed fields onto the monitor record of the given query.
     */
    @Override
    public void disambiguate(String queryId, List<DisambiguationBean> disambiguationBeanList, String chatSessionId, UserAuthority userAuthority) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        disambiguationBeanList.forEach(disambiguationBean -> disambiguationBean.setUserId(userAuthority.getUserId()));
        ((FineConversationSession) conversationSession).addDisambiguation(disambiguationBeanList);
        monitorRecordService.updateConfirmFields(queryId, disambiguationBeanList);
    }

    /**
     * Removes the given disambiguations from the session and deletes their confirmation records
     * from the repository.
     */
    @Override
    public void deleteDisambiguation(List<DisambiguationBean> disambiguationBeanList, String chatSessionId) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ((FineConversationSession) conversationSession).cleanDisambiguation(disambiguationBeanList);
        monitorConfirmableWordRepo.deleteConfirmRecords(disambiguationBeanList);
    }

    /**
     * Lists the session's disambiguations with their subject names; the name stays unset when the
     * subject is no longer available.
     */
    @Override
    public List<DisambiguationSubjectBean> getDisambiguation(String chatSessionId) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        List<ConversationSubjectSessionInfo> availableSubjectSessionInfos = conversationSession.getAvailableSubjectSessionInfos();
        return conversationSession.getDisambiguationBeans().stream().map(disambiguationBean -> {
            DisambiguationSubjectBean disambiguationSubjectBean = new DisambiguationSubjectBean();
            disambiguationSubjectBean.setSubjectId(disambiguationBean.getSubjectId());
            availableSubjectSessionInfos.stream().filter(subjectSessionInfo -> StringUtils.equals(subjectSessionInfo.getSubjectId(), disambiguationBean.getSubjectId())).findFirst().ifPresent(subjectSessionInfo -> {
                disambiguationSubjectBean.setSubjectName(subjectSessionInfo.getSchemaBean().getSubjectName());
            });
            disambiguationSubjectBean.setDisambiguationBean(disambiguationBean);
            return disambiguationSubjectBean;
        }).collect(Collectors.toList());
    }

    /**
     * The stored mode is read by resolveQuestion and addHistoryRound, where "smart" enables the
     * model path and completed-query context.
     */
    @Override
    public void setConversationMode(String chatSessionId, String conversationMode) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        conversationSession.setConversationMode(conversationMode);
    }

    /**
     * Streams a model analysis of the last round's data. It does nothing when the session is
     * unknown.
     */
    @Override
    public void getResultAnalysis(String chatSessionId, String queryId, UserAuthority userAuthority, SseEmitter sseEmitter) {
        Optional<ConversationSession> sessionOptional = sessionManager.getSession(chatSessionId);
        sessionOptional.ifPresent(session -> {
            List<ChartDataBean> chartDataBeanList = new ArrayList<>();
            ApiChatResponseDTO apiChatResponseDTO = chartDataService.getMatrixDataFull(chatSessionId, userAuthority, session);
            // Each result becomes one chart data bean, pairing header i with item column i. For
            // example, headers [Region, Sales] pair with items[0] and items[1].
            if (apiChatResponseDTO.getResults() != null && !apiChatResponseDTO.getResults().isEmpty()) {
                for (ChatResultData chatResultData : apiChatResponseDTO.getResults()) {
                    List<String> fieldNames = new ArrayList<>();
                    List<List<Object>> fieldData = new ArrayList<>();
                    for (int i = 0; i < chatResultData.getHeaders().size(); i++) {
                        fieldNames.add(chatResultData.getHeaders().get(i).getText());
                        fieldData.add(chatResultData.getItems().get(i));
                    }
                    ChartDataBean chartDataBean = new ChartDataBean();
                    chartDataBean.setFieldNames(fieldNames);
                    chartDataBean.setFieldData(fieldData);
                    chartDataBeanList.add(chartDataBean);
                }
            }
            ConversationSession.HistoryRound historyRound = session.getLastRound().orElseThrow(() -> new AIHistoryRoundNotFoundException(chatSessionId));
            // The alternative model config is preferred; when its params are empty the main model
            // config is used.
            CopilotLLMConfigBean copilotLLMConfigBean = configService.getAlternativeCopilotLLMConfigBean();
            FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean loaded");
            if (copilotLLMConfigBean.getParams().isEmpty()) {
                FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean is empty");
                copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            }
            ConversationSubjectSessionInfo subjectSessionInfo = session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
            // Uses the focusing subject's schema with the last round's query and model id as the
            // analysis context.
            copilotStreamConnector.getResultAnalysis(copilotLLMConfigBean, subjectSessionInfo.getSchemaBean(), historyRound.getQuery(), subjectSessionInfo.getSubjectId(),
                    historyRound.getModelId(), chartDataBeanList, sseEmitter, ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority));
        });
    }

    /**
     * Streams a model explanation of attribution results. It uses the same config fallback as
     * getResultAnalysis and does nothing for an unknown session.
     */
    @Override
    public void getAttributionResultAnalysis(String chatSessionId, AttributionSortedTablesDTO dimensionAnalyseData, AttributionDecompositionNodeDTO metricAnalyseData, AttributionSortedTablesDTO crossDimensionTables, UserAuthority userAuthority, SseEmitter sseEmitter) {
        Optional<ConversationSession> sessionOptional = sessionManager.getSession(chatSessionId);
        sessionOptional.ifPresent(session -> {
            CopilotLLMConfigBean copilotLLMConfigBean = configService.getAlternativeCopilotLLMConfigBean();
            FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean loaded");
            if (copilotLLMConfigBean.getParams().isEmpty()) {
                FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean is empty");
                copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            }
            ConversationSubjectSessionInfo conversationSubjectSessionInfo = session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
            ConversationSession.HistoryRound historyRound = session.getLastRound().orElseThrow(() -> new AIHistoryRoundNotFoundException(chatSessionId));
            copilotStreamConnector.getAttributionResultAnalysis(copilotLLMConfigBean, metricAnalyseData, dimensionAnalyseData, crossDimensionTables, sseEmitter, conversationSubjectSessionInfo.getSchemaBean(), historyRound.getQuery().getQuery(), historyRound.getModelId(), ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority));
        });
    }

    /**
     * Re-answers the last round on another ranked subject chosen by the user. It takes that
     * subject's ranked sentence and overwrites the last round instead of adding a new one.
     */
    @Override
    public AIChatResultDTO previewLastQueryWithSubjectId(String subjectId, String queryId, UserAuthority userAuthority, String chatSessionId, boolean isolatedConversation) {
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        isolatedConversation = !conversationSession.hasFunctionPoint(VT4QA.QA_MULTI_ROUND_QUERY) || isolatedConversation;
        ConversationSession.HistoryRound historyRound = conversationSession.getLastRound().orElseThrow(() -> new AIHistoryRoundNotFoundException(chatSessionId));
        Optional<AIRankSubjectResult> optionalAIRankSubjectResult = historyRound.getAiRankSubjectResult();
        // Only rounds that went through subject ranking can be switched.
        if (!optionalAIRankSubjectResult.isPresent()) {
            throw new RuntimeException("aiRankSubjectResult is null");
        }
        AIRankSubjectResult aiRankSubjectResult = optionalAIRankSubjectResult.get();
        // The chosen subject must be among the ranked candidates; otherwise the rank result is
        // logged and a RuntimeException is thrown.
        Optional<QuerySentence> switchSentence = aiRankSubjectResult.getRankedSentences().stream().filter(rankedSentence -> StringUtils.equals(rankedSentence.getSubjectId(), subjectId)).findFirst();
        if (!switchSentence.isPresent()) {
            FineLoggerFactory.getLogger().error("switch sentence error, subjectId:{}, aiRankSubjectResult:{}", subjectId, ConversationMapper.write(aiRankSubjectResult));
            throw new RuntimeException("switchSentence is null");
        }
        QuerySentence querySentence = switchSentence.get();
        String conversationMode = conversationSession.getConversationMode();
        conversationSession.switchFocusingSubject(subjectId);
        // Always uses the DEFAULT strategy and keeps the round's existing subject options.
        AIChatResultDTO aiChatResultDTO = resolveQuestion(querySentence, chatSessionId, userAuthority, isolatedConversation, queryId, conversationMode, ResponseStrategy.DEFAULT, subjectId, historyRound.getSubjectOptionDTOList());
        processSubQuery(aiChatResultDTO, chatSessionId, userAuthority, subjectId, conversationSession, null, null);
        // reset by preview result
        resetBySwitchQuerySentence(subjectId, (FineConversationSessionHistoryRound) historyRound, querySentence, aiChatResultDTO);
        return aiChatResultDTO;
    }

    /**
     * Answers the follow-up part of a two-part question. queryList[0] is the main query and
     * queryList[1] the sub-query, so the list must hold at least two entries. The first chart's
     * data becomes the previous-result context.
     */
    @Override
    public AIResolvedChartDTO getSubQueryResult(AIChatResultDTO aiResolvedDTO, String chatSessionId, UserAuthority userAuthority, String subjectId, @Nullable ChartType chartType,
                                                @Nullable List<DisambiguationBean> disambiguationBeanList) {
        List<AIResolvedChartDTO> resolvedCharts = aiResolvedDTO.getResolvedCharts();
        ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        // An explicit disambiguation list replaces the session's list rather than adding to it.
        List<DisambiguationBean> disambiguationBeans = disambiguationBeanList == null ? conversationSession.getDisambiguationBeans() : disambiguationBeanList;
        List<QuerySentence> queryList = aiResolvedDTO.getQueryList();
        AIResolvedChartDTO aiResolvedChartDTO = resolvedCharts.get(0);
        QuerySentence subQuery = queryList.get(1);
        List<AIPreResultBean> aiPreResultBeans = getLastRoundResult(aiResolvedChartDTO.getData(), aiResolvedChartDTO.getWidgetBean(), aiResolvedChartDTO.getOriginIntention(), queryList.get(0), chatSessionId, userAuthority);
        // 意图识别
        AIIntentionBean intentionBean = aiConnector.detectIntent(subQuery, chatSessionId, false, disambiguationBeans, subjectId, null, aiPreResultBeans, true, ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority));
        Intention intention = CollectionUtils.isEmpty(intentionBean.getIntentions()) ? null : intentionBean.getIntentions().get(0);
        // A caller's chart type wins; otherwise it is chosen from the status and intention.
        chartType = chartType == null ? ChartTypeUtil.getChartType(intentionBean.getStatus(), intention) : chartType;
        return conversationCalculationService.getAiResolvedChartDTO(intentionBean.getStatus(), intention, conversationSession, intentionBean.getModelId(), null, null, null, null, chartType, userAuthority, subQuery.getQuery(), true);
    }

    /**
     * Overwrites a history round after a subject switch: intentions and widgets from the new
     * charts, the new subject, and the first chart's transferred question, or the switched
     * sentence when it has none, together with that sentence's model id.
     */
    private static void resetBySwitchQuerySentence(String subjectId, FineConversationSessionHistoryRound historyRound, QuerySentence querySentence, AIChatResultDTO aiChatResultDTO) {
        historyRound.resetIntentionAndWidgetBeanList(aiChatResultDTO.getResolvedCharts().stream().map(AIResolvedChartDTO::getOriginIntention).collect(Collectors.toList()),
                aiChatResultDTO.getResolvedCharts().stream().map(AIResolvedChartDTO::getWidgetBean).collect(Collectors.toList()));
        historyRound.setSubjectId(subjectId);
        AIResolvedChartDTO aiResolvedChartDTO = aiChatResultDTO.getResolvedCharts().get(0);
        querySentence = aiResolvedChartDTO.getTransferredQuestion() == null ? querySentence : aiResolvedChartDTO.getTransferredQuestion();
        historyRound.setQuery(querySentence);
        historyRound.setModelId(querySentence.getModelId());
    }

    /**
     * Post-processes a result whose question has a sub-query part. Depending on the sub-query type
     * it appends a chart from the rewrite path, a placeholder with INTENT_UN_SUPPORTED_SUB_QUERY,
     * or a directly resolved chart.
     */
    private void processSubQuery(AIChatResultDTO aiResolvedDTO, String chatSessionId, UserAuthority userAuthority, String subjectId, ConversationSession conversationSession, @Nullable ChartType chartType, @Nullable List<DisambiguationBean> disambiguationBeanList) {
        SubQueryType subQueryType = SubQueryUtil.getSubQueryType(aiResolvedDTO);
        if (subQueryType == SubQueryType.NOT_SUB_QUERY) {
            if (CollectionUtils.isNotEmpty(aiResolvedDTO.getResolvedCharts())) {
                AIResolvedChartDTO aiResolvedChartDTO = aiResolvedDTO.getResolvedCharts().get(0);
                // A first chart marked as a sub-query but flagged multi-turn is shown as a normal
                // passing answer, since no extra chart will follow.
                if (aiResolvedChartDTO.getStatus() == IntentionStatus.INTENT_SUB_QUERY && aiResolvedChartDTO.getOriginIntention().getMultiple_turn()) {
                    aiResolvedChartDTO.setStatus(IntentionStatus.INTENT_PASS);
                }
            }
            return;
        }
        AIResolvedChartDTO subQueryResult;
        if (subQueryType == SubQueryType.UN_SUPPORTED_SUB_QUERY) {
            subQueryResult = getSubQueryRewriteResult(aiResolvedDTO, chatSessionId, userAuthority, subjectId, conversationSession, disambiguationBeanList);
        } else if (subQueryType == SubQueryType.UN_SUPPORTED_DATE_SUB_QUERY) {
            subQueryResult = new AIResolvedChartDTO();
            subQueryResult.setStatus(IntentionStatus.INTENT_UN_SUPPORTED_SUB_QUERY);
        } else {
            subQueryResult = getSubQueryResult(aiResolvedDTO, chatSessionId, userAuthority, subjectId, chartType, disambiguationBeanList);
        }
        // The list is copied before appending, and the sub-query chart always becomes the last
        // chart.
        List<AIResolvedChartDTO> resolvedCharts = new ArrayList<>(aiResolvedDTO.getResolvedCharts());
        resolvedCharts.add(subQueryResult);
        aiResolvedDTO.setResolvedCharts(resolvedCharts);
    }

    /**
     * Assigns stored chart ids by position; the result must have at least as many charts as there
     * are ids.
     */
    private void reuseChartIds(AIChatResultDTO aiResolvedDTO, List<String> chartIds) {
        for (int i = 0; i < chartIds.size(); i++) {
            String chartId = chartIds.get(i);
            aiResolvedDTO.getResolvedCharts().get(i).setChartId(chartId);
        }
    }

    /**
     * Rewrites an unsupported sub-query into a standalone question and resolves it. With rewrite
     * turned off, it returns a placeholder chart with INTENT_UN_SUPPORTED_SUB_QUERY instead.
     */
    private AIResolvedChartDTO getSubQueryRewriteResult(AIChatResultDTO aiResolvedDTO, String chatSessionId, UserAuthority userAuthority, String subjectId, ConversationSession conversationSession, @Nullable List<DisambiguationBean> disambiguationBeanList) {
        if (!CopilotLLMEnableCheckUtil.checkRewriteEnabled()) {
            AIResolvedChartDTO emptyChartDTO = new AIResolvedChartDTO();
            emptyChartDTO.setChartId(null);
            emptyChartDTO.setStatus(IntentionStatus.INTENT_UN_SUPPORTED_SUB_QUERY);
            return emptyChartDTO;
        }
        List<DisambiguationBean> disambiguationBeans = disambiguationBeanList == null ? conversationSession.getDisambiguationBeans() : disambiguationBeanList;
        AIResolvedChartDTO mainChartDTO = aiResolvedDTO.getResolvedCharts().get(0);
        List<DateRange> dateRangeList = mainChartDTO.getOriginIntention().getDate_range_list();
        ChartDataBean chartDataBean = conversationCalculationService.getChartDataBean(mainChartDTO.getData());
        // The sub-query sentence in the result's query list is changed in place, first to the
        // data-filled text and later to the model's rewrite, so the stored query list shows the
        // rewritten question.
        QuerySentence subQuery = aiResolvedDTO.getQueryList().get(1);
        // The main chart's data and date ranges are folded into the sub-query text before the
        // model sees it.
        subQuery.setQuery(SubQueryUtil.getSubQueryRewrite(chartDataBean, dateRangeList, subQuery.getQuery()));
        QuerySentence toRewriteQuery = aiConnector.cut(subQuery, disambiguationBeans, chatSessionId, subjectId, AIFunction.CONVERSATION);
        SubjectSchemaBean subjectSchemaBean = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSchemaBean();
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        List<CustomWordsAliasesDTO> customerWordsAliases = configService.getCustomerWordsAliases(subjectSchemaBean.getSubjectId());
        String rewriteQuery = copilotConnector.queryRewrite(subjectSchemaBean, toRewriteQuery, subjectId, subQuery.getModelId(), userAuthority, copilotLLMConfigBean, null, customerWordsAliases);
        subQuery.setQuery(rewriteQuery);
        QuerySentence sentence = QuerySentence.createSimpleSentence(rewriteQuery, subjectId);
        // Scope is computed on the cut, pre-rewrite sentence, since the rewritten sentence has not
        // been tokenized.
        List<RelatedFieldInfo> relatedFieldInfos = determineAnalysisScope(toRewriteQuery, null, ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority));
        // 意图识别
        AIIntentionBean intentionBean = aiConnector.detectIntent(sentence, chatSessionId, false, disambiguationBeans, subjectId, relatedFieldInfos, ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority));
        // Proceeds only when an intention bean exists and holds at least one standard intention;
        // otherwise AiIntentAbsentException is thrown below.
        if (!(intentionBean == null || ListUtils.emptyIfNull(intentionBean.getIntentions()).stream().noneMatch(IntentionUtils::isStandardIntention))) {
            Intention intention = CollectionUtils.isEmpty(intentionBean.getIntentions()) ? null : intentionBean.getIntentions().get(0);
            ChartType chartType = ChartTypeUtil.getChartType(intentionBean.getStatus(), intention);
            return conversationCalculationService.getAiResolvedChartDTO(intentionBean.getStatus(), intention, conversationSession, intentionBean.getModelId(), sentence, null, null, null, chartType, userAuthority, rewriteQuery, true);
        }
        throw new AiIntentAbsentException();
    }

    /**
     * Reads the metric value, and the dimension value when there is a dimension, at one data
     * index.
     */
    private static AbnormalDataDTO.Outlier getOutlier(int startOutlierIndex, FieldDataDTO dimensionField, FieldDataDTO metricField, String dimensionName) {
        Object startDimensionValue = dimensionField != null ? dimensionField.getData().get(startOutlierIndex) : null;
        Object startMetricValue = metricField.getData().get(startOutlierIndex);
        return new AbnormalDataDTO.Outlier(startOutlierIndex, metricField.getFieldName(), dimensionName, startDimensionValue, startMetricValue);
    }

    /**
     * 统一的单图意图响应构建逻辑
     *
     * @param intentionBean              意图结果
     * @param conversationSession        会话
     * @param recommendQuestions         推荐问题
     * @param analysisBreak              分析思路
     * @param transferredQuestion        转写后的问题
     */
    protected AIChatResultDTO buildSingleChatResultDTO(AIIntentionBean intentionBean, ConversationSession conversationSession,
                                                       List<QuerySentence> recommendQuestions,
                                                       @Nullable QuerySentence transferredQuestion,
                                                       @Nullable String analysisBreak,
                                                       @Nullable List<RecommendCardDTO> recommendCardQuestions,
                                                       String queryId,
                                                       @Nullable String chartType,
                                                       UserAuthority userAuthority,
                                                       String query,
                                                       List<SubjectOptionDTO> subjectOptionDTOList) {
        // Uses the CONVERSATION function.
        return buildSingleChatResultDTO(intentionBean, conversationSession, recommendQuestions, transferredQuestion, analysisBreak, recommendCardQuestions, queryId, chartType
                , userAuthority, query, subjectOptionDTOList, AIFunction.CONVERSATION);
    }

    /**
     * Wraps already built charts with their sub-questions; all other result fields are left empty.
     */
    protected AIChatResultDTO buildMultiChartsChatResultDTO(List<AIResolvedChartDTO> aiResolvedChartDTOList, String queryId, List<QuerySentence> queryList) {
        return new AIChatResultDTO(queryId, null, aiResolvedChartDTOList, null, null, null, null, null, false, queryList);
    }

    /**
     * Builds one chart per intention, sharing the bean's status and model id, and applies the
     * requested chart type to each. Attribution is computed only when there is exactly one
     * intention, using the first chart.
     */
    protected AIChatResultDTO buildSingleChatResultDTO(AIIntentionBean intentionBean, ConversationSession conversationSession,
                                                       List<QuerySentence> recommendQuestions,
                                                       @Nullable QuerySentence transferredQuestion,
                                                       @Nullable String analysisBreak,
                                                       @Nullable List<RecommendCardDTO> recommendCardQuestions,
                                                       String queryId,
                                                       @Nullable String chartTypeStr, UserAuthority userAuthority,
                                                       String query,
                                                       List<SubjectOptionDTO> subjectOptionDTOList, AIFunction aiFunction) {
        IntentionStatus status = intentionBean.getStatus();
        String modelId = intentionBean.getModelId();
        List<AIResolvedChartDTO> resolvedCharts = new ArrayList<>();
        for (Intention intent : ListUtils.emptyIfNull(intentionBean.getIntentions())) {
            ChartType chartType = ChartTypeUtil.getChartType(chartTypeStr, status, intent);
            AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(status, intent, conversationSession, modelId, transferredQuestion, null, null, null, chartType,
                    userAuthority, query, true, aiFunction);
            resolvedCharts.add(aiResolvedChartDTO);
        }
        AttributionResult attributionResult = null;
        if (intentionBean.getIntentions() != null && intentionBean.getIntentions().size() == 1) {
            attributionResult = AttributionResultHelper.buildAttributionResult(conversationSession, userAuthority, intentionBean.getIntentions().get(0), status, resolvedCharts.get(0), modelId);
        }
        return new AIChatResultDTO(queryId, analysisBreak, resolvedCharts,
                null, recommendQuestions, recommendCardQuestions, subjectOptionDTOList, attributionResult, false, intentionBean.getQueryList());
    }

    /**
     * Collects domain questions across available subjects in session order. As soon as one subject
     * has a domain question with a child query exactly equal to the input, that subject's domain
     * questions are returned alone; otherwise each subject with domain questions is searched
     * through the connector and the results are combined.
     */
    private List<QuerySentence> retrieveQuestions(ConversationSession conversationSession, QuerySentence query) {
        List<ConversationSubjectSessionInfo> availableSubjectSessionInfos = conversationSession.getAvailableSubjectSessionInfos();
        List<DomainQuestionBean> retrieveQuestions = new ArrayList<>();
        for (ConversationSubjectSessionInfo subjectSessionInfo : availableSubjectSessionInfos) {
            List<DomainQuestionBean> domainQuestionBeanList = subjectSessionInfo.getDomainQuestionBeanList();
            // 检查是否有完全匹配的问题
            List<DomainQuestionBean> domainQuestionBeans = domainQuestionBeanList.stream().filter(domainQuestionBean -> domainQuestionBean.getChildrenQuestion().stream().anyMatch(child -> StringUtils.equals(child.getQuery(), query.getQuery()))).collect(Collectors.toList());
            if (!domainQuestionBeans.isEmpty()) {
                return domainQuestionBeans.stream().map(DomainQuestionBean::getDomainQuestion).collect(Collectors.toList());
            }
            List<QuerySentence> domainQuestions = domainQuestionBeanList.stream().map(DomainQuestionBean::getDomainQuestion).collect(Collectors.toList());
            // Subjects without domain questions are skipped, so no retrieval call is made for
            // them.
            if (domainQuestions.isEmpty()) {
                continue;
            }
            retrieveQuestions.addAll(copilotConnector.retrieveQuestions(query, domainQuestionBeanList, conversationSession.getChatSessionId(), subjectSessionInfo.getSubjectId()));
        }
        return retrieveQuestions.stream().map(DomainQuestionBean::getDomainQuestion).collect(Collectors.toList());
    }

    /**
     * Requests the breakdown and commits a metric labeled with the subject name, or a fixed
     * data-center label for data-center subjects. Any failure is logged and rethrown unchecked.
     */
    protected AnalysisBreakBean analysisBreak(String query, String subjectId, @Nullable String modelId, SubjectSchemaBean subjectSchemaBean, UserAuthority userAuthority) {
        try {
            CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            AnalysisBreakBean analysisBreakBean = copilotConnector.analysisBreakDown(subjectSchemaBean, query, subjectId, modelId, userAuthority, copilotLLMConfigBean);
            metricService.commitAnalysisBreakMetric(query, subjectId, userAuthority.getUserName(), ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId()) ? "QA_DATA_CENTER_SUBJECT" : subjectSchemaBean.getSubjectName());
            return analysisBreakBean;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("ai analysis break error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Previous-result context from the session's last round. It uses the round's last intention
     * and last widget (the sub-query chart when one was appended) together with the session's last
     * preview result, and returns null when the round or either list is missing.
     */
    protected List<AIPreResultBean> getLastRoundResult(ConversationSession conversationSession, UserAuthority userAuthority) {
        ConversationSession.HistoryRound historyRound = conversationSession.getLastRound().orElse(null);
        if (historyRound == null || CollectionUtils.isEmpty(historyRound.getWidgetBeanList()) || CollectionUtils.isEmpty(historyRound.getIntentionList())) {
            return null;
        }
        Intention intention = historyRound.getIntentionList().get(historyRound.getIntentionList().size() - 1);
        QuerySentence query = historyRound.getQuery();
        BIResult biResult = conversationSession.getLastPreviewResult().orElse(null);
        WidgetBean widgetBean = historyRound.getWidgetBeanList().get(historyRound.getWidgetBeanList().size() - 1);
        return getLastRoundResult(biResult, widgetBean, intention, query, conversationSession.getChatSessionId(), userAuthority);
    }

    /**
     * Builds one bean per result column with its values, transfer name and a group-by flag. Only
     * group-by columns get a table id; the others get an empty string. Any failure returns null,
     * which callers treat as no context.
     */
    protected List<AIPreResultBean> getLastRoundResult(BIResult data, WidgetBean widgetBean, Intention intention, QuerySentence querySentence, String chatSessionId, UserAuthority userAuthority) {
        try {
            if (data == null) {
                return null;
            }
            List<DimensionModel> groupByDimension = IntentionUtils.getSubQueryGroupByDimension(intention);
            ConversationSession conversationSession = sessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
            // 数据中心主题下，分组字段统一使用意图中首个表对应的 tableId
            String tableId = null;
            // For data-center subjects, the model whose name equals the intention's first table
            // name supplies one table id for all group-by columns.
            if (ConversationSubjectUtil.isDCSubjectId(subjectSessionInfo.getSubjectId())) {
                List<String> tableNames = IntentionUtils.getTableNames(intention);
                if (CollectionUtils.isNotEmpty(tableNames)) {
                    tableId = subjectSessionInfo.getSchemaBean().getModels().stream().filter(m -> StringUtils.equals(m.getModelName(), tableNames.get(0))).findFirst().map(SubjectModelSchemaBean::getModelId).orElse(null);
                }
            }
            List<AIPreResultBean> aiPreResultBeans = new ArrayList<>();
            // Grouped results are recomputed from the intention; other result types are converted
            // directly.
            ChartDataBean chartDataBean = data.getResultType() == BIResult.ResultType.BIGROUP ?
                    conversationCalculationService.getChartDataBean(intention, querySentence, userAuthority, conversationSession) : conversationCalculationService.getChartDataBean(data);
            if (chartDataBean == null) {
                return null;
            }
            for (int i = 0; i < chartDataBean.getFieldNames().size(); i++) {
                AIPreResultBean resultBean = new AIPreResultBean();
                String fieldId = chartDataBean.getFieldIds().get(i);
                // Throws IllegalArgumentException for non-table widgets, which the outer catch
                // turns into a null result.
                String fieldIdByDid = getFieldIdByDId(widgetBean, chartDataBean.getDIds().get(i));
                String transferName = chartDataBean.getFieldNames().get(i);
                // Uses the schema's field name when the field id is known, otherwise the column
                // name, so it can be compared with group-by dimension names.
                String fieldName = subjectSessionInfo.getSchemaBean().findFieldDataBeanByFieldId(fieldId).map(f -> f.getFieldData().getField().getName()).orElse(chartDataBean.getFieldNames().get(i));
                resultBean.setGroupBy(groupByDimension.stream().anyMatch(d -> StringUtils.equals(fieldName, d.getTable_field())));
                if (resultBean.isGroupBy()) {
                    resultBean.setTableId(tableId != null ? tableId : getTableIdByFieldId(subjectSessionInfo, fieldId, fieldIdByDid));
                } else {
                    resultBean.setTableId("");
                }
                resultBean.setTableField(transferName);
                resultBean.setValues(chartDataBean.getFieldData().get(i));
                aiPreResultBeans.add(resultBean);
            }
            return aiPreResultBeans;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get last round result error,", e);
            return null;
        }
    }

    /**
     * Resolves a table id in a fixed order: a new count field id yields its table directly; then
     * the parsed field id is looked up in the subject schema; then the dimension-derived id is
     * tried the same two ways. If all fail, a RuntimeException names both ids.
     */
    private String getTableIdByFieldId(ConversationSubjectSessionInfo subjectSessionInfo, String fieldId, String fieldIdByDid) {
        if (MeasureUtils.isNewCountField(fieldId)) {
            return ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldId);
        }
        // Every field id in the subject lets the parser map a grouped or derived id back to a
        // schema field id.
        Set<String> subjectFields = subjectSessionInfo.getSchemaBean().getModels().stream().flatMap(m -> m.getTables().stream()).flatMap(t -> t.getFields().stream()).map(f -> f.getFieldData().getField().getId()).collect(Collectors.toSet());
        GroupIdParseHelper parseHelper = new GroupIdParseHelper(subjectFields);
        String finalFieldId = parseHelper.getFieldId(fieldId);
        Optional<TableSchemaBean> tableByFieldId = subjectSessionInfo.getSchemaBean().findTableByFieldId(finalFieldId);
        if (tableByFieldId.isPresent()) {
            return tableByFieldId.get().getTableId();
        }
        if (MeasureUtils.isNewTargetName(fieldIdByDid)) {
            return ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldIdByDid);
        }
        String finalFieldIdByDid = parseHelper.getFieldId(fieldIdByDid);
        return subjectSessionInfo.getSchemaBean().findTableByFieldId(finalFieldIdByDid)
                .map(TableSchemaBean::getTableId).orElseThrow(() -> new RuntimeException("table not found for fieldId:" + finalFieldId + " or " + finalFieldIdByDid));
    }

    /**
     * Finds the widget dimension for the column's dimension id and the new field behind it. It
     * returns that field's first target id, or the field's own id when it has no targets, and logs
     * and returns null when nothing matches.
     */
    private String getFieldIdByDId(WidgetBean widgetBean, String dId) {
        if (!(widgetBean instanceof TableWidgetBean)) {
            throw new IllegalArgumentException("The widget type is not supported");
        }
        TableWidgetBean tableWidgetBean = (TableWidgetBean) widgetBean;
        WidgetDimensionBean widgetDimensionBean = tableWidgetBean.getDimensions().get(dId);
        if (widgetDimensionBean != null) {
            String fieldId = widgetDimensionBean.getFieldId();
            for (WidgetBeanField newField : tableWidgetBean.getNewFields()) {
                if (StringUtils.equals(newField.getId(), fieldId)) {
                    return CollectionUtils.isNotEmpty(newField.getTargetIds()) ? newField.getTargetIds().get(0) : newField.getId();
                }
            }
        }
        FineLoggerFactory.getLogger().error("get fieldId by dId error,dId:" + dId);
        return null;
    }
}
