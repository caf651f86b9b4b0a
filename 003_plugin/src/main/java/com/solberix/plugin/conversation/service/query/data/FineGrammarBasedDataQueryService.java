/*
 * Turns a user's data question into chart results for the focus subject of a chat session, and
 * appends a second chart when the detected intention carries a sub-query. query and preview follow
 * the same path: load the session and its focus subject, determine the analysis scope, detect
 * intent, filter the schema fields, build the chat result, then call processSubQuery.
 * processSubQuery chooses what to append: nothing, a rewritten sub-query through the copilot
 * connector (getSubQueryRewriteResult), or direct intent detection on the second sentence of the
 * query list (getSubQueryResult). The result DTO is changed in place, so its first resolved chart
 * must already exist before a sub-query chart is appended.
 */
package com.solberix.plugin.conversation.service.query.data;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIPreResultBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.exception.AiIntentAbsentException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.query.ChatResultBuilder;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.service.query.params.DataQueryParams;
import com.solberix.plugin.conversation.service.query.params.PreviewQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.SubQueryType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.SubQueryUtil;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 基于语法的标准数据查询服务
 */
@AutoBind
public class FineGrammarBasedDataQueryService implements GrammarBasedDataQueryService {

    /**
     * The collaborators are looked up from ConversationContext once, when this instance is
     * constructed, and not on each call.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);
    /**
     * Chooses the chart type for sub-query charts in both sub-query paths.
     */
    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);

    /**
     * Returns a refuse result early when one applies, null when intent detection yields no
     * standard intention, and otherwise the built chat result with any sub-query chart appended;
     * the cost metric is committed on every exit from the try block, including exceptions.
     */
    @Override
    public AIChatResultDTO query(DataQueryParams params) {
        FineLoggerFactory.getLogger().info("Grammar-based query resolving question: " + params.getQuestion().getQuery());

        ConversationChatSession conversationSession = sessionService.getConversationChatSession(params.getSessionId());
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByFocusSubject();
        String subjectId = subjectSessionInfo.getSubjectId();
        UserAuthority userAuthority = params.getUserAuthority();
        Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());

        // Every later step uses the sentence returned here, not the raw question from params.
        QuerySentence question = queryAssistant.cutIfNeeded(
                params.getQuestion(),
                conversationSession,
                params.getFocusSubjectId(),
                params.getAiFunction()
        );

        // metric
        long start = System.currentTimeMillis();
        // Declared outside the try block so that the finally block can report it; it stays null
        // when the method returns before detection or when detection fails.
        AIIntentionBean statusIntention = null;
        try {
            // The refuse check runs only for questions with no matched word, and a null refuse
            // result falls through to normal resolution.
            if (queryAssistant.nonMatchWord(question)) {
                AIChatResultDTO refuseResult = queryAssistant.checkRefuseIntention(params.getQueryId(), question, params.getAiFunction(), language);
                if (refuseResult != null) {
                    return refuseResult;
                }
            }

            // The previous round's results go to both scope determination and intent detection.
            List<AIPreResultBean> lastRoundResult = queryAssistant.getLastRoundResult(conversationSession, userAuthority);

            // 分析域 分析范围
            List<RelatedFieldInfo> relatedFieldInfos = queryAssistant.determineAnalysisScope(question, lastRoundResult, language);

            // 意图识别
            statusIntention = aiConnector.detectIntent(question, params.getSessionId(), params.isIsolatedConversation(), conversationSession.getDisambiguationBeans(), subjectId, relatedFieldInfos, lastRoundResult, false, params.getAiFunction(), language);
            // A null bean or a null or empty intention list counts as having no standard
            // intention; for example, intentions holding only non-standard entries make this
            // method return null, and the metric is still committed.
            if (statusIntention == null || ListUtils.emptyIfNull(statusIntention.getIntentions()).stream().noneMatch(IntentionUtils::isStandardIntention)) {
                return null;
            }
            // Runs before the result is built and acts on the same intention bean that the builder
            // then receives.
            queryAssistant.filterDCSchemaFields(question, statusIntention, userAuthority, params.getSessionId());
            // Unlike preview, the builder here also gets the subject options, the AI function and
            // the session info.
            AIChatResultDTO aiChatResultDTO = queryAssistant.buildSingleChatResultDTO(
                    ChatResultBuilder.builder()
                            .intentionBean(statusIntention)
                            .conversationSession(conversationSession)
                            .subjectSessionInfo(subjectSessionInfo)
                            .queryId(params.getQueryId())
                            .chartTypeStr(params.getChartType())
                            .userAuthority(userAuthority)
                            .query(question.getQuery())
                            .subjectOptionDTOList(params.getSubjectOptions())
                            .aiFunction(params.getAiFunction())
                            .sessionInfo(params.getSessionInfo())
                            .build()
            );

            // Passes null for the chart type even though params.getChartType() went to the
            // builder, so the sub-query chart type is chosen without a requested type; null
            // disambiguation makes the sub-query paths use the session's beans.
            processSubQuery(statusIntention, aiChatResultDTO, params.getSessionId(), userAuthority, subjectId, conversationSession, null, null);
            return aiChatResultDTO;
        } finally {
            // metric
            metricService.commitQuestionCostMetric(question.getQuery(), statusIntention, question.getSubjectId(), userAuthority.getUserName(), System.currentTimeMillis() - start);
        }
    }

    /**
     * Unlike query, preview does not cut the question, does no refuse check, uses no last-round
     * results, marks detection as isolated, records no metric, and throws instead of returning
     * null when intent is absent.
     */
    @Override
    public AIChatResultDTO preview(PreviewQueryParams params) {
        FineLoggerFactory.getLogger().info("Grammar-based preview resolving question: " + params.getQuestion().getQuery());
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(params.getSessionId());
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByFocusSubject();
        String subjectId = subjectSessionInfo.getSubjectId();
        UserAuthority userAuthority = params.getUserAuthority();
        Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
        // 分析域 分析范围
        List<RelatedFieldInfo> relatedFieldInfos = queryAssistant.determineAnalysisScope(params.getQuestion(), null, language);
        // Always detects as an isolated conversation, through the shorter detectIntent overload
        // that takes no last-round results.
        AIIntentionBean statusIntention = aiConnector.detectIntent(params.getQuestion(), params.getSessionId(), true, conversationSession.getDisambiguationBeans(), subjectId, relatedFieldInfos, language);
        if (statusIntention == null || ListUtils.emptyIfNull(statusIntention.getIntentions()).stream().noneMatch(IntentionUtils::isStandardIntention)) {
            // Preview treats a missing standard intention as an error, where query returns null.
            throw new RuntimeException("Intent absent in preview mode");
        }
        queryAssistant.filterDCSchemaFields(params.getQuestion(), statusIntention, userAuthority, params.getSessionId());
        AIChatResultDTO aiChatResultDTO = queryAssistant.buildSingleChatResultDTO(
                ChatResultBuilder.builder()
                        .intentionBean(statusIntention)
                        .conversationSession(conversationSession)
                        .subjectSessionInfo(subjectSessionInfo)
                        .queryId(params.getQueryId())
                        .chartTypeStr(params.getChartType())
                        .userAuthority(userAuthority)
                        .query(params.getQuestion().getQuery())
                        .build()
        );

        // Unlike query, the requested chart type is passed on, so the sub-query chart can follow
        // it.
        processSubQuery(statusIntention, aiChatResultDTO, params.getSessionId(), userAuthority, subjectId, conversationSession, params.getChartType(), null);
        return aiChatResultDTO;
    }

    /**
     * Classifies the intention bean's sub-query type and, for a sub-query, appends one chart after
     * the main one; for the supported case it needs a query list with at least two sentences and a
     * non-empty resolved chart list.
     */
    @Override
    public void processSubQuery(AIIntentionBean aiIntentionBean,
                                AIChatResultDTO aiResolvedDTO,
                                String chatSessionId,
                                UserAuthority userAuthority,
                                String subjectId,
                                ConversationChatSession session,
                                @Nullable String chartType,
                                @Nullable List<DisambiguationBean> disambiguationBeanList) {
        SubQueryType subQueryType = SubQueryUtil.getSubQueryType(aiIntentionBean);
        // Not a sub-query: nothing is appended, but a main chart marked INTENT_SUB_QUERY whose
        // original intention is multiple-turn is changed to INTENT_PASS.
        if (subQueryType == SubQueryType.NOT_SUB_QUERY) {
            if (CollectionUtils.isNotEmpty(aiResolvedDTO.getResolvedCharts())) {
                AIResolvedChartDTO aiResolvedChartDTO = aiResolvedDTO.getResolvedCharts().get(0);
                if (aiResolvedChartDTO.getStatus() == IntentionStatus.INTENT_SUB_QUERY && aiResolvedChartDTO.getOriginIntention().getMultiple_turn()) {
                    aiResolvedChartDTO.setStatus(IntentionStatus.INTENT_PASS);
                }
            }
            return;
        }
        AIResolvedChartDTO subQueryResult;
        // Unsupported sub-queries go to the rewrite path, which can still yield a real chart when
        // rewriting is enabled.
        if (subQueryType == SubQueryType.UN_SUPPORTED_SUB_QUERY) {
            subQueryResult = getSubQueryRewriteResult(aiResolvedDTO, aiIntentionBean, chatSessionId, userAuthority, subjectId, session, disambiguationBeanList);
        } else if (subQueryType == SubQueryType.UN_SUPPORTED_DATE_SUB_QUERY) {
            subQueryResult = new AIResolvedChartDTO();
            subQueryResult.setStatus(IntentionStatus.INTENT_UN_SUPPORTED_SUB_QUERY);
        } else {
            // Supported sub-query: sentence 0 is the main question and becomes the main chart's
            // parsed query, while sentence 1 is resolved in getSubQueryResult.
            List<QuerySentence> queryList = aiIntentionBean.getQueryList();
            AIResolvedChartDTO aiResolvedChart = aiResolvedDTO.getResolvedCharts().get(0);
            aiResolvedChart.setParsedQuery(queryList.get(0));
            subQueryResult = getSubQueryResult(aiResolvedChart, queryList, chatSessionId, userAuthority, subjectId, chartType, disambiguationBeanList);
        }
        // Builds a new list instead of adding to the one the DTO returned, then sets it back; for
        // example, [main] becomes [main, sub].
        List<AIResolvedChartDTO> resolvedCharts = new ArrayList<>(aiResolvedDTO.getResolvedCharts());
        resolvedCharts.add(subQueryResult);
        aiResolvedDTO.setResolvedCharts(resolvedCharts);
    }

    /**
     * Detects intent on the second sentence of the query list, using the main chart's data, widget
     * and original intention as history, then resolves it into a chart through the calculation
     * service.
     */
    @Override
    public AIResolvedChartDTO getSubQueryResult(AIResolvedChartDTO resolvedChart,
                                                List<QuerySentence> queryList,
                                                String chatSessionId,
                                                UserAuthority userAuthority,
                                                String subjectId,
                                                @Nullable String chartTypeStr,
                                                @Nullable List<DisambiguationBean> disambiguationBeanList) {
        // The session is fetched again by id from the context here instead of through the
        // sessionService field.
        ConversationChatSession session = ConversationContext.getBean(ConversationSessionService.class).getConversationChatSession(chatSessionId);
        ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoByFocusSubject();
        // Only null falls back to the session's beans; an empty list passed in is used as it is.
        List<DisambiguationBean> disambiguationBeans = disambiguationBeanList == null ? session.getDisambiguationBeans() : disambiguationBeanList;
        QuerySentence subQuery = queryList.get(1);
        // Sentence 0, the main question, is passed with the main chart's data so that the history
        // describes the round the sub-query refines.
        List<AIPreResultBean> aiPreResultBeans = queryAssistant.getHistoryRoundResult(resolvedChart.getOriginData(), resolvedChart.getWidgetBean(), resolvedChart.getOriginIntention(), subjectId, queryList.get(0), chatSessionId, userAuthority);
        // Passes null for the analysis scope and true for the flag after the history, which query
        // and preview pass as false.
        AIIntentionBean intentionBean = aiConnector.detectIntent(subQuery, chatSessionId, false, disambiguationBeans, subjectId, null, aiPreResultBeans, true, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
        // Only the first intention is used; a null or empty list gives a null intention, which is
        // still passed to chart typing and resolution.
        Intention intention = CollectionUtils.isEmpty(intentionBean.getIntentions()) ? null : intentionBean.getIntentions().get(0);
        // chartTypeStr may be null here, as it always is when called from query.
        ChartType chartType = chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(), chartTypeStr, intentionBean.getStatus(), intention);
        // The sub-query sentence is used as both the transferred question and the parsed query.
        ChartResolutionParams params = ChartResolutionParams.builder()
                .status(intentionBean.getStatus())
                .intention(intention)
                .conversationSession(session)
                .subjectSessionInfo(subjectSessionInfo)
                .modelId(intentionBean.getModelId())
                .transferredQuestion(subQuery)
                .parsedQuery(subQuery)
                .chartType(chartType)
                .userAuthority(userAuthority)
                .query(subQuery.getQuery())
                .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                .build();
        return conversationCalculationService.getAiResolvedChartDTO(params);
    }

    /**
     * Rewrites sentence 1 of the query list into a standalone question using the main chart's data
     * and date ranges and the copilot connector, then detects intent on the rewritten text and
     * resolves it into a chart.
     */
    @Override
    public AIResolvedChartDTO getSubQueryRewriteResult(AIChatResultDTO aiResolvedDTO,
                                                       AIIntentionBean aiIntentionBean,
                                                       String chatSessionId,
                                                       UserAuthority userAuthority,
                                                       String subjectId,
                                                       ConversationChatSession session,
                                                       @Nullable List<DisambiguationBean> disambiguationBeanList) {
        // When rewriting is disabled, no connector is called and a placeholder chart with the
        // unsupported status is returned.
        if (!CopilotLLMEnableCheckUtil.checkRewriteEnabled()) {
            AIResolvedChartDTO emptyChartDTO = new AIResolvedChartDTO();
            emptyChartDTO.setChartId(null);
            emptyChartDTO.setStatus(IntentionStatus.INTENT_UN_SUPPORTED_SUB_QUERY);
            return emptyChartDTO;
        }
        List<QuerySentence> queryList = aiIntentionBean.getQueryList();
        QuerySentence subQuery = queryList.get(1);
        List<DisambiguationBean> disambiguationBeans = disambiguationBeanList == null ? session.getDisambiguationBeans() : disambiguationBeanList;
        AIResolvedChartDTO mainChartDTO = aiResolvedDTO.getResolvedCharts().get(0);
        // The main chart's date ranges and its chart data are folded into the sub-query text
        // before that text is cut and rewritten.
        List<DateRange> dateRangeList = mainChartDTO.getOriginIntention().getDate_range_list();
        ChartDataBean chartDataBean = conversationCalculationService.getChartDataBean(mainChartDTO.getOriginData(), mainChartDTO.getWidgetBean(), ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
        // This changes the sentence object held in the intention bean's query list, and the text
        // is overwritten again after rewriting.
        subQuery.setQuery(SubQueryUtil.getSubQueryRewrite(chartDataBean, dateRangeList, subQuery.getQuery()));
        // The cut sentence is what the rewrite call and scope determination receive.
        QuerySentence toRewriteQuery = aiConnector.cut(subQuery, disambiguationBeans, chatSessionId, subjectId, AIFunction.CONVERSATION);
        // Looks the subject up by the given id, while getSubQueryResult uses the session's focus
        // subject.
        ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
        SubjectSchemaBean subjectSchemaBean = subjectSessionInfo.getSchemaBean();
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        // Aliases are looked up under the standard subject id derived from the schema bean's
        // subject id.
        List<CustomWordsAliasesDTO> customerWordsAliases = configService.getCustomerWordsAliases(ConversationSubjectUtil.getStandardSubjectId(subjectSchemaBean.getSubjectId()));
        String rewriteQuery = copilotConnector.queryRewrite(subjectSchemaBean, toRewriteQuery, subjectId, subQuery.getModelId(), userAuthority, copilotLLMConfigBean, null, customerWordsAliases, queryAssistant.getFuzzMatchMap(subjectId));
        // Storing the rewritten text back makes the intention bean's query list carry the
        // rewritten question.
        subQuery.setQuery(rewriteQuery);
        // Detection runs on a fresh simple sentence built from the rewritten text, not on the cut
        // sentence.
        QuerySentence query = QuerySentence.createSimpleSentence(rewriteQuery, subjectId);
        // 分析域 分析范围
        List<RelatedFieldInfo> relatedFieldInfos = queryAssistant.determineAnalysisScope(toRewriteQuery, null, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
        AIIntentionBean intentionBean = aiConnector.detectIntent(query, chatSessionId, false, disambiguationBeans, subjectId, relatedFieldInfos, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
        // Proceeds only when at least one standard intention was detected; otherwise it throws.
        if (intentionBean != null && !ListUtils.emptyIfNull(intentionBean.getIntentions()).stream().noneMatch(IntentionUtils::isStandardIntention)) {
            Intention intention = CollectionUtils.isEmpty(intentionBean.getIntentions()) ? null : intentionBean.getIntentions().get(0);
            // Uses the getChartType overload without a chart type string, so no requested type
            // applies on this path.
            ChartType chartType = chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(), intentionBean.getStatus(), intention);
            // Unlike getSubQueryResult, no parsed query is set on these parameters.
            ChartResolutionParams params = ChartResolutionParams.builder()
                    .status(intentionBean.getStatus())
                    .intention(intention)
                    .conversationSession(session)
                    .subjectSessionInfo(subjectSessionInfo)
                    .modelId(intentionBean.getModelId())
                    .transferredQuestion(query)
                    .chartType(chartType)
                    .userAuthority(userAuthority)
                    .query(query.getQuery())
                    .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                    .build();
            return conversationCalculationService.getAiResolvedChartDTO(params);
        } else {
            // This propagates out of processSubQuery; when called from query, the finally block
            // there still commits the metric.
            throw new AiIntentAbsentException();
        }
    }
}
