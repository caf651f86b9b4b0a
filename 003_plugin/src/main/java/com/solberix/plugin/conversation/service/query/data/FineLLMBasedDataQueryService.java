/*
 * Answers a user's data question with a language model. The model classifies the intent, each
 * resolved question is translated into a DSL, the DSL is turned into intentions, and one chart is
 * computed per intention; a code agent may then be asked for a written conclusion. query loads the
 * session, subject schema, business rules and LLM config once, then routes by intent type: normal
 * and key-driver questions go to handleNormalQuery, multi questions fan out in parallel through
 * handleMultiQuery, and rejections return a refusal. Both handlers call processSingleQuery for
 * each question and finish with setConclusion, which reuses getChartDataBeans to rebuild chart
 * data. The intent classification cached in the session context is shared state that query reads
 * and writes across rounds.
 */
package com.solberix.plugin.conversation.service.query.data;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.bean.chat.AIDSLResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.exception.AiIntentAbsentException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.service.helper.ChartDataFormatHelper;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.service.query.params.DataQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Every field is final and set once at construction; per-request data travels through method
 * parameters and the session objects passed into them.
 */
@AutoBind
public class FineLLMBasedDataQueryService implements LLMBasedDataQueryService {
    /**
     * Fixed heading given to every conclusion built in setConclusion.
     */
    private static final String CONCLUSION_TITLE = "分析结论";
    private final AIConnector aiConnector;
    private final CopilotConnector copilotConnector;
    private final ConversationConfigService configService;
    private final ConversationCalculationService conversationCalculationService;
    private final QueryAssistant queryAssistant;
    private final MetricService metricService;
    private final ConversationSessionService sessionService;
    private final DCFieldRelationService fieldRelationService;
    private final ChartTypeService chartTypeService;

    /**
     * Separate pool for code-agent conclusion calls, so setConclusion waits on a Future with a
     * timeout instead of calling the agent on the request thread.
     */
    private final ConversationThreadPool CONCLUSION_THREAD_POOL = ConversationThreadPoolManager.COPILOT_CONCLUSION.getConversationTreadPool();

    /**
     * Resolves every collaborator from ConversationContext at construction time, so the context
     * must already hold these beans when this service is instantiated.
     */
    public FineLLMBasedDataQueryService() {
        this.aiConnector = ConversationContext.getBean(AIConnector.class);
        this.copilotConnector = ConversationContext.getBean(CopilotConnector.class);
        this.configService = ConversationContext.getBean(ConversationConfigService.class);
        this.conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
        this.queryAssistant = ConversationContext.getBean(QueryAssistant.class);
        this.metricService = ConversationContext.getBean(MetricService.class);
        this.sessionService = ConversationContext.getBean(ConversationSessionService.class);
        this.fieldRelationService = ConversationContext.getBean(DCFieldRelationService.class);
        this.chartTypeService = ConversationContext.getBean(ChartTypeService.class);
    }

    @Override
    public AIChatResultDTO query(DataQueryParams params) {
        // Fails fast, before any session or model work, when the rewrite switch is off; the
        // message names the setting the user has to enable.
        if (!CopilotLLMEnableCheckUtil.checkRewriteEnabled()) {
            throw new RuntimeException("「智能问答配置 - 其他配置 - 大模型设置 - 智能改写」开关未开启");
        }

        QuerySentence question = params.getQuestion();
        FineLoggerFactory.getLogger().info("LLM-based query resolving question: " + question.getQuery());
        UserAuthority userAuthority = params.getUserAuthority();
        Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
        AIIntentionBean aiIntentionBean = null;
        // Start time for the cost metric committed in the finally block, which runs on normal
        // returns, refusals and thrown exceptions alike.
        long start = System.currentTimeMillis();
        try {
            // The focus subject comes from params, and its schema supplies the models searched
            // below.
            ConversationChatSession conversationSession = sessionService.getConversationChatSession(params.getSessionId());
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(params.getFocusSubjectId());
            SubjectSchemaBean schemaBean = subjectSessionInfo.getSchemaBean();
            String focusSubjectId = ConversationSubjectUtil.getStandardSubjectId(subjectSessionInfo.getSubjectId());
            // May shorten the question before it reaches any model; processSingleQuery applies the
            // same cut again.
            QuerySentence currentSentence = queryAssistant.cutIfNeeded(question, conversationSession, focusSubjectId, params.getAiFunction());

            // Picks the model the possibly cut sentence points at; a model id that matches none of
            // the subject's models aborts the whole query with a RuntimeException.
            SubjectModelSchemaBean subjectModelSchemaBean =
                    schemaBean.getModels().stream()
                            .filter(model -> StringUtils.equals(model.getModelId(), currentSentence.getModelId()))
                            .findFirst().orElseThrow(() -> new RuntimeException("Model not found: " + currentSentence.getModelId()));
            // Per-subject fuzzy-match flags, passed unchanged to both the classifier and the DSL
            // generation.
            Map<String, Boolean> fuzzMatchMap = queryAssistant.getFuzzMatchMap(schemaBean.getSubjectId());
            AIQuotedContentBean aiQuotedContentBean = queryAssistant.buildAIQuotedContentBean(conversationSession, params.getQuotedContent());
            // Only these three rule kinds go to the model, both for the current subject (limited
            // to rules effective for this user) and for the global alias subject.
            List<BusinessType> businessTypeList = Arrays.asList(
                    BusinessType.BUSINESS,
                    BusinessType.FIELD,
                    BusinessType.FILTER);
            List<BusinessRuleBean> currentSubjectBusinessRuleBeanList = configService.getEffectiveBusinessForUser(ConversationSubjectUtil.getStandardSubjectId(schemaBean.getSubjectId()), businessTypeList, conversationSession.getUserId());
            List<BusinessRuleBean> globalBusinessRuleBeanList = configService.getBusinessRulesBySubjectIdAndBusinessTypes("GLOBAL_ALIASE_SUBJECT_ID", businessTypeList);
            CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            // 意图分类
            AIIntentClassifyResponseBean intentionClassify = conversationSession.getSessionContext().getIntentClassifyInfo();
            // A cached classification from an earlier round is reused, except when none exists yet
            // or the call comes from the AI assistant, which always reclassifies and overwrites
            // the cached value. Example: a follow-up question in a non-assistant flow keeps the
            // first round's intent type and task list.
            if (intentionClassify == null || params.getAiFunction() == AIFunction.AI_ASSISTANT) {
                intentionClassify = copilotConnector.intentionClassify(currentSentence, aiQuotedContentBean.getQuotedSentence(),
                        subjectModelSchemaBean, copilotLLMConfigBean, currentSubjectBusinessRuleBeanList, globalBusinessRuleBeanList, language, fuzzMatchMap);
                conversationSession.getSessionContext().setIntentClassifyInfo(intentionClassify);
            }
            IntentionType intentionType = intentionClassify.getIntentType();
            List<String> tasks = intentionClassify.getTasks();

            // Key-driver analysis shares the single-question path; the intent type is passed along
            // so the DSL and chart steps receive it. Any intent type other than the four handled
            // here raises AiIntentAbsentException.
            if (intentionType == IntentionType.NORMAL_QUERY || intentionType == IntentionType.KEY_DRIVER_ANALYSIS) {
                return handleNormalQuery(aiQuotedContentBean, currentSentence, tasks, subjectModelSchemaBean,
                        copilotLLMConfigBean, currentSubjectBusinessRuleBeanList, globalBusinessRuleBeanList, language,
                        fuzzMatchMap, conversationSession, focusSubjectId, subjectSessionInfo, intentionType, params);
            } else if (intentionType == IntentionType.MULTI_QUERY) {
                // Multi questions use the classifier's own list of resolved sub-questions, each
                // with its own task list, instead of the tasks read above.
                return handleMultiQuery(aiQuotedContentBean, currentSentence, subjectModelSchemaBean,
                        copilotLLMConfigBean, currentSubjectBusinessRuleBeanList, globalBusinessRuleBeanList, language, fuzzMatchMap,
                        conversationSession, focusSubjectId, subjectSessionInfo, params, intentionClassify.getQueryList());
            } else if (intentionType == IntentionType.REJECTION) {
                // Refusals return the classifier's message and skip all chart work; the finally
                // block still records the cost.
                return AIChatResultDTO.buildRefuseAiChatResultDTO(params.getQueryId(), intentionClassify.getMessage());
            } else {
                throw new AiIntentAbsentException();
            }
        } finally {
            metricService.commitQuestionCostMetric(question.getQuery(), aiIntentionBean, question.getSubjectId(), userAuthority.getUserName(), System.currentTimeMillis() - start);
        }
    }

    /**
     * Builds the answer for one question. It resolves the charts, attaches an attribution only
     * when exactly one chart came back, copies request metadata into the result, then tries to add
     * a conclusion. Zero charts yield a result with an empty chart list, no quoted info and no
     * conclusion.
     */
    private AIChatResultDTO handleNormalQuery(AIQuotedContentBean aiQuotedContentBean,
                                              QuerySentence currentSentence,
                                              List<String> tasks,
                                              SubjectModelSchemaBean subjectModelSchemaBean,
                                              CopilotLLMConfigBean copilotLLMConfigBean,
                                              List<BusinessRuleBean> currentSubjectBusinessRuleBeanList,
                                              List<BusinessRuleBean> globalBusinessRuleBeanList,
                                              Locale language,
                                              Map<String, Boolean> fuzzMatchMap,
                                              ConversationChatSession session,
                                              String focusSubjectId,
                                              ConversationSubjectSessionInfo subjectSessionInfo,
                                              IntentionType intentionType,
                                              DataQueryParams params) {
        // parsedQuery is null here; only the multi-question path passes a sub-question sentence.
        List<AIResolvedChartDTO> aiResolvedChartDTOs = processSingleQuery(currentSentence, tasks, focusSubjectId, session, params.getAiFunction(),
                aiQuotedContentBean, subjectModelSchemaBean, copilotLLMConfigBean, currentSubjectBusinessRuleBeanList,
                globalBusinessRuleBeanList, language, fuzzMatchMap, params.getChartType(), subjectSessionInfo, params.getUserAuthority(),
                params.getQuotedContent(), intentionType, null);
        // 这里如果只有一个图才需要归因
        AttributionResult attributionResult = null;
        // With two or more charts, or none, attributionResult stays null. Because setConclusion
        // skips results that carry an attribution, a lone chart gets a conclusion only if
        // buildAttributionResult returns null.
        if (CollectionUtils.isNotEmpty(aiResolvedChartDTOs) && aiResolvedChartDTOs.size() == 1) {
            AIResolvedChartDTO resolvedChartDTO = aiResolvedChartDTOs.get(0);
            attributionResult = AttributionResultHelper.buildAttributionResult(session, subjectSessionInfo, params.getUserAuthority(), resolvedChartDTO.getOriginIntention(), resolvedChartDTO.getStatus(), resolvedChartDTO, resolvedChartDTO.getModelId());
        }
        AIChatResultDTO aiChatResultDTO = new AIChatResultDTO();
        aiChatResultDTO.setQueryId(params.getQueryId());
        aiChatResultDTO.setResolvedCharts(aiResolvedChartDTOs);
        aiChatResultDTO.setAttributionResult(attributionResult);
        aiChatResultDTO.setSessionInfo(params.getSessionInfo());
        // Quoted info follows the first chart, the same chart whose transferred question feeds the
        // conclusion below.
        aiChatResultDTO.setQuotedInfo(CollectionUtils.isEmpty(aiResolvedChartDTOs) ? null : aiResolvedChartDTOs.get(0).getQuotedInfo());
        aiChatResultDTO.setSubjectOptions(params.getSubjectOptions());

        // Falls back to the incoming sentence when no chart was resolved; setConclusion then
        // returns at once, so the fallback only keeps the argument non-null.
        QuerySentence conclusionQuery = CollectionUtils.isEmpty(aiResolvedChartDTOs) ? currentSentence : aiResolvedChartDTOs.get(0).getTransferredQuestion();
        setConclusion(session, params.getUserAuthority(), subjectSessionInfo, aiChatResultDTO, conclusionQuery, copilotLLMConfigBean, language);

        return aiChatResultDTO;
    }

    /**
     * Resolves each sub-question concurrently, flattens all charts into one list in queryList
     * order, and merges their questions into one sentence used for quoting and for the conclusion.
     */
    private AIChatResultDTO handleMultiQuery(AIQuotedContentBean aiQuotedContentBean,
                                             QuerySentence currentSentence,
                                             SubjectModelSchemaBean subjectModelSchemaBean,
                                             CopilotLLMConfigBean copilotLLMConfigBean,
                                             List<BusinessRuleBean> currentSubjectBusinessRuleBeanList,
                                             List<BusinessRuleBean> globalBusinessRuleBeanList,
                                             Locale language,
                                             Map<String, Boolean> fuzzMatchMap,
                                             ConversationChatSession session,
                                             String focusSubjectId,
                                             ConversationSubjectSessionInfo subjectSessionInfo,
                                             DataQueryParams params,
                                             List<AIIntentClassifyResponseBean.ResolvedQuery> queryList) {
        List<CompletableFuture<List<AIResolvedChartDTO>>> futures = queryList.stream()
                .map(query -> {
                    QuerySentence sentence = QuerySentence.createSimpleSentence(query.getResolvedQuery(), focusSubjectId);
                    // supplyAsync without an executor runs on the common ForkJoinPool, and all
                    // tasks share the same session, schema and rule objects across threads. Each
                    // sub-question sentence is also passed as its own parsedQuery.
                    return CompletableFuture.supplyAsync(() ->
                            processSingleQuery(
                                    sentence,
                                    query.getTasks(),
                                    focusSubjectId,
                                    session,
                                    params.getAiFunction(), aiQuotedContentBean, subjectModelSchemaBean,
                                    copilotLLMConfigBean, currentSubjectBusinessRuleBeanList, globalBusinessRuleBeanList,
                                    language, fuzzMatchMap, params.getChartType(), subjectSessionInfo, params.getUserAuthority(),
                                    params.getQuotedContent(), IntentionType.MULTI_QUERY, sentence));
                })
                .collect(Collectors.toList());
        // join waits for the tasks in list order and rethrows a failure of any one of them wrapped
        // in CompletionException, so one failing sub-question fails the whole multi query.
        List<List<AIResolvedChartDTO>> aiResolvedChartDTOList = futures.stream().map(CompletableFuture::join).collect(Collectors.toList());
        List<AIResolvedChartDTO> resolvedChartDTOList = new ArrayList<>();
        // Flattening keeps order: with per-question results [A] and [B, C] the list becomes [A, B,
        // C].
        for (List<AIResolvedChartDTO> aiResolvedChartDTOS : aiResolvedChartDTOList) {
            resolvedChartDTOList.addAll(aiResolvedChartDTOS);
        }
        // The merged sentence joins every chart's transferred question with commas, one entry per
        // chart, so a sub-question that produced two charts contributes its question twice. The
        // joined sentence is then cut like any other sentence.
        QuerySentence mergeCompletedSentence = queryAssistant.cutIfNeeded(
                QuerySentence.createSimpleSentence(
                        resolvedChartDTOList.stream().map(AIResolvedChartDTO::getTransferredQuestion).map(QuerySentence::getQuery).collect(Collectors.joining(",")), focusSubjectId),
                session, focusSubjectId, params.getAiFunction());
        // Without charts there is no chart quoted info to copy, so one is built from the
        // multi-query type and the merged sentence.
        QuotedInfoDTO chartQuotedInfo = resolvedChartDTOList.isEmpty()
                ? QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(IntentionType.MULTI_QUERY, mergeCompletedSentence)
                : resolvedChartDTOList.get(0).getQuotedInfo();
        // Copies the first chart's quoting fields but swaps in the merged sentence, so a later
        // round quoting this answer sees all sub-questions.
        QuotedInfoDTO quotedInfo = new QuotedInfoDTO(chartQuotedInfo.getQuotedTargetQuery(), chartQuotedInfo.getQuotedTargetQueryId(), chartQuotedInfo.isQuotedEnable(), chartQuotedInfo.getQuotedRound(), mergeCompletedSentence, chartQuotedInfo.getQuotedStatusType());
        AIChatResultDTO aiChatResultDTO = queryAssistant.buildMultiChartsChatResultDTO(resolvedChartDTOList,
                params.getQueryId(), params.getSessionInfo(), quotedInfo,
                params.getSubjectOptions());

        // The conclusion is asked against the merged sentence rather than any single sub-question.
        setConclusion(session, params.getUserAuthority(), subjectSessionInfo, aiChatResultDTO, mergeCompletedSentence, copilotLLMConfigBean, language);
        return aiChatResultDTO;
    }

    /**
     * Turns one question into charts. The model writes a DSL plus an optionally completed
     * question, the DSL is converted into intentions, and each intention is computed into one
     * resolved chart with its own chart type. Returns an empty list when the conversion yields no
     * intentions.
     */
    private List<AIResolvedChartDTO> processSingleQuery(QuerySentence currentSentence,
                                                        List<String> tasks,
                                                        String focusSubjectId,
                                                        ConversationChatSession session,
                                                        AIFunction aiFunction,
                                                        AIQuotedContentBean aiQuotedContentBean,
                                                        SubjectModelSchemaBean subjectModelSchemaBean,
                                                        CopilotLLMConfigBean copilotLLMConfigBean,
                                                        List<BusinessRuleBean> currentSubjectBusinessRuleBeanList,
                                                        List<BusinessRuleBean> globalBusinessRuleBeanList,
                                                        Locale language,
                                                        Map<String, Boolean> fuzzMatchMap,
                                                        String chartTypeStr,
                                                        ConversationSubjectSessionInfo subjectSessionInfo,
                                                        UserAuthority userAuthority,
                                                        QuotedContentDTO quotedContentDTO,
                                                        IntentionType intentionType,
                                                        @Nullable QuerySentence parsedQuery) {
        // Sub-questions from the multi path reach this point uncut, so the cut is applied here for
        // both paths.
        currentSentence = queryAssistant.cutIfNeeded(currentSentence, session, focusSubjectId, aiFunction);
        AIDSLResponseBean aidslResponseBean = copilotConnector.queryToDSL(currentSentence, aiQuotedContentBean,
                tasks, subjectModelSchemaBean, copilotLLMConfigBean,
                currentSubjectBusinessRuleBeanList, globalBusinessRuleBeanList, intentionType, language, fuzzMatchMap);
        boolean isDCSubject = ConversationSubjectUtil.isDCSubjectId(focusSubjectId);
        // Null for non-DC subjects; for DC subjects the result limits the analysis scope passed to
        // the DSL-to-intention conversion.
        List<RelatedFieldInfo> relatedFieldInfos = getRelatedFieldInfos(aidslResponseBean, subjectModelSchemaBean, isDCSubject);
        QuerySentence completedSentence = currentSentence;
        // The model's completed question, when present, becomes the transferred question and the
        // quoting sentence; the DSL conversion below still receives currentSentence.
        if (StringUtils.isNotEmpty(aidslResponseBean.getCompletedQuery())) {
            completedSentence = queryAssistant.cutIfNeeded(QuerySentence.createSimpleSentence(aidslResponseBean.getCompletedQuery()), session, focusSubjectId, aiFunction);
        }
        // Without quoted content, quoted info starts fresh from the intention type; otherwise the
        // quoted round is updated with the completed sentence.
        QuotedInfoDTO quotedInfo = quotedContentDTO == null ?
                QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(intentionType, completedSentence) :
                queryAssistant.buildUpdatedQuotedInfo(session, quotedContentDTO, completedSentence);
        String dsl = aidslResponseBean.getDsl();
        AIIntentionBean aiIntentionBean = aiConnector.transferDSL2Intention(currentSentence, session.getChatSessionId(),
                aiFunction, focusSubjectId, subjectModelSchemaBean.getModelId(), dsl, intentionType, relatedFieldInfos, language);
        // Status and model id come from the conversion result and are shared by every chart built
        // from it.
        IntentionStatus status = aiIntentionBean.getStatus();
        String modelId = aiIntentionBean.getModelId();
        if (!CollectionUtils.isEmpty(aiIntentionBean.getIntentions())) {
            List<AIResolvedChartDTO> resolvedChartDTOList = new ArrayList<>();
            for (Intention intention : aiIntentionBean.getIntentions()) {
                // The requested chart type string is resolved separately for each intention,
                // together with the schema and status.
                ChartType chartType = chartTypeService.getChartType(subjectModelSchemaBean, chartTypeStr, status, intention);
                ChartResolutionParams params = ChartResolutionParams.builder()
                        .status(status)
                        .intention(intention)
                        .conversationSession(session)
                        .subjectSessionInfo(subjectSessionInfo)
                        .modelId(modelId)
                        .transferredQuestion(completedSentence)
                        .chartType(chartType)
                        .userAuthority(userAuthority)
                        .query(currentSentence.getQuery())
                        .aiFunction(aiFunction)
                        .quotedInfo(quotedInfo)
                        .parsedQuery(parsedQuery)
                        .locale(language)
                        .build();
                // One calculation per intention, run in sequence on the calling thread, so chart
                // order matches intention order.
                resolvedChartDTOList.add(conversationCalculationService.getAiResolvedChartDTO(params));
            }
            return resolvedChartDTOList;
        }
        return Collections.emptyList();
    }

    /**
     * Maps DSL field transfer names to schema fields and asks the relation service for the
     * analysis scope. Non-DC subjects get null, and names missing from the schema are dropped, so
     * a DSL with no known fields passes an empty list.
     */
    private List<RelatedFieldInfo> getRelatedFieldInfos(AIDSLResponseBean aidslResponseBean,
                                                        SubjectModelSchemaBean subjectModelSchemaBean,
                                                        boolean isDcSubject) {
        if (!isDcSubject) {
            return null;
        }
        List<String> fieldTransferNames = aidslResponseBean.getFields();
        List<TableFieldInfo> fieldsInDSL = fieldTransferNames.stream()
                .map(f -> subjectModelSchemaBean.findFirstFieldByTransferName(f)
                        .orElse(null)
                )
                .filter(Objects::nonNull)
                .map(f -> f.getFieldData().getField())
                .collect(Collectors.toList());
        return fieldRelationService.determineAnalysisScope(fieldsInDSL);
    }


    /**
     * Rebuilds chart data from each resolved chart's stored result, one bean per chart in input
     * order; setConclusion relies on that order to pair beans with intentions. Every widget is
     * cast to TableWidgetBean for formatting.
     */
    @Override
    public List<ChartDataBean> getChartDataBeans(List<AIResolvedChartDTO> aiResolvedChartDTOs,
                                                 ConversationChatSession conversationSession,
                                                 ConversationSubjectSessionInfo subjectSessionInfo,
                                                 UserAuthority userAuthority,
                                                 Locale language) {
        return aiResolvedChartDTOs.stream()
                .map(chartData -> {
                    BIResult data = chartData.getOriginData();
                    Intention intention = chartData.getOriginIntention();
                    QuerySentence querySentence = chartData.getTransferredQuestion();
                    WidgetBean widgetBean = chartData.getWidgetBean();
                    ChartDataBean chartDataBean = conversationCalculationService.getChartDataBean(data, widgetBean, language);
                    // Grouped results are recomputed from the intention and the transferred
                    // question, and the dIds from the first computation are copied onto the new
                    // bean.
                    if (data.getResultType() == BIResult.ResultType.BIGROUP) {
                        List<String> originDIds = chartDataBean.getDIds();
                        // BIGROUP 结果按意图重新计算图表数据，保留原来的 dIds
                        chartDataBean = conversationCalculationService.getChartDataBean(intention, querySentence, userAuthority, conversationSession, subjectSessionInfo);
                        chartDataBean.setDIds(originDIds);
                    }
                    ChartDataFormatHelper.formatChartData((TableWidgetBean) widgetBean, chartDataBean);
                    return chartDataBean;
                })
                .collect(Collectors.toList());
    }

    /**
     * Asks the code agent for a text conclusion and stores it on the result. Every skip, timeout
     * or error leaves the conclusion unset and the rest of the answer unchanged.
     */
    private void setConclusion(ConversationChatSession session, UserAuthority userAuthority, ConversationSubjectSessionInfo subjectSessionInfo, AIChatResultDTO aiChatResultDTO, QuerySentence currentSentence, CopilotLLMConfigBean copilotLLMConfigBean, Locale language) {
        if (CollectionUtils.isEmpty(aiChatResultDTO.getResolvedCharts())) {
            return;
        }
        // 只有开启codeAgent、非归因且非明细的场景才需要结论
        if (!isCodeAgentEnabled() || aiChatResultDTO.getAttributionResult() != null || IntentionUtils.isDetailIntention(aiChatResultDTO.getResolvedCharts().get(0).getOriginIntention())) {
            return;
        }

        // 只保留数据非空的ChartDataBean，及其对应的Intention
        List<ChartDataBean> nonEmptyChartDataBeans = new ArrayList<>();
        List<Intention> intentionList = new ArrayList<>();
        List<ChartDataBean> chartDatas = getChartDataBeans(aiChatResultDTO.getResolvedCharts(), session, subjectSessionInfo, userAuthority, language);
        // Index i pairs each bean with the resolved chart at the same position, which holds
        // because getChartDataBeans keeps input order. Example: beans [empty, X] send only X and
        // the second chart's intention to the agent.
        for (int i = 0; i < chartDatas.size(); i++) {
            ChartDataBean chartDataBean = chartDatas.get(i);
            // A bean counts as non-empty only when its field data exists and the first entry of it
            // has elements.
            if (CollectionUtils.isNotEmpty(chartDataBean.getFieldData()) && CollectionUtils.isNotEmpty(chartDataBean.getFieldData().get(0))) {
                nonEmptyChartDataBeans.add(chartDataBean);
                intentionList.add(aiChatResultDTO.getResolvedCharts().get(i).getOriginIntention());
            }
        }
        // 数据全为空时不需要结论
        if (nonEmptyChartDataBeans.isEmpty()) {
            return;
        }
        // 通过codeAgent获取结论，超时或出错时不设置结论
        try {
            // The agent call runs on the conclusion pool and is waited for at most the configured
            // number of seconds; any exception from submitting or waiting lands in the catch,
            // which only logs.
            Future<String> future = CONCLUSION_THREAD_POOL.submit(() -> copilotConnector.getCodeAgentConclusion(
                    currentSentence, nonEmptyChartDataBeans, intentionList, copilotLLMConfigBean, language));
            String conclusion = ConcurrentUtils.futureGetWithTimeout(future, CopilotConfig.getInstance().getConclusionTimeoutSeconds(), TimeUnit.SECONDS);
            // The conclusion text is wrapped as a simple sentence under the fixed heading.
            aiChatResultDTO.setConclusion(new ConclusionDTO(CONCLUSION_TITLE, QuerySentence.createSimpleSentence(conclusion)));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get copilot conclusion error,", e);
        }
    }

    /**
     * Reads the switch from the config instance on each call rather than caching it at
     * construction.
     */
    private boolean isCodeAgentEnabled() {
        return CopilotConfig.getInstance().getLlmEnableBean().isCodeAgentEnabled();
    }
}
