/*
 * Implements the chat-side operations on charts a conversation has already produced: re-rendering
 * a chart with another type or a corrected intention, drilling down, starting attribution analysis
 * as a new round, sorting and paging table data, listing past questions per subject, recording
 * which subject the user confirmed for an ambiguous question, and saving charts into a copied
 * subject or a new dashboard. Most public methods first load the ConversationChatSession by ID,
 * find the history round by query ID and the chart by chart ID. They then either build
 * ChartResolutionParams for ConversationCalculationService or call getPreviewResult directly.
 * Results go back into the in-memory round, and some operations also persist them through
 * ConversationSessionHistoryService. Writes to a subject run inside executeEventWithEditSession
 * with an edit key and session ID, and the static helpers fetch platform services from
 * StableManager on every call.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.bean.configuration.item.ItemIdsBean;
import com.solberix.burger.api.request.configuration.subject.SubjectCopyRequestBean;
import com.solberix.burger.api.request.configuration.subject.SubjectExitRequestBean;
import com.solberix.burger.api.response.configuration.model.BIBusinessModelCollectionResponseBean;
import com.solberix.burger.api.response.configuration.report.ReportIndexBean;
import com.solberix.burger.api.response.configuration.report.WidgetIndexBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.burger.api.response.configuration.subject.SubjectEditEnterReponseBean;
import com.solberix.burger.api.response.configuration.subject.SubjectItemResponseBean;
import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.service.conf.FineReportIndexService;
import com.solberix.common.api.service.conf.FineSubjectEditSessionService;
import com.solberix.common.api.service.conf.FineSubjectModifyService;
import com.solberix.common.api.service.conf.FineWidgetIndexService;
import com.solberix.common.api.vo.model.BIBusinessModelVO;
import com.solberix.common.api.vo.model.FieldCollectionBIBusinessModelVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.common.exception.execute.FineCacheExpiredException;
import com.solberix.common.impl.service.conf.EngineServiceProvider;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.detail.DetailWidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.sort.AbstractDimensionSortBean;
import com.solberix.dashboard.api.bean.widget.dimension.sort.DimensionTargetSortBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.mobileconfig.MobileWidgetConfig;
import com.solberix.dashboard.api.bean.widget.style.Bounds;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.request.report.ReportAddRequestBean;
import com.solberix.dashboard.api.request.widget.WidgetAddRequestBean;
import com.solberix.dashboard.api.service.FineDashBoardService;
import com.solberix.dashboard.impl.service.export.check.helper.DimensionAndTargetHelper;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.SessionOpenInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.config.HistoryConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dashboard.construct.DashboardConstructor;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableRequestDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableResultDTO;
import com.solberix.plugin.conversation.dto.common.ConversationWebErrorInfoDTO;
import com.solberix.plugin.conversation.dto.session.SessionQueryDTO;
import com.solberix.plugin.conversation.dto.session.SubjectSessionQueryDTO;
import com.solberix.plugin.conversation.exception.history.SessionHistoryRoundCountExceededError;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.exception.session.ChartNotFoundException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.repository.SubjectDisambiguationRepo;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ChatOperationService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySnapshot;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationErrorUtil;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 完成聊天中的曲线变换,单一响应请求
 *
 */
@AutoBind
public class FineChatOperationService implements ChatOperationService {

    /**
     * Each collaborator is fetched from ConversationContext once, when this service is
     * constructed, so the context must already hold these beans at that moment; every call to this
     * instance then shares them.
     */
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final ChatService chatService = ConversationContext.getBean(ChatService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    private final DashboardConstructor dashboardConstructor = ConversationContext.getBean(DashboardConstructor.class);
    private final ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final SubjectDisambiguationRepo subjectDisambiguationRepo = ConversationContext.getBean(SubjectDisambiguationRepo.class);
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);
    /**
     * Disambiguation records are handed to this pool for writing to SubjectDisambiguationRepo
     * instead of being written on the calling thread.
     */
    private final ConversationThreadPool monitorRecordWriterThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_WRITER.getConversationTreadPool();
    private final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);
    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);

    public FineChatOperationService() {
    }

    /**
     * 切换前端可视化类型
     *
     * @param chartType         图表类型
     * @param chatSessionId     会话ID
     * @param queryId           查询ID
     * @return AIResolvedChartDTO
     */
    @Override
    public AIResolvedChartDTO changeChartType(ChartType chartType, String chatSessionId,
                                              String queryId, UserAuthority userAuthority,
                                              IntentionStatus intentionStatus, String chartId) {
        // Recomputes one existing chart with a new chart type, reusing the round's original
        // question, completed question, model, parsed query and quoted info, then stores the
        // result under the same chart ID. Unknown query or chart IDs throw
        // AIQueryHistoryRoundNotFoundException or ChartNotFoundException before any calculation.
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(queryId);
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        ConversationResolvedChart resolvedChart = historyRound.getChartById(chartId)
                .orElseThrow(() -> new ChartNotFoundException(chartId));
        // The intention stored on the chart is reused as is; only the chart type and the caller's
        // intentionStatus differ from the earlier resolution.
        Intention intention = resolvedChart.getIntention();
        ChartResolutionParams params = ChartResolutionParams
                .builder()
                .status(intentionStatus)
                .intention(intention)
                .conversationSession(conversationSession)
                .subjectSessionInfo(subjectSessionInfo)
                .modelId(historyRound.getModelId())
                .chartType(chartType)
                .userAuthority(userAuthority)
                .transferredQuestion(historyRound.getCompletedQuery().orElse(null))
                .query(historyRound.getOriginQuery().getQuery())
                .parsedQuery(resolvedChart.getQuery())
                .quotedInfo(QuotedInfoDTO.fromQuotedInfoBean(resolvedChart.getQuotedInfo()))
                .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                .build();
        AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(params);
        // The requested chart ID is put on the new result before it is written back, so the round
        // and the saved history keep the same ID for the recomputed chart.
        aiResolvedChartDTO.setChartId(chartId);
        // The round is updated in memory first, then the same single-chart list is saved as the
        // history result for queryId.
        historyRound.updateCharts(Collections.singletonList(aiResolvedChartDTO));
        sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, queryId, Collections.singletonList(aiResolvedChartDTO));
        return aiResolvedChartDTO;
    }

    /**
     * 修正前端数据
     *
     * @param chartType          图表类型
     * @param modifiedIntention  修正后的意图
     * @param chatSessionId      会话ID
     * @param userAuthority      用户
     * @return AIResolvedChartDTO 列表
     */
    @Override
    public List<AIResolvedChartDTO> modify(ChartType chartType, Intention modifiedIntention, String chatSessionId,
                                           UserAuthority userAuthority,
                                           String queryId, List<String> chartIds) {
        // Re-resolves the first chart in chartIds with the user-corrected intention, and when
        // asked adds a second chart derived from it. Anything thrown after the session lookup is
        // stored as an error result for queryId and then rethrown unchanged.
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        List<AIResolvedChartDTO> resolvedChartDTOList = new ArrayList<>();
        try {
            ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                    .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(queryId);
            // Only chartIds.get(0) is looked up here; an empty chartIds list throws
            // IndexOutOfBoundsException, which the catch below records and rethrows.
            ConversationResolvedChart resolvedChart = historyRound.getChartById(chartIds.get(0))
                    .orElseThrow(() -> new ChartNotFoundException(chartIds.get(0)));

            // Unlike changeChartType, no completed question is passed and the status is fixed to
            // INTENT_PASS, because the intention comes from the user rather than from the stored
            // chart.
            ChartResolutionParams params = ChartResolutionParams
                    .builder()
                    .status(IntentionStatus.INTENT_PASS)
                    .intention(modifiedIntention)
                    .conversationSession(conversationSession)
                    .subjectSessionInfo(subjectSessionInfo)
                    .modelId(historyRound.getModelId())
                    .chartType(chartType)
                    .userAuthority(userAuthority)
                    .query(historyRound.getOriginQuery().getQuery())
                    .parsedQuery(resolvedChart.getQuery())
                    .quotedInfo(QuotedInfoDTO.fromQuotedInfoBean(resolvedChart.getQuotedInfo()))
                    .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                    .build();
            AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(params);
            // The result takes the intention status stored on the original chart instead of the
            // INTENT_PASS used for the calculation, so the chart keeps its earlier status.
            aiResolvedChartDTO.setStatus(resolvedChart.getIntentionStatus());
            aiResolvedChartDTO.setChartId(resolvedChart.getChartId());
            resolvedChartDTOList.add(aiResolvedChartDTO);
            // A second result is built only when more than one chart ID is requested and the round
            // already holds more than one chart. For example, chartIds [a, b] on a round with two
            // charts yields a sub-query result tagged with b, the last requested ID.
            if (chartIds.size() > 1 && historyRound.getResolvedCharts().size() > 1) {
                // The parsed queries of all charts in the round are passed to getSubQueryResult
                // together with the newly computed first chart.
                List<QuerySentence> queryList = historyRound.getResolvedCharts().stream()
                        .map(ConversationResolvedChart::getQuery).collect(Collectors.toList());
                AIResolvedChartDTO subQueryResult = chatService.getSubQueryResult(aiResolvedChartDTO, queryList,
                        chatSessionId, userAuthority, historyRound.getSubjectId(), null, null);
                // A null sub-query result is dropped, so the returned list may hold just the first
                // chart.
                if (subQueryResult != null) {
                    subQueryResult.setChartId(chartIds.get(chartIds.size() - 1));
                    resolvedChartDTOList.add(subQueryResult);
                }
            }
            // The inner finally commits the modify metric even when updating or saving the history
            // fails; that failure still reaches the outer catch afterwards.
            try {
                historyRound.updateCharts(resolvedChartDTOList);
                sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, queryId, resolvedChartDTOList);
            } finally {
                // The metric is keyed by the round's subject, the user name and the wid of the
                // first recomputed widget.
                metricService.commitModifyMetric(historyRound.getSubjectId(), userAuthority.getUserName(), aiResolvedChartDTO.getWidgetBean().getWid());
            }
            return resolvedChartDTOList;
        } catch (Exception e) {
            // The exception is turned into a web error code and message and saved against queryId
            // before it is rethrown, so the history shows the failed modification.
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            throw e;
        }
    }

    /**
     * 下钻后生成图表
     *
     * @param chatSessionId     会话ID
     * @param queryId           查询ID
     * @param intention         意图
     * @param chartType         图表类型
     * @param userAuthority     用户
     * @return AIResolvedChartDTO
     */
    @Override
    public AIResolvedChartDTO drillDown(String chatSessionId,
                                        String queryId, Intention intention,
                                        ChartType chartType, UserAuthority userAuthority) {
        // Builds a chart for a drill-down intention supplied by the caller, using the round's
        // model and original question but no parsed query or quoted info, and always with
        // INTENT_PASS. The result is attached to the round through addDerivedChart; this method
        // makes no call to sessionHistoryService.
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(queryId);
        String modelId = historyRound.getModelId();
        ChartResolutionParams params = ChartResolutionParams.builder()
                .status(IntentionStatus.INTENT_PASS)
                .intention(intention)
                .conversationSession(conversationSession)
                .subjectSessionInfo(subjectSessionInfo)
                .modelId(modelId)
                .chartType(chartType)
                .userAuthority(userAuthority)
                .query(historyRound.getOriginQuery().getQuery())
                .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                .build();
        AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(params);
        historyRound.addDerivedChart(aiResolvedChartDTO);
        return aiResolvedChartDTO;
    }

    /**
     * Runs attribution analysis for an earlier round as a new round of the session. The round
     * limit from HistoryConfig is checked first: with a maximum of 20, a session already holding
     * 20 rounds throws SessionHistoryRoundCountExceededError before anything is added. The new
     * round gets a random UUID as its query ID, so results and errors are stored under that ID and
     * not under the queryId that was clicked.
     */
    @Override
    public AIChatResultDTO clickAttributionAnalyse(String chatSessionId, String queryId, String query,
                                                   Intention intention, UserAuthority userAuthority) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        if (conversationSession.getHistoryRoundList().size() >= HistoryConfig.getInstance().getMaxSessionRound()) {
            throw new SessionHistoryRoundCountExceededError();
        }
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        String newQueryId = UUID.randomUUID().toString();
        ConversationHistoryRound currentRound = new ConversationHistoryRound(newQueryId, QuerySentence.createSimpleSentence(query));
        conversationSession.addHistoryRound(currentRound);
        // Right after the new round is added and before any calculation, a snapshot of the
        // session's current round, if present, is saved.
        conversationSession.getCurrentRound().ifPresent(f -> sessionHistoryService.saveHistorySnapshot(chatSessionId, (ConversationHistorySnapshot) f.toSnapshot()));
        try {
            // Subject info is found by the earlier round's subject ID rather than by query ID,
            // because the new round only receives its subject and model when complete is called
            // below.
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId());
            IntentionStatus status = IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS;
            // The chart type is chosen by ChartTypeService from the subject schema, the
            // attribution status and the intention; the caller does not pass one.
            ChartType chartType = chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(), status, intention);
            ChartResolutionParams params = ChartResolutionParams.builder()
                    .status(status)
                    .intention(intention)
                    .conversationSession(conversationSession)
                    .subjectSessionInfo(subjectSessionInfo)
                    .modelId(historyRound.getModelId())
                    .chartType(chartType)
                    .userAuthority(userAuthority)
                    .query(historyRound.getOriginQuery().getQuery())
                    .quotedInfo(QuotedInfoDTO.fromQuotedInfoBean(historyRound.getQuotedInfo()))
                    .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                    .build();
            AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(params);
            aiResolvedChartDTO.setStatus(status);

            // The response carries only the attribution chart: both recommendation lists are
            // empty, and the quoted info is taken from the computed chart.
            AIChatResultDTO aiChatResultDTO = new AIChatResultDTO();
            aiChatResultDTO.setQueryId(newQueryId);
            aiChatResultDTO.setResolvedCharts(Collections.singletonList(aiResolvedChartDTO));
            aiChatResultDTO.setRecommendQuestions(Collections.emptyList());
            aiChatResultDTO.setRecommendCardQuestions(Collections.emptyList());
            aiChatResultDTO.setQuotedInfo(aiResolvedChartDTO.getQuotedInfo());

            // AttributionResultHelper builds the attribution detail from the same inputs plus the
            // computed chart and the earlier round's model.
            AttributionResult result = AttributionResultHelper.buildAttributionResult(conversationSession,
                    subjectSessionInfo, userAuthority, intention, status, aiResolvedChartDTO, historyRound.getModelId());
            aiChatResultDTO.setAttributionResult(result);
            // complete stores the session tag (null when there is none), the earlier round's
            // subject and model, and the response on the new round; the history for newQueryId is
            // saved only after this.
            currentRound.complete(conversationSession.getTagId().orElse(null), historyRound.getSubjectId(),
                    historyRound.getModelId(), aiChatResultDTO);
            sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, newQueryId, aiChatResultDTO.getResolvedCharts());
            return aiChatResultDTO;
        } catch (Exception e) {
            // On any failure the error is logged with its stack trace, the new round is marked
            // failed with the translated code and message, the error is saved under newQueryId,
            // and a RuntimeException whose message prefixes the original message is thrown.
            FineLoggerFactory.getLogger().error("click attribution analyse error", e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            currentRound.completeWithFailure(webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession, newQueryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            throw new RuntimeException("click attribution analyse error: " + e.getMessage());
        }
    }

    /**
     * 排序表格
     *
     * @param chatSessionId         会话ID
     * @param userAuthority         用户权限
     * @param sortTableRequestDTO   排序请求参数
     * @return SortTableResultDTO
     */
    @Override
    public SortTableResultDTO sort(String chatSessionId, UserAuthority userAuthority, SortTableRequestDTO sortTableRequestDTO) {
        // Applies the requested column sorts to a table chart's widget bean and recomputes its
        // preview data. The chart's widget is cast to TableWidgetBean, so a chart of another kind
        // fails with ClassCastException. The sort settings are written into the widget bean taken
        // from the chart, and that same bean is returned in SortTableResultDTO together with the
        // data.
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(sortTableRequestDTO.getQueryId())
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(sortTableRequestDTO.getQueryId()));
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(sortTableRequestDTO.getQueryId());

        ConversationResolvedChart conversationResolvedChart = historyRound.getChartById(sortTableRequestDTO.getChartId())
                .orElseThrow(() -> new ChartNotFoundException(sortTableRequestDTO.getChartId()));
        TableWidgetBean widgetBean = (TableWidgetBean) conversationResolvedChart.getWidgetBean();
        Map<String, String> dimensionGroupMap = new HashMap<>(); // 目标维度id-维度组id的映射
        Map<String, DimensionGroupIdBean> dimensionGroups = widgetBean.getDimensionGroups();
        // Inverts dimensionGroups: a group g1 listing dimensions d1 and d2 gives d1 to g1 and d2
        // to g1; a dimension listed in two groups keeps whichever group is visited last.
        dimensionGroups.forEach((dimensionGroupId, dimensionGroup) -> {
            dimensionGroup.getDimensionIds().forEach(id -> dimensionGroupMap.put(id, dimensionGroupId));
        });
        // Indexes the table's dimensions by their own ID; Collectors.toMap throws
        // IllegalStateException if two dimensions share an ID.
        Map<String, WidgetDimensionBean> dIdDimensionMap = widgetBean
                .getDimensions()
                .values()
                .stream()
                .collect(Collectors.toMap(WidgetDimensionBean::getId, widgetDimensionBean -> widgetDimensionBean));
        // The measures and new fields are where the sort is actually stored; dimensions only
        // locate which entry to change.
        List<WidgetMeasureBean> widgetMeasures = widgetBean.getWidgetMeasures();
        List<WidgetBeanField> newFields = widgetBean.getNewFields();
        // 下面分别是处理之前已使用的维度和系统新填充的数值维度排序逻辑
        for (SortTableRequestDTO.SortTableField sortTableField : sortTableRequestDTO.getSortList()) {
            // A sort entry whose dimension ID is not in the widget is logged and skipped, and the
            // remaining entries are still applied.
            WidgetDimensionBean dimensionBean = dIdDimensionMap.get(sortTableField.getDId());
            if (dimensionBean == null) {
                FineLoggerFactory.getLogger().error("No dimension found for dimension id to sort: " + sortTableField.getDId());
                continue;
            }
            // The sort target is the ID of the dimension group that contains this dimension, or
            // null when the dimension belongs to no group.
            AbstractDimensionSortBean sortBean = buildSortBean(dimensionGroupMap.get(sortTableField.getDId()), sortTableField.getSortType());
            // 维度没有计算和明细表明细维度时，这里只能按照指标对应的字段进行排序，无计算的汇总表排序本质上就是按指标进行排序，这里把排序信息分别塞入指标和新字段
            boolean notGroupDimension = !DimensionAndTargetHelper.isNumberDimension(dimensionBean)
                    && !MeasureUtils.isNewCountField(dimensionBean.getFieldId());
            // Plain dimensions: the sort goes on every group entry of the first measure and of the
            // first new field whose ID equals the dimension's field ID; when neither exists,
            // nothing changes for this entry.
            if (notGroupDimension) {
                findWidgetMeasure(widgetMeasures, dimensionBean.getFieldId())
                        .ifPresent(m -> m.getGroup().values()
                                .forEach(v -> v.setSort(sortBean)));
                findTargetNewField(newFields, dimensionBean.getFieldId())
                        .ifPresent(m -> m.getGroup().values()
                                .forEach(v -> v.setSort(sortBean)));
            } else {
                // 当前维度对应的度量组
                String groupKey = getGroupKey(dimensionBean);
                // Calculated dimensions: only the calculation entry under the dimension's group
                // key and calculation type gets the sort. For example, group key summary_2 with
                // calculation type 5 targets key cal_5 inside group summary_2. For counterDep_
                // keys findTargetCal may create that entry, and nothing is set when it returns
                // null.
                findWidgetMeasure(widgetMeasures, dimensionBean.getFieldId())
                        .flatMap(m -> Optional.ofNullable(findTargetCal(m.getGroup(), groupKey, dimensionBean.getCalculation().getType())))
                        .ifPresent(m -> m.setSort(sortBean));
                findTargetNewField(newFields, dimensionBean.getFieldId())
                        .flatMap(m -> Optional.ofNullable(findTargetCal(m.getGroup(), groupKey, dimensionBean.getCalculation().getType())))
                        .ifPresent(m -> m.setSort(sortBean));
            }
        }
        // 由于明细表在执行计算时会根据 page 值判断是否分页，展开钻取的情况下该属性值为 >0 的值，所以需要重设一下
        widgetBean.setPage(widgetBean instanceof DetailWidgetBean ? 1 : 0);
        // The preview is computed with the round's original question, so the data reflects the
        // sorts just set and the page reset to 1 for detail tables or 0 otherwise.
        BIResult data = conversationCalculationService.getPreviewResult(conversationSession, subjectSessionInfo,
                userAuthority, historyRound.getOriginQuery().getQuery(), widgetBean);
        return new SortTableResultDTO(data, widgetBean);
    }

    /**
     * Returns the first measure whose ID equals the given ID; callers pass the dimension's field
     * ID as this argument.
     */
    private Optional<WidgetMeasureBean> findWidgetMeasure(List<WidgetMeasureBean> widgetMeasures, String dimensionId) {
        return widgetMeasures.stream().filter(m -> StringUtils.equals(m.getId(), dimensionId)).findFirst();
    }

    /**
     * Same lookup as findWidgetMeasure over the table's new fields, again matched against the
     * dimension's field ID.
     */
    private Optional<WidgetBeanField> findTargetNewField(List<WidgetBeanField> newFields, String dimensionId) {
        return newFields.stream().filter(m -> StringUtils.equals(m.getId(), dimensionId)).findFirst();
    }

    /**
     * Picks the measure-group key that the dimension's calculation is stored under. New count
     * fields and dimension types 10 and 11 use counterDep_ plus the counter dependency, for
     * example counterDep_abc; every other dimension uses summary_ plus its group type, so group
     * type 2 gives summary_2.
     */
    private String getGroupKey(WidgetDimensionBean dimensionBean) {
        if (MeasureUtils.isNewCountField(dimensionBean.getFieldId())
                || dimensionBean.getType() == 10
                || dimensionBean.getType() == 11) {
            return "counterDep_" + dimensionBean.getCounterDep();
        }
        return String.format("summary_%d", dimensionBean.getGroup().getType());
    }

    /**
     * 根据维度id和排序信息构建维度排序对象
     */
    private AbstractDimensionSortBean buildSortBean(String sortTarget, String sortTypeStr) {
        // Builds a DimensionTargetSortBean aimed at the given target. The type is 0 for exactly
        // "asc", 1 for exactly "desc" and 3 for any other string; the comparison is
        // case-sensitive, and a null sortTypeStr throws NullPointerException.
        DimensionTargetSortBean targetSortBean = new DimensionTargetSortBean();
        targetSortBean.setSortTarget(sortTarget);
        int sortType = sortTypeStr.equals("asc") ? 0
                : sortTypeStr.equals("desc") ? 1 : 3;
        targetSortBean.setType(sortType);
        return targetSortBean;
    }

    /**
     * 根据系统规则在指标度量组中找到排序目标
     */
    private FieldGroupMeasuresValue findTargetCal(Map<String, FieldGroupMeasuresValue> measureGroup,
                                                  String groupKey, int calType) {
        // Looks up the entry cal_<calType> in the group stored under groupKey and returns null
        // when the group, its cal map or the entry is absent. Only for counterDep_ keys with no
        // group yet is a new group put into measureGroup, holding a single empty cal entry that is
        // returned for the caller to fill; for example, calType 7 produces group {cal: {cal_7:
        // {}}} under that key.
        FieldGroupMeasuresValue group = measureGroup.get(groupKey);
        if (group == null && groupKey.startsWith("counterDep_")){
            FieldGroupMeasuresValue newGroup = new FieldGroupMeasuresValue();
            measureGroup.put(groupKey, newGroup);
            FieldGroupMeasuresValue cal = new FieldGroupMeasuresValue();
            // 相当于group = {cal_xx = {}}，排序时计算库中使用key中含有cal来区分，因此需要cal_后面需要带着计算type
            newGroup.setCal(Collections.singletonMap(String.format("cal_%d", calType), cal));
            return cal;
        }
        return Optional.ofNullable(group)
                .map(FieldGroupMeasuresValue::getCal)
                .map(cal -> cal.get(String.format("cal_%d", calType)))
                .orElse(null);
    }

    /**
     * Lists the questions of this session grouped by subject ID and labelled with subject names. A
     * round qualifies when it succeeded, has a non-empty subject ID, has no chart with
     * INTENT_REJECTION and, for DC subjects, its model is still present in the focusing subject.
     * The order of groups follows HashMap iteration and is not defined; inside a group, rounds
     * keep session order.
     */
    @Override
    public List<SubjectSessionQueryDTO> getSessionQuery(String chatSessionId) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        List<ConversationHistoryRound> historyRoundList = conversationSession.getHistoryRoundList();
        //历史subjectId和name映射
        Map<String, String> subjectIdNameMap = getHistorySubjectIdNameMap(chatSessionId);
        Map<String, List<SessionQueryDTO>> map = new HashMap<>();
        for (ConversationHistoryRound historyRound : historyRoundList) {
            // A round with any rejected chart is excluded even though its status is SUCCESS; a
            // round without charts counts as not rejected.
            boolean existRejection = CollectionUtils.isNotEmpty(historyRound.getResolvedCharts()) &&
                    historyRound.getResolvedCharts().stream()
                            .anyMatch(r -> r.getIntentionStatus() == IntentionStatus.INTENT_REJECTION);
            if (!existRejection && historyRound.getStatus() == QueryStatus.SUCCESS
                    && !StringUtils.isEmpty(historyRound.getSubjectId()) && isDCModelSchemaExist(conversationSession, historyRound)) {
                map.computeIfAbsent(historyRound.getSubjectId(), e -> new ArrayList<>())
                        .add(new SessionQueryDTO(historyRound.getQueryId(), historyRound.getOriginQuery().getQuery()));
            }
        }
        // A subject ID that has no entry in the name map gets a null name in its DTO.
        List<SubjectSessionQueryDTO> sessionQueryDTOS = map.entrySet().stream().map(entry ->
                        new SubjectSessionQueryDTO(entry.getKey(), subjectIdNameMap.get(entry.getKey()), entry.getValue()))
                .collect(Collectors.toList());
        // 存在DC主题时，统一使用当前聚焦主题的id
        if (map.keySet().stream().anyMatch(ConversationSubjectUtil::isDCSubjectId)) {
            // When any grouped subject ID is a DC subject, every DTO, DC or not, receives the
            // focusing subject's ID; without a focusing subject the IDs stay as grouped.
            conversationSession.getFocusingSubject().map(ConversationSubjectSessionInfo::getSubjectId)
                    .ifPresent(id -> sessionQueryDTOS.forEach(q -> q.setSubjectId(id)));
        }
        return sessionQueryDTOS;
    }

    /**
     * Returns false only for a DC-subject round whose model ID is not among the DC model IDs of
     * the focusing subject's schema; non-DC rounds, and DC rounds when no subject is in focus,
     * count as existing.
     */
    private boolean isDCModelSchemaExist(ConversationChatSession conversationSession, ConversationHistoryRound historyRound) {
        if (ConversationSubjectUtil.isDCSubjectId(historyRound.getSubjectId())) {
            Optional<ConversationSubjectSessionInfo> subjectSessionInfoOpt = conversationSession.getFocusingSubject();
            if (subjectSessionInfoOpt.isPresent()) {
                List<String> existModelIds = subjectSessionInfoOpt.get().getSchemaBean().findAllDCModelIds();
                return existModelIds.contains(historyRound.getModelId());
            }
        }
        return true;
    }

    /**
     * Collects the distinct non-null subject IDs of all rounds and resolves their names with the
     * authority from UserAuthorityUtil.constructAdminAuthority instead of the caller's authority.
     */
    private Map<String, String> getHistorySubjectIdNameMap(String chatSessionId) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        Set<String> subjectIds = conversationSession.getHistoryRoundList().stream().map(ConversationHistoryRound::getSubjectId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        List<SimpleSubjectBean> subjectInfos = subjectService.getSubjectInfoByIds(new ArrayList<>(subjectIds),
                UserAuthorityUtil.constructAdminAuthority());
        // Collectors.toMap throws IllegalStateException if getSubjectInfoByIds returns the same
        // subject ID twice.
        return subjectInfos.stream().collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
    }

    /**
     * Saves the charts of the chosen rounds as a new dashboard inside a copy of the subject and
     * returns the copy's ID. On the BI_SAVE_REPORT pool and inside the source subject's edit
     * session, widgets are added, a report is built, indexed, laid out and saved, and the subject
     * is copied together with that report. Afterwards, on the calling thread, the widgets and
     * report added to the source subject are deleted again, and for DC subjects unused business
     * models are removed from the copy.
     */
    @Override
    public String saveAsReport(List<String> queryIdList, String chatSessionId,
                               String folderId, String newSubjectName,
                               UserAuthority userAuthority, int screenWidth, int screenHeight, String subjectId) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        // Every chart of every round whose query ID is in queryIdList is included, in session
        // round order rather than queryIdList order.
        List<WidgetBean> selectedWidgetBeanList = conversationSession.getHistoryRoundList().stream()
                .filter(historyRound -> queryIdList.contains(historyRound.getQueryId()))
                .flatMap(historyRound -> historyRound.getResolvedCharts().stream())
                .map(ConversationResolvedChart::getWidgetBean)
                .collect(Collectors.toList());
        // The source subject must already have an edit session in this conversation; without one a
        // RuntimeException is thrown before anything is written.
        EditSession editSession = conversationSession.getConversationSubjectInfoBySubjectId(subjectId).getEditSession();
        if (editSession == null) {
            throw new RuntimeException("edit session not found");
        }
        // The conversation's existing edit key and edit session ID are reused for both the pool
        // task and the later cleanup.
        SessionOpenInfo sessionOpenInfo =
                new SessionOpenInfo(userAuthority, subjectId, editSession.getEditKeyId(), editSession.getEditSessionId());
        // These references carry results out of the lambda that runs on the pool; clearAfterAll
        // later reads the widget and report indexes from them.
        AtomicReference<SimpleSubjectBean> simpleSubjectBean = new AtomicReference<>();
        AtomicReference<List<WidgetIndexBean>> tempIndexBeanList = new AtomicReference<>();
        AtomicReference<ReportIndexBean> tempReportIndexBean = new AtomicReference<>();
        // Order matters inside the edit session: widget indexes must exist before
        // addWidgetsInReport places them, addNewReport supplies the ID that addWidgetsInReport
        // sets on the report bean, and the report is saved before the copy lists that report ID.
        Future<AtomicReference<SimpleSubjectBean>> referenceFuture = ConversationThreadPoolManager.BI_SAVE_REPORT.getConversationTreadPool().submit(() -> {
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                tempIndexBeanList.set(addWidgetsInSubject(userAuthority, selectedWidgetBeanList, subjectId));
                ReportBean reportBean = dashboardConstructor.construct();
                tempReportIndexBean.set(addNewReport(userAuthority, reportBean, subjectId));
                addWidgetsInReport(screenWidth, screenHeight, reportBean, tempIndexBeanList.get(), tempReportIndexBean.get());
                saveReport(userAuthority, reportBean);
                SimpleSubjectBean newValue = copySubjectAndCleanEditSession(folderId, newSubjectName, userAuthority, reportBean, subjectId);
                simpleSubjectBean.set(newValue);
            }, sessionOpenInfo);
            return simpleSubjectBean;
        });
        // If waiting on the task throws, the method exits here and neither the cleanup nor the
        // model removal below runs.
        String finalSubjectId = ConcurrentUtils.futureGetWithTimeout(referenceFuture).get().getId();
        // Deletes the widgets and report that the task added to the source subject, inside the
        // same edit session info.
        clearAfterAll(userAuthority, tempIndexBeanList, tempReportIndexBean, sessionOpenInfo);
        // The DC check uses the source subject ID, while the model removal works on the newly
        // copied subject.
        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            removeRedundantBIBusinessModel(userAuthority, finalSubjectId, selectedWidgetBeanList);
        }
        return finalSubjectId;
    }

    /**
     * Deletes from the given subject every business model that none of the saved table widgets
     * use, saves the subject, and always exits the edit session it opened for this.
     */
    private void removeRedundantBIBusinessModel(UserAuthority userAuthority, String subjectId, List<WidgetBean> selectedWidgetBeanList) {
        FineSubjectEditSessionService editSessionService = (FineSubjectEditSessionService)
                StableManager.getContext().getServiceBean(FineSubjectEditSessionService.class);
        SubjectEditEnterReponseBean subjectEditResponse;
        try {
            // A fresh edit session is opened on the subject; if that fails the whole cleanup is
            // skipped with only a log entry.
            subjectEditResponse = editSessionService.newEnterSubject(subjectId, null, userAuthority.getUserId());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to open edit session, skip remove redundant BIBusinessModel");
            return;
        }
        SessionOpenInfo sessionInfo = new SessionOpenInfo(userAuthority, subjectId, subjectEditResponse.getEditKey(), subjectEditResponse.getSessionId());
        try {
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            // 获取所有选中的 Widget 中的维度和指标字段
            List<TableWidgetBean> tableWidgetBeans = selectedWidgetBeanList.stream()
                    .filter(TableWidgetBean.class::isInstance)
                    .map(TableWidgetBean.class::cast)
                    .collect(Collectors.toList());

            // Collects the fields the selected table widgets use, namely dimension field IDs plus
            // new-field IDs, each decoded with ServiceFieldIdUtils so they can be compared with a
            // model's dimension and index IDs; widgets that are not tables add nothing.
            Set<String> dimensionIds = tableWidgetBeans.stream().flatMap(widget ->
                    widget.getDimensions().values().stream()).map(WidgetDimensionBean::getFieldId)
                    .map(ServiceFieldIdUtils::getDecodeFieldNameFromFineFieldId).collect(Collectors.toSet());
            tableWidgetBeans.stream()
                    .flatMap(widget -> widget.getNewFields().stream())
                    .map(WidgetBeanField::getId)
                    .map(ServiceFieldIdUtils::getDecodeFieldNameFromFineFieldId)
                    .forEach(dimensionIds::add);

            // Subject items are read with the caller's authority; when the subject has no business
            // model collection, the lambda returns without changing anything.
            SubjectItemResponseBean subjectItem = subjectService.getSubjectItem(subjectId, userAuthority);
            BIBusinessModelCollectionResponseBean biBusinessModels = subjectItem.getBiBusinessModels();
            // 找出所有未被任何 Widget 使用的 BIBusinessModel
            if (biBusinessModels == null) {
                return;
            }
            // Only available models are checked, and a model is listed for deletion only when
            // isModelUnused returns true for it.
            List<String> unusedModelIds = biBusinessModels.getAvailableModels().stream()
                    .filter(model -> isModelUnused(model, dimensionIds))
                    .map(BIBusinessModelIndexBean::getId)
                    .collect(Collectors.toList());

            if (!unusedModelIds.isEmpty()) {
                // 构建删除请求
                ItemIdsBean itemIdsBean = new ItemIdsBean();
                itemIdsBean.setBiBusinessModelIds(unusedModelIds);

                // Deletion and save failures are logged and swallowed, so they never change the ID
                // returned by saveAsReport.
                try {
                    FineSubjectModifyService subjectModifyService = (FineSubjectModifyService)
                            StableManager.getContext().getBean(FineSubjectModifyService.class);
                    Objects.requireNonNull(subjectModifyService)
                            .deleteSubjectItemsInSubjectEdit(itemIdsBean, userAuthority);
                    editSessionService.saveSubject(userAuthority);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("Failed to delete unused models");
                }
            }
        }, sessionInfo);
        } finally {

        // The finally block exits the edit session whether or not the cleanup succeeded; a failure
        // to exit is only logged.
        try {
            // 退出编辑模式
            SubjectExitRequestBean exitRequestBean = new SubjectExitRequestBean();
            exitRequestBean.setSubjectEditSessionId(subjectEditResponse.getSessionId());
            exitRequestBean.setEditKeyId(subjectEditResponse.getEditKey());
            exitRequestBean.setUserId(userAuthority.getUserId());
            editSessionService.exit(exitRequestBean, userAuthority);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to exit edit session", e);
        }
        }
    }

    /**
     * Returns true only for a FieldCollectionBIBusinessModelVO whose dimension IDs and index IDs
     * are all absent from the used set. Any other model type, or a FineEngineException while
     * loading the model, returns false, so such models are kept.
     */
    private boolean isModelUnused(BIBusinessModelIndexBean model, Set<String> dimensionIds) {
        try {
            BIBusinessModelVO modelVO = EngineServiceProvider.INSTANCE.getBIBusinessModelServiceById(model.getId()).getModelVOWithoutAuth(model.getId());
            if (modelVO instanceof FieldCollectionBIBusinessModelVO) {
                FieldCollectionBIBusinessModelVO biBusinessModelVO = (FieldCollectionBIBusinessModelVO) modelVO;
                return biBusinessModelVO.getDimensionIds().stream().noneMatch(dimensionIds::contains)
                        && biBusinessModelVO.getIndexIds().stream().noneMatch(dimensionIds::contains);
            }
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("Failed to check model usage", e);
        }
        return false;
    }

    /**
     * Runs clearWidgetsAndReport inside the given edit session using the indexes stored by the
     * save-as-report task, so both references must be set before this is called.
     */
    private void clearAfterAll(UserAuthority userAuthority,
                               AtomicReference<List<WidgetIndexBean>> tempIndexBeanList,
                               AtomicReference<ReportIndexBean> tempReportIndexBean,
                               SessionOpenInfo sessionOpenInfo) {
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            clearWidgetsAndReport(userAuthority, tempIndexBeanList.get(), tempReportIndexBean.get());
        }, sessionOpenInfo);
    }

    /**
     * Adds every chart of the session to the focusing subject inside its edit session, then copies
     * that subject without any report into folderId under subjectName and returns the copy's ID.
     * The focusing subject must have an edit session. Unlike saveAsReport, this runs on the
     * calling thread and makes no call that deletes the added widgets afterwards.
     */
    @Override
    public String saveSubject(String folderId, String subjectName,
                              UserAuthority userAuthority, String chatSessionId) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        List<WidgetBean> allWidgetBeanList = conversationSession.getHistoryRoundList().stream()
                .flatMap(historyRound -> historyRound.getResolvedCharts().stream())
                .map(ConversationResolvedChart::getWidgetBean)
                .collect(Collectors.toList());
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByFocusSubject();
        String subjectId = subjectSessionInfo.getSubjectId();
        SessionOpenInfo sessionOpenInfo =
                new SessionOpenInfo(userAuthority, subjectId,
                        subjectSessionInfo.getEditSession().getEditKeyId(),
                        subjectSessionInfo.getEditSession().getEditSessionId());
        AtomicReference<SimpleSubjectBean> simpleSubjectBeanAtomicReference = new AtomicReference<>();
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            addWidgetsInSubject(userAuthority, allWidgetBeanList, subjectId);
            SimpleSubjectBean simpleSubjectBean = copySubjectAndCleanEditSession(folderId, subjectName,
                    userAuthority, null, subjectId);
            simpleSubjectBeanAtomicReference.set(simpleSubjectBean);
        }, sessionOpenInfo);
        return simpleSubjectBeanAtomicReference.get().getId();
    }

    /**
     * Returns one page of a table chart's data by setting the page on its widget bean and running
     * the preview. When the root cause of a failure is FineCacheExpiredException, the query runs
     * once with page 0 and then again with the requested page. Any other failure, or a failure
     * during that retry, propagates to the caller.
     */
    @Override
    public BIResult getPageData(String chatSessionId, String queryId,
                                int pageNumber, @Nullable String chartId, UserAuthority userAuthority) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(queryId);
        // chartId may be null by signature; when getChartById finds no chart,
        // ChartNotFoundException is thrown with that ID.
        ConversationResolvedChart conversationResolvedChart = historyRound.getChartById(chartId)
                .orElseThrow(() -> new ChartNotFoundException(chartId));
        TableWidgetBean widgetBean = (TableWidgetBean) conversationResolvedChart.getWidgetBean();
        // The page is written into the chart's widget bean itself, and sort later resets it to 1
        // or 0 before its own preview.
        widgetBean.setPage(pageNumber);
        try {
            return conversationCalculationService.getPreviewResult(conversationSession, subjectSessionInfo,
                    userAuthority, historyRound.getOriginQuery().getQuery(), widgetBean);
        } catch (Exception e) {
            Throwable cause = ConversationErrorUtil.getRootCause(e);
            if (cause instanceof FineCacheExpiredException) {
                // page缓存过期后，会抛异常，此时再重新执行一次以from=0的查询，触发引擎缓存。再使用之前未缓存过的page分页查询即可利用缓存
                widgetBean.setPage(0);
                conversationCalculationService.getPreviewResult(conversationSession, subjectSessionInfo, userAuthority,
                        historyRound.getOriginQuery().getQuery(), widgetBean);
                // The requested page is restored after the page-0 run, so the final query and the
                // bean both hold it; for example, page 3 runs as 3, then 0, then 3.
                widgetBean.setPage(pageNumber);
                return conversationCalculationService.getPreviewResult(conversationSession, subjectSessionInfo, userAuthority,
                        historyRound.getOriginQuery().getQuery(), widgetBean);
            }
            throw e;
        }
    }

    /**
     * Records the user's confirmation of the subject already set on the round. If the session
     * context holds an AI subject-ranking result, the ranked sentence and word ambiguities for
     * that subject are saved to the user profile and the repository; the subject-disambiguation
     * snapshot is then confirmed. When no ranked sentence matches the subject, a RuntimeException
     * stops the method before words are saved or the snapshot is confirmed.
     */
    @Override
    public void disambiguateSubject(String queryId, UserAuthority userAuthority, String chatSessionId) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        Optional<AIRankSubjectResult> optionalAIRankSubjectResult = conversationSession.getSessionContext().getAiRankSubjectResult();
        if (optionalAIRankSubjectResult.isPresent()) {
            AIRankSubjectResult aiRankSubjectResult = optionalAIRankSubjectResult.get();
            String confirmedSubjectId = historyRound.getSubjectId();
            // 保存歧义句
            saveSentenceDisambiguation(userAuthority, aiRankSubjectResult, confirmedSubjectId, conversationSession);
            // 保存歧义词
            saveWordDisambiguationList(userAuthority, aiRankSubjectResult, confirmedSubjectId, conversationSession);
        }
        sessionHistoryService.confirmSubjectDisambiguationSnapshot(chatSessionId, queryId);
    }

    /**
     * Keeps only ambiguities whose subject ID equals the confirmed one; ambiguities for subjects
     * A, B and A with A confirmed give two beans. They are appended to the in-memory profile at
     * once and written to the repository on the monitor pool.
     */
    private void saveWordDisambiguationList(UserAuthority userAuthority, AIRankSubjectResult aiRankSubjectResult,
                                            String confirmedSubjectId, ConversationSession conversationSession) {
        List<SubjectWordAmbiguity> ambiguities = aiRankSubjectResult.getAmbiguities();
        List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans = ambiguities.stream().filter(ambiguity ->
                        StringUtils.equals(ambiguity.getSubjectId(), confirmedSubjectId))
                .map(ambiguity -> new SubjectWordDisambiguationBean(ambiguity, userAuthority.getUserId()))
                .collect(Collectors.toList());
        conversationSession.getConversationUserProfileBean().getSubjectWordDisambiguationBeans()
                .addAll(subjectWordDisambiguationBeans);
        monitorRecordWriterThreadPool.execute(() -> {
            subjectDisambiguationRepo.saveWordDisambiguationList(subjectWordDisambiguationBeans);
        });
    }

    /**
     * Takes the first ranked sentence for the confirmed subject and maps its query text to that
     * subject in the profile, replacing any earlier mapping for the same text; the repository
     * write is handed to the monitor pool.
     */
    private void saveSentenceDisambiguation(UserAuthority userAuthority, AIRankSubjectResult aiRankSubjectResult,
                                            String confirmedSubjectId, ConversationSession conversationSession) {
        Optional<QuerySentence> querySentenceOptional = aiRankSubjectResult.getRankedSentences().stream()
                .filter(querySentence -> StringUtils.equals(querySentence.getSubjectId(), confirmedSubjectId))
                .findFirst();
        if (!querySentenceOptional.isPresent()) {
            throw new RuntimeException("confirmed sentence not found");
        }
        QuerySentence confirmedSentence = querySentenceOptional.get();
        conversationSession.getConversationUserProfileBean().getDisambiguatedQuery2SubjectMap()
                .put(confirmedSentence.getQuery(), confirmedSubjectId);
        monitorRecordWriterThreadPool.execute(() -> {
            subjectDisambiguationRepo.saveSentenceDisambiguationList(Collections.singletonList(
                    new SubjectSentenceDisambiguationBean(confirmedSentence.getQuery(), confirmedSubjectId, userAuthority.getUserId())));
        });
    }

    /**
     * 选中主题
     *
     * @param userAuthority    用户权限
     * @param queryId          问题id，其对应一条历史记录
     * @param confirmedSubjectId 选中的主题id
     * @param querySentence   问句
     * @param conversationSession 会话
     */
    @Override
    public void saveSentenceDisambiguation(UserAuthority userAuthority, String queryId, String confirmedSubjectId,
                                           QuerySentence querySentence,
                                           ConversationSession conversationSession) {
        // Same steps as the private sentence save, but with the sentence and subject supplied by
        // the caller; it also confirms the subject-disambiguation snapshot for queryId under the
        // session's chat session ID.
        conversationSession.getConversationUserProfileBean().getDisambiguatedQuery2SubjectMap()
                .put(querySentence.getQuery(), confirmedSubjectId);
        monitorRecordWriterThreadPool.execute(() -> {
            subjectDisambiguationRepo.saveSentenceDisambiguationList(Collections.singletonList(
                    new SubjectSentenceDisambiguationBean(querySentence.getQuery(), confirmedSubjectId, userAuthority.getUserId())));
        });
        sessionHistoryService.confirmSubjectDisambiguationSnapshot(conversationSession.getChatSessionId(), queryId);
    }

    @Override
    public void saveWordDisambiguationList(UserAuthority userAuthority, String confirmedSubjectId, List<String> words,
                                           ConversationSession conversationSession) {
        // Each word becomes a SubjectWordAmbiguity for the confirmed subject. Because every item
        // carries confirmedSubjectId, the filter below keeps all of them, so the beans match words
        // one for one. An empty word list still submits a write of an empty list.
        List<SubjectWordAmbiguity> ambiguities = words.stream().map(w -> {
                    SubjectWordAmbiguity wordAmbiguity = new SubjectWordAmbiguity();
                    wordAmbiguity.setWord(w);
                    wordAmbiguity.setSubjectId(confirmedSubjectId);
                    return wordAmbiguity;
                }
        ).collect(Collectors.toList());
        List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans = ambiguities.stream().filter(ambiguity ->
                        StringUtils.equals(ambiguity.getSubjectId(), confirmedSubjectId))
                .map(ambiguity -> new SubjectWordDisambiguationBean(ambiguity, userAuthority.getUserId()))
                .collect(Collectors.toList());
        conversationSession.getConversationUserProfileBean().getSubjectWordDisambiguationBeans()
                .addAll(subjectWordDisambiguationBeans);
        monitorRecordWriterThreadPool.execute(() -> {
            subjectDisambiguationRepo.saveWordDisambiguationList(subjectWordDisambiguationBeans);
        });
    }

    /**
     * Deletes the given widgets and the single report from the subject currently being edited,
     * passing empty lists for every other item kind, so it must run inside an edit session. A null
     * service bean or a FineEngineException ends in a RuntimeException.
     */
    private static void clearWidgetsAndReport(UserAuthority userAuthority,
                                              List<WidgetIndexBean> indexBeanList, ReportIndexBean reportIndexBean) {
        FineSubjectModifyService fineSubjectModifyService;
        fineSubjectModifyService = (FineSubjectModifyService)
                StableManager.getContext().getBean(FineSubjectModifyService.class);
        if (fineSubjectModifyService == null) {
            throw new RuntimeException("fineSubjectModifyService is null");
        }
        List<String> widgetIds = indexBeanList.stream().map(WidgetIndexBean::getId).collect(Collectors.toList());
        List<String> reportIds = Collections.singletonList(reportIndexBean.getId());
        ItemIdsBean itemIdsBean = new ItemIdsBean.Builder()
                .withTableNames(Collections.emptyList())
                .withWidgetIds(widgetIds)
                .withReportIds(reportIds)
                .withDocIds(Collections.emptyList())
                .withSubjectIds(Collections.emptyList())
                .withPackIds(Collections.emptyList())
                .build();
        try {
            fineSubjectModifyService.deleteSubjectItemsInSubjectEdit(itemIdsBean, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the source subject into folderId under subjectName through the edit-session copy
     * call, listing the report only when reportBean is not null (saveSubject passes null), and
     * returns the copy's SimpleSubjectBean. The copy call runs only inside an edit session.
     */
    private static SimpleSubjectBean copySubjectAndCleanEditSession(String folderId, String subjectName,
                                                                    UserAuthority userAuthority,
                                                                    @Nullable ReportBean reportBean, String subjectId) {
        SubjectCopyRequestBean subjectCopyRequestBean = new SubjectCopyRequestBean();
        if (reportBean != null) {
            subjectCopyRequestBean.setReportIds(Collections.singletonList(reportBean.getReportId()));
        }
        subjectCopyRequestBean.setName(subjectName);
        subjectCopyRequestBean.setFolderId(folderId);
        subjectCopyRequestBean.setSourceId(subjectId);
        try {
            FineSubjectModifyService fineSubjectModifyService = (FineSubjectModifyService)
                    StableManager.getContext().getBean(FineSubjectModifyService.class);
            if (fineSubjectModifyService == null) {
                throw new RuntimeException("fineSubjectModifyService is null");
            }
            return fineSubjectModifyService.copySubjectInSubjectEdit(subjectCopyRequestBean, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Persists the report through FineDashBoardService; any failure, including the null-service
     * case, is rethrown wrapped in a RuntimeException.
     */
    private static void saveReport(UserAuthority userAuthority, ReportBean reportBean) {
        try {
            FineDashBoardService fineDashBoardService = (FineDashBoardService)
                    StableManager.getContext().getBean(FineDashBoardService.class);
            if (fineDashBoardService == null) {
                throw new RuntimeException("fineDashBoardService is null");
            }
            fineDashBoardService.saveReport(reportBean, userAuthority);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lays the widgets out three per row, each with width 24 × screenWidth / 72 and height 16 ×
     * screenHeight / 36. For example, screenWidth 1440 and screenHeight 900 give width 480 and
     * height 400, and the fifth widget (index 4) sits at row 1, column 1, so left 480 and top 400.
     */
    private static void addWidgetsInReport(int screenWidth, int screenHeight,
                                           ReportBean reportBean, List<WidgetIndexBean> indexBeanList,
                                           ReportIndexBean reportIndexBean) {
        int blocksPerRow = 3;

        double componentWidth = 24.0 * (screenWidth / 72.0);
        double componentHeight = 16.0 * (screenHeight / 36.0);

        //备份序列ID
        List<String> sequenceIdList = new ArrayList<>();
        // A report without a widget map gets an empty HashMap so placements can be added to it.
        if (reportBean.getReportWidgets() == null) {
            reportBean.setReportWidgets(new HashMap<>());
        }
        for (int index = 0; index < indexBeanList.size(); index++) {
            int row = index / blocksPerRow;
            int col = index % blocksPerRow;
            double left = col * componentWidth;
            double top = row * componentHeight;
            Map<String, ReportWidgetBean> reportWidgets = reportBean.getReportWidgets();
            // Each placement is keyed by its own random sequence ID, while setRealWidgetId links
            // it to the widget index created in the subject.
            String sequenceId = UUID.randomUUID().toString();
            ReportDataWidgetBean reportWidgetBean = new ReportDataWidgetBean();
            WidgetIndexBean widgetIndexBean = indexBeanList.get(index);
            reportWidgetBean.setRealWidgetId(widgetIndexBean.getId());
            // Every placement gets the same fixed title template string.
            reportWidgetBean.setTitle("${\"alt\":\"__widget_name_id__\",\"name\":\"组件名称\"}");
            Bounds bounds = new Bounds();
            bounds.setLeft(left);
            bounds.setTop(top);
            bounds.setWidth(componentWidth);
            bounds.setHeight(componentHeight);
            reportWidgetBean.setBounds(bounds);
            reportWidgetBean.setAddTime(System.currentTimeMillis());
            sequenceIdList.add(sequenceId);
            reportWidgets.put(sequenceId, reportWidgetBean);
        }
        // Each sequence ID is appended in placement order to the mobile config's sequence as a
        // WidBean; the constructed report must already have a mobile config with a non-null
        // sequence list.
        for (String sequenceId : sequenceIdList) {
            MobileWidgetConfig mobileWidgetConfig = reportBean.getMobileWidgetConfig();
            List<Object> sequence = mobileWidgetConfig.getSequence();
            WidBean widBean = new WidBean();
            widBean.setWId(sequenceId);
            sequence.add(widBean);
        }
        // The report takes the ID assigned by addNewReport and a name made of the current date in
        // yyyyMMdd form followed by a fixed suffix.
        reportBean.setReportId(reportIndexBean.getId());
        reportBean.setReportName(LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "_生成仪表板");
    }

    /**
     * Registers the report bean in the subject being edited and returns its index; that index ID
     * later becomes the report bean's own ID.
     */
    private static ReportIndexBean addNewReport(UserAuthority userAuthority, ReportBean reportBean, String subjectId) {
        ReportIndexBean reportIndexBean = null;
        FineReportIndexService fineWidgetIndexService;
        fineWidgetIndexService = (FineReportIndexService)
                StableManager.getContext().getBean(FineReportIndexService.class);
        if (fineWidgetIndexService == null) {
            throw new RuntimeException("fineWidgetIndexService is null");
        }
        ReportAddRequestBean reportAddRequestBean = new ReportAddRequestBean();
        reportAddRequestBean.setSubjectId(subjectId);
        reportAddRequestBean.setReport(reportBean);
        try {
            reportIndexBean = fineWidgetIndexService.addReportInSubjectEdit(reportAddRequestBean, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        return reportIndexBean;
    }

    /**
     * Adds each widget to the subject being edited and collects the returned indexes in input
     * order. When the FineWidgetIndexService bean is null that widget is skipped, so the list can
     * be shorter than the input; a FineEngineException stops the loop and is rethrown wrapped in a
     * RuntimeException.
     */
    @NotNull
    private static List<WidgetIndexBean> addWidgetsInSubject(UserAuthority userAuthority,
                                                             List<WidgetBean> selectedWidgetBeanList, String subjectId) {
        //保存索引
        List<WidgetIndexBean> indexBeanList = new ArrayList<>();
        //将选中的图表写入主题
        for (WidgetBean widgetBean : selectedWidgetBeanList) {
            WidgetAddRequestBean widgetAddRequestBean = new WidgetAddRequestBean();
            widgetAddRequestBean.setWidgetBean(widgetBean);
            widgetAddRequestBean.setSubjectId(subjectId);
            try {
                FineWidgetIndexService fineWidgetIndexService = (FineWidgetIndexService) StableManager.getContext().getBean(FineWidgetIndexService.class);
                if (fineWidgetIndexService != null) {
                    WidgetIndexBean widgetIndexBean = fineWidgetIndexService.addWidgetInSubjectEdit(widgetAddRequestBean, userAuthority);
                    indexBeanList.add(widgetIndexBean);
                }
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        }
        return indexBeanList;
    }

    /**
     * Holds one sequence ID as wId for the mobile widget sequence; equality and hash code depend
     * only on wId.
     */
    public static class WidBean {

        private String wId;

        public WidBean() {
        }

        public String getWId() {
            return this.wId;
        }

        public void setWId(String wId) {
            this.wId = wId;
        }

        /**
         * Equal when o is a WidBean that also accepts this object through canEqual and both wId
         * values are equal or both null.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof FineChatOperationService.WidBean)) return false;
            final FineChatOperationService.WidBean other = (FineChatOperationService.WidBean) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$wId = this.getWId();
            final Object other$wId = other.getWId();
            if (this$wId == null ? other$wId != null : !this$wId.equals(other$wId)) return false;
            return true;
        }

        /**
         * A subclass can override canEqual to refuse equality with plain WidBean instances, which
         * keeps equals symmetric.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof FineChatOperationService.WidBean;
        }

        @Override
        public int hashCode() {
            // The hash is 59 plus the hash of wId, or 59 + 43 = 102 when wId is null.
            final int PRIME = 59;
            int result = 1;
            final Object $wId = this.getWId();
            result = result * PRIME + ($wId == null ? 43 : $wId.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "FineChatOperationService.WidBean(wId=" + this.getWId() + ")";
        }
    }
}
