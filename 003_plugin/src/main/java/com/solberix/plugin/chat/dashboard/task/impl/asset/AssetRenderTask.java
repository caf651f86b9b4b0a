/*
 * Turns the dashboards and widgets chosen by the rerank step into render results and streams them
 * to the client as server-sent events. realExecute reads the rerankResult and queryIntention
 * context values. For each selected resource it runs a job on the BI calculation pool. The job
 * builds render info, parses conditions from the intention, stores them on the result, computes
 * widget data and asks the result analyser for a description. Jobs write into a shared concurrent
 * map keyed by resource id. After all jobs finish, results are read back in rerank order and sent
 * as one PROCESSING event, or a FAIL event goes out if either context value is missing.
 */
package com.solberix.plugin.chat.dashboard.task.impl.asset;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.api.DashboardSearchingModule;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalPubDashboardResultDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalResultDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceType;
import com.solberix.plugin.chat.dashboard.render.ControllerResultParser;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutorServiceAdapter;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class AssetRenderTask extends AbstractTask {
    private final DashboardSearchingModule searchingModule = ConversationContext.getBean(DashboardSearchingModule.class);
    private final WidgetExecutorServiceAdapter executorServiceAdapter = ConversationContext.getBean(WidgetExecutorServiceAdapter.class);
    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);
    /**
     * Worker pool for the per-resource render jobs; realExecute blocks its own thread until every
     * job it submitted has finished.
     */
    private final ConversationThreadPool conversationThreadPool = ConversationThreadPoolManager.BI_CALCULATION.getConversationTreadPool();

    @Override
    public String getType() {
        return "RENDER";
    }

    @Override
    public void realExecute(TaskContext context) throws Exception {
        String queryId = context.getQueryId();
        Optional<RerankResult> rerankResultsOptional = context.getContextValue("rerankResult");
        Optional<QueryIntention> queryIntentionOptional = context.getContextValue("queryIntention");
        if (rerankResultsOptional.isPresent() && queryIntentionOptional.isPresent()) {
            RerankResult rerankResults = rerankResultsOptional.get();
            QueryIntention queryIntention = queryIntentionOptional.get();
            // Concurrent because pool threads write to it at the same time. It is keyed by
            // dashboard id, so two selected entries with the same id keep one result, which is
            // then listed once for each of those entries.
            Map<String, RetrievalResultDTO> results = new ConcurrentHashMap<>();
            // The join waits for all jobs. Each job catches its own exceptions, so a failure in
            // one resource only drops that resource from the list and does not fail the whole
            // task.
            CompletableFuture.allOf(rerankResults.getSelected().stream()
                    .map(selectedResult -> CompletableFuture.runAsync(() -> {
                        try {
                            Optional<RetrievalResultDTO> retrievalResultDTO = DashboardBIInfoHelper.buildRenderInfo(selectedResult);
                            if (retrievalResultDTO.isPresent()) {
                                RetrievalResultDTO resultDTO = retrievalResultDTO.get();
                                // Conditions are parsed and stored on the DTO before
                                // assembleDescription runs, because getAllWidgetDatas reads them
                                // back from the DTO to compute data under those filters.
                                List<QueryCondition> conditions = getConditions(queryIntention, selectedResult.getDashboard());
                                FineLoggerFactory.getLogger().info("[AssetRenderTask] query: {}, ai condition parse result: {}", queryIntention.getQuery(), conditions);
                                ControllerResultParser resultParser = new ControllerResultParser(selectedResult.getDashboard());
                                assembleConditions(resultDTO, resultParser.parse(conditions));
                                assembleDescription(resultDTO, selectedResult, context.getUserAuthority(), queryIntention, conditions);
                                // Only resources with render info are stored; the rest are skipped
                                // without any message to the client.
                                results.put(selectedResult.getDashboard().getId(), resultDTO);
                            }
                        } catch (Exception e) {
                            FineLoggerFactory.getLogger().error("[AssetRenderTask] Error executing dashboard render", e);
                        }
                    }, conversationThreadPool.getExecutor())).toArray(CompletableFuture[]::new))
                    .join();

            // Rebuilds the list in rerank order, since jobs finish in any order and the map keeps
            // none; ids without a result are filtered out.
            List<RetrievalResultDTO> resultList = rerankResults.getSelected().stream()
                    .map(selectedResult -> results.get(selectedResult.getDashboard().getId()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // Sent even when the list is empty, for example when every resource failed.
            context.getSseEmitter().send(SseEmitter.event()
                    .id(UUID.randomUUID().toString())
                    .data(buildTaskDataResponse(queryId, TaskStatus.PROCESSING, RetrievalResponseDTO.buildDataResponse(resultList, RetrievalResponseDTO.Type.CHART))));
        } else {
            FineLoggerFactory.getLogger().error("[AssetRenderTask] No rerankResults or queryIntention in context, queryId: {}", queryId);
            context.getSseEmitter().send(SseEmitter.event()
                    .id(UUID.randomUUID().toString())
                    .data(buildTaskDataResponse(queryId, TaskStatus.FAIL, RetrievalResponseDTO.buildStringData("[AssetRenderTask] No rerankResults or queryIntention found"))));
        }
    }

    /**
     * Computes all widget data, picks the highlight set (widgets named by the reranker) and the
     * filtered set, strips field values from the metadata, and stores the analyser's description.
     * Any exception is logged, and this method then sets no description, so the render result is
     * still sent.
     */
    private void assembleDescription(RetrievalResultDTO resultDTO, RerankResult.SelectedResult selectedResult, UserAuthority user, QueryIntention intention, List<QueryCondition> conditions) {
        try {
            Map<String, ChartDataBean> allWidgetDatas = getAllWidgetDatas(resultDTO, selectedResult, user);
            // distinct() keeps toMap from throwing on a repeated widget id. Ids with missing data,
            // or data that failed to convert to null, are dropped because toMap also rejects null
            // values.
            Map<String, ChartDataBean> highlightWidgetDatas = selectedResult.getWidgetIds().stream()
                    .distinct()
                    .filter(id -> allWidgetDatas.get(id) != null)
                    .collect(Collectors.toMap(Function.identity(), allWidgetDatas::get));
            Map<String, ChartDataBean> filteredWidgetDatas = getFilteredWidgetDatas(allWidgetDatas, resultDTO);
            // Mutates the shared dashboard metadata, so it runs only after getConditions and
            // ControllerResultParser have used it. The metadata handed to the analyser therefore
            // carries no field values.
            clearFieldDataInMata(selectedResult.getDashboard());
            FineLoggerFactory.getLogger().info("[AssetRenderTask] query: {}, highlight widget datas: {}, filtered widget datas: {}",
                    intention.getQuery(), highlightWidgetDatas, filteredWidgetDatas);
            String description = searchingModule.getResultAnalyser().analyse(intention, selectedResult.getDashboard(), highlightWidgetDatas, filteredWidgetDatas, conditions);
            resultDTO.setDescription(description);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[AssetRenderTask] assembleDescription error");
        }
    }

    /**
     * For a published dashboard, keeps data for the widgets tied to condition controls. If none of
     * those have data, it falls back to getTopNWidgetDatas. Any other type returns all data
     * unchanged, including null entries. An empty map or a null DTO gives an empty map.
     */
    private Map<String, ChartDataBean> getFilteredWidgetDatas(Map<String, ChartDataBean> allWidgetDatas, RetrievalResultDTO resultDTO) {
        if (CollectionUtils.isEmptyMap(allWidgetDatas) || resultDTO == null) {
            return new HashMap<>();
        }
        if (resultDTO.getType() == RetrievalResultDTO.Type.PUBLISH_DASHBOARD) {
            RetrievalPubDashboardResultDTO dashboardResultDTO = (RetrievalPubDashboardResultDTO) resultDTO;
            Set<String> conditionControlWidgetIds = DashboardBIInfoHelper.getConditionControlWidgetIds(dashboardResultDTO);
            Map<String, ChartDataBean> filteredWidgetDatas = conditionControlWidgetIds.stream()
                    .filter(id -> allWidgetDatas.get(id) != null)
                    .collect(Collectors.toMap(Function.identity(), allWidgetDatas::get));
            if (CollectionUtils.isEmptyMap(filteredWidgetDatas)) {
                filteredWidgetDatas = getTopNWidgetDatas(allWidgetDatas);
            }
            return filteredWidgetDatas;
        } else {
            return allWidgetDatas;
        }
    }

    /**
     * Which widgets are taken depends on HashMap iteration order, not on any score. Entries with
     * null data, empty field data or an empty first field list are skipped.
     */
    private Map<String, ChartDataBean> getTopNWidgetDatas(Map<String, ChartDataBean> allWidgetDatas) {
        Map<String, ChartDataBean> topNWidgetDatas = new HashMap<>();
        for (Map.Entry<String, ChartDataBean> entry : allWidgetDatas.entrySet()) {
            ChartDataBean value = entry.getValue();
            if (value != null && CollectionUtils.isNotEmpty(value.getFieldData()) && CollectionUtils.isNotEmpty(value.getFieldData().get(0))) {
                topNWidgetDatas.put(entry.getKey(), value);
            }
            // The check comes after the put, so at most 10 entries are collected; for example,
            // with 15 usable widgets the loop stops right after the tenth put.
            if (topNWidgetDatas.size() >= 10) {
                break;
            }
        }
        return topNWidgetDatas;
    }

    private void clearFieldDataInMata(SubjectResourceMetaInfo dashboard) {
        CollectionUtils.ensureNotNull(dashboard.getChartWidgetInfos())
                .forEach(widget -> CollectionUtils.ensureNotNull(widget.getFieldMetas())
                        .forEach(fieldMeta -> fieldMeta.setValues(null)));
    }

    @NotNull
    private Map<String, ChartDataBean> getAllWidgetDatas(RetrievalResultDTO resultDTO, RerankResult.SelectedResult selectedResult, UserAuthority user) throws FineEngineException {
        long start = System.currentTimeMillis();
        Map<String, ChartDataBean> allWidgetDatas = new HashMap<>();
        switch (resultDTO.getType()) {
            case PUBLISH_DASHBOARD:
                RetrievalPubDashboardResultDTO dashboardResultDTO = (RetrievalPubDashboardResultDTO) resultDTO;
                String reportId = selectedResult.getDashboard().getId();
                String subjectId = selectedResult.getDashboard().getSubjectId();
                Map<String, BIResult> widgetResultMap = DashboardBIInfoHelper.calculateReportDataWithoutFilterWidgets(reportId, subjectId, dashboardResultDTO.getConditions(), user);
                widgetResultMap.forEach((widgetId, result) -> allWidgetDatas.put(widgetId, convert(result)));
                break;
            case PUBLISH_WIDGET:
                String widgetId = selectedResult.getDashboard().getId();
                BIResult widgetResult = executorServiceAdapter.getPreViewResultById(widgetId, null, user);
                allWidgetDatas.put(widgetId, convert(widgetResult));
                break;
            default:
                break;
        }
        FineLoggerFactory.getLogger().info("get retrieval result preview data cost {} ms, resource type: {}, resource name: {}.",
                System.currentTimeMillis() - start, resultDTO.getType(), resultDTO.getDisplayName());
        return allWidgetDatas;
    }

    /**
     * Returns null on any parse error instead of throwing, so one bad widget does not stop the
     * others. The highlight and condition-control selections skip these nulls.
     */
    private ChartDataBean convert(BIResult result) {
        try {
            ChatResultData chatResultData = biResultParserResolver.parse(result, null);
            return chatResultData.toChartDataBean();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("parse BIResult error.", e);
            return null;
        }
    }

    /**
     * Only published dashboards carry conditions; the parsed map is ignored for every other result
     * type.
     */
    private void assembleConditions(RetrievalResultDTO resultDTO, Map<String, Object> conditions) {
        if (resultDTO.getType() == RetrievalResultDTO.Type.PUBLISH_DASHBOARD) {
            RetrievalPubDashboardResultDTO dashboardResultDTO = (RetrievalPubDashboardResultDTO) resultDTO;
            dashboardResultDTO.setConditions(conditions);
        }
    }

    // Conditions are only parsed for non-widget resources that have filter infos
    private List<QueryCondition> getConditions(QueryIntention intention, SubjectResourceMetaInfo metaInfo) {
        if (metaInfo.getResourceType() == SubjectResourceType.WIDGET
                || CollectionUtils.isEmpty(metaInfo.getFilterInfos())) {
            return new ArrayList<>();
        }
        // Conditions with neither a range value nor a normal value are dropped, so the returned
        // list holds only conditions that set a value.
        return searchingModule.getQueryConditionParser().parse(metaInfo, intention).stream()
                .filter(i -> i.getRangeValue() != null || i.getNormalValue() != null)
                .collect(Collectors.toList());
    }
}
