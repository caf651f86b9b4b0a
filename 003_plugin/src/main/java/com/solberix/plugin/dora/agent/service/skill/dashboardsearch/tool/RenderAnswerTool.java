/*
 * Answers a dashboard search from data gathered earlier in the call arguments. Each reranked
 * selected dashboard is rendered in parallel on the BI calculation pool: its conditions are
 * parsed, its widget data is computed under them, and the searching module's analyser writes its
 * description. Worker tasks write into a shared concurrent map keyed by dashboard id, and the
 * results are then read back in rerank order. The first rendered result's description, plus up to
 * two related names, becomes the answer. Without such a description, a fallback lists matched or
 * similar items. Progress goes out as SSE step start, processing and end messages that share one
 * step id.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.chat.dashboard.api.DashboardSearchingModule;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalPubDashboardResultDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalPubWidgetResultDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalResultDTO;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceType;
import com.solberix.plugin.chat.dashboard.render.ControllerResultParser;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutorServiceAdapter;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardConclusionChartDataFormatter;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchData;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchFeatureToggle;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchStepHelper;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.LlmWidgetSelection;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.RenderAnswerToolData;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@AutoBind
public class RenderAnswerTool implements Tool {
    private final DashboardSearchingModule searchingModule = ConversationContext.getBean(DashboardSearchingModule.class);
    private final WidgetExecutorServiceAdapter executorServiceAdapter = ConversationContext.getBean(WidgetExecutorServiceAdapter.class);
    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);
    /**
     * The executor of this pool runs one render task per selected dashboard in
     * buildRenderedResults, so its capacity bounds how many dashboards are calculated at once.
     */
    private final ConversationThreadPool conversationThreadPool = ConversationThreadPoolManager.BI_CALCULATION.getConversationTreadPool();

    /**
     * The locale argument is ignored: every call builds a new definition with the same fixed name
     * and texts, two empty maps and default annotations.
     */
    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "renderDashboardAnswer",
                "生成仪表板回答",
                "基于命中的仪表板解析条件、读取数据并生成最终回答",
                new HashMap<>(),
                new HashMap<>(),
                ToolAnnotations.builder().build());
    }

    /**
     * A null request or null argument map is treated as an empty map, so either case ends in the
     * missing-data failure below rather than an exception.
     */
    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        Map<String, Object> args = request != null && request.getArguments() != null
                ? request.getArguments() : Collections.emptyMap();
        Object value = args.get("dashboardSearchData");
        String toolCallId = (String) args.get("toolCallId");
        // instanceof is also false for null, so an absent key and a wrong value type both return a
        // failure before any SSE step is started.
        if (!(value instanceof DashboardSearchData)) {
            return ToolResult.failure("dashboardSearchData 缺失");
        }
        DashboardSearchData retrieveData = (DashboardSearchData) value;
        // The selected count is logged as 0 when no rerank result is present; ensureNotNull keeps
        // a null selected list from throwing here.
        FineLoggerFactory.getLogger().info("[RenderDashboardAnswerTool] start, query={}, rerankSelectedCount={}, primaryResult={}",
                retrieveData.getQuery(),
                retrieveData.getRerankResult() == null ? 0 : CollectionUtils.ensureNotNull(retrieveData.getRerankResult().getSelected()).size(),
                retrieveData.getPrimaryResult() == null ? null : retrieveData.getPrimaryResult().getEntryId());
        // Any exception from here on, including SSE send errors, is logged with the query and
        // turned into a generic failure result instead of propagating.
        try {
            Locale locale = AgentLocaleUtils.resolveLocale(context);
            FineAgentSseEmitter sse = context.getSseEmitter();
            String renderStepName = DashboardSearchStepHelper.nextStepName(context,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Render_Name"));
            // The returned step id ties the later processing and end messages to this step, so all
            // three sends must use the same toolCallId and name.
            String renderStepId = DashboardSearchStepHelper.sendStepStart(sse, toolCallId, renderStepName,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Render_Start"));
            // Blocks until every selected dashboard has been rendered or has failed, so the steps
            // below see the final set.
            List<RetrievalResultDTO> renderedCandidates = buildRenderedResults(retrieveData,
                    context.getAgentContext().getUserAuthority());
            FineLoggerFactory.getLogger().info("[RenderDashboardAnswerTool] buildRenderedResults done, renderedCount={}",
                    renderedCandidates.size());
            // The primary is the first rendered result in rerank order. If the top selected
            // dashboard failed or was skipped, the next rendered one takes its place, which the
            // following call logs.
            RetrievalResultDTO renderedPrimary = CollectionUtils.isNotEmpty(renderedCandidates)
                    ? renderedCandidates.get(0)
                    : null;
            logPrimaryFallbackIfNeeded(retrieveData, renderedPrimary);
            String answer = buildAnswer(retrieveData, renderedPrimary, renderedCandidates, locale);
            DashboardSearchStepHelper.sendStepProcessing(sse, toolCallId, renderStepId, renderStepName,
                    buildRenderProgress(renderedPrimary, renderedCandidates, retrieveData, answer, locale));
            DashboardSearchStepHelper.sendStepEnd(sse, toolCallId, renderStepId, renderStepName, true,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Render_End"));
            // When nothing rendered, the candidates from the incoming search data are passed on
            // unchanged and primaryResult stays null.
            RenderAnswerToolData data = RenderAnswerToolData.builder()
                    .answer(answer)
                    .primaryResult(renderedPrimary)
                    .candidates(CollectionUtils.isNotEmpty(renderedCandidates)
                            ? renderedCandidates
                            : retrieveData.getCandidates())
                    .build();
            return ToolResult.success(data, Collections.singletonList(ToolContent.text("仪表板回答生成完成")));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[RenderDashboardAnswerTool] render answer failed, query={}",
                    retrieveData.getQuery(), e);
            return ToolResult.failure("基于仪表板数据生成回答失败");
        }
    }

    /**
     * Returns an empty list when the data, rerank result or query intention is missing, or nothing
     * was selected. Otherwise it runs one async task per selected result and waits on
     * allOf(...).join(). Each task catches its own exceptions, so a failing dashboard only leaves
     * no entry in the map.
     */
    private List<RetrievalResultDTO> buildRenderedResults(DashboardSearchData retrieveData,
                                                          UserAuthority userAuthority) {
        RerankResult rerankResults = retrieveData == null ? null : retrieveData.getRerankResult();
        QueryIntention queryIntention = retrieveData == null ? null : retrieveData.getQueryIntention();
        if (rerankResults == null || queryIntention == null
                || CollectionUtils.isEmpty(rerankResults.getSelected())) {
            return Collections.emptyList();
        }
        // A concurrent map is needed because the tasks write to it from pool threads. Keying by
        // dashboard id means two selected results with the same id share one slot: the last writer
        // wins, and that entry appears twice in the returned list.
        Map<String, RetrievalResultDTO> results = new ConcurrentHashMap<>();
        CompletableFuture.allOf(rerankResults.getSelected().stream()
                .map(selectedResult -> CompletableFuture.runAsync(
                        () -> renderSelectedResult(results, selectedResult, queryIntention, userAuthority, retrieveData),
                        conversationThreadPool.getExecutor()))
                .toArray(CompletableFuture[]::new)).join();
        // Restores rerank order and drops dashboards with no entry. With selected [A, B, C] and B
        // failing, the result is [A, C]. Every selected result must have a dashboard here, because
        // the id lookup has no null guard.
        return rerankResults.getSelected().stream()
                .map(selectedResult -> results.get(selectedResult.getDashboard().getId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The steps must run in this order. The conditions are stored on the DTO first, because widget
     * data loading in assembleDescription reads them back from it. The DTO is stored only after
     * the description step, so readers never see a half-built entry.
     */
    private void renderSelectedResult(Map<String, RetrievalResultDTO> results,
                                      RerankResult.SelectedResult selectedResult,
                                      QueryIntention queryIntention,
                                      UserAuthority userAuthority,
                                      DashboardSearchData retrieveData) {
        try {
            String dashboardId = selectedResult == null || selectedResult.getDashboard() == null
                    ? null : selectedResult.getDashboard().getId();
            FineLoggerFactory.getLogger().info("[RenderDashboardAnswerTool] renderSelectedResult start, dashboardId={}",
                    dashboardId);
            Optional<RetrievalResultDTO> retrievalResultDTO = DashboardBIInfoHelper.buildRenderInfo(selectedResult);
            // An empty render info means the dashboard cannot be rendered; returning leaves no map
            // entry, so it drops out of the candidates.
            if (!retrievalResultDTO.isPresent()) {
                FineLoggerFactory.getLogger().info("[RenderDashboardAnswerTool] renderSelectedResult skip, buildRenderInfo empty, dashboardId={}",
                        dashboardId);
                return;
            }
            RetrievalResultDTO resultDTO = retrievalResultDTO.get();
            List<QueryCondition> conditions = getConditions(queryIntention, selectedResult.getDashboard());
            FineLoggerFactory.getLogger().info("[RenderDashboardAnswerTool] conditions parsed, dashboardId={}, conditionCount={}",
                    dashboardId, conditions.size());
            // This mutates resultDTO for published dashboards only; getAllWidgetDatas later passes
            // dashboardResultDTO.getConditions() into the calculation.
            assembleConditions(resultDTO, selectedResult.getDashboard(), conditions);
            assembleDescription(resultDTO, selectedResult, userAuthority, queryIntention, conditions, retrieveData);
            // assembleDescription swallows its own errors, so a DTO whose description failed is
            // still stored. buildAnswer then falls back if that DTO becomes the primary.
            results.put(selectedResult.getDashboard().getId(), resultDTO);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[RenderDashboardAnswerTool] Error executing dashboard render, dashboard={}",
                    selectedResult == null || selectedResult.getDashboard() == null
                            ? null : selectedResult.getDashboard().getId(), e);
        }
    }

    /**
     * With a primary that has a non-blank description, the answer is the trimmed description. When
     * there are at least two candidates, a related-dashboards header follows, then up to two other
     * candidates as "- name" lines. For rendered [A, B, C, D] with A primary, that is the
     * description, the header, then "- B" and "- C". Otherwise the answer comes from
     * buildFallbackAnswer.
     */
    private String buildAnswer(DashboardSearchData retrieveData,
                               RetrievalResultDTO primaryResult,
                               List<RetrievalResultDTO> renderedCandidates,
                               Locale locale) {
        FineLoggerFactory.getLogger().info("[RenderDashboardAnswerTool] buildAnswer, primaryResult={}, hasDescription={}",
                primaryResult == null ? null : primaryResult.getEntryId(),
                primaryResult != null && StringUtils.isNotBlank(primaryResult.getDescription()));
        if (primaryResult != null && StringUtils.isNotBlank(primaryResult.getDescription())) {
            StringBuilder builder = new StringBuilder(primaryResult.getDescription().trim());
            List<RetrievalResultDTO> candidates = CollectionUtils.isNotEmpty(renderedCandidates)
                    ? renderedCandidates
                    : retrieveData == null ? null : retrieveData.getCandidates();
            if (CollectionUtils.isNotEmpty(candidates) && candidates.size() > 1) {
                // The primary is excluded by reference, not equals, which matches because it is
                // the same object taken from renderedCandidates.
                String related = candidates.stream()
                        .filter(candidate -> candidate != primaryResult)
                        .limit(2)
                        .map(this::formatDashboard)
                        .collect(java.util.stream.Collectors.joining("\n"));
                if (!related.isEmpty()) {
                    builder.append(DoraI18nUtils.getText(locale,
                            "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Related_Dashboards")).append(related);
                }
            }
            return builder.toString();
        }
        // Reached when there is no primary or its description is blank; retrieveData must be
        // non-null here.
        return buildFallbackAnswer(retrieveData.getQuery(), retrieveData.getRerankResult(), locale);
    }

    /**
     * Loads every widget's data and picks the highlight set. The filtered set is left empty when
     * the user picked widgets with @; otherwise it comes from the condition-control widgets. All
     * of it goes to the analyser, whose text becomes the DTO description. Any failure, including a
     * null widget selection, is logged and leaves the description unset.
     */
    private void assembleDescription(RetrievalResultDTO resultDTO,
                                     RerankResult.SelectedResult selectedResult,
                                     UserAuthority userAuthority,
                                     QueryIntention queryIntention,
                                     List<QueryCondition> conditions,
                                     DashboardSearchData retrieveData) {
        try {
            String dashboardId = selectedResult == null || selectedResult.getDashboard() == null
                    ? null : selectedResult.getDashboard().getId();
            Map<String, ChartDataBean> allWidgetDatas = getAllWidgetDatas(resultDTO, selectedResult, userAuthority);
            LlmWidgetSelection focusStrategy = retrieveData.getWidgetSelection();
            Map<String, ChartDataBean> highlightWidgetDatas = getHighlightWidgetDatas(allWidgetDatas, selectedResult, focusStrategy);
            // A user selection narrows the analysis to the user's widgets only, so no
            // condition-driven filtered set is sent alongside.
            Map<String, ChartDataBean> filteredWidgetDatas = focusStrategy.hasUserSelection()
                    ? new HashMap<>()
                    : getFilteredWidgetDatas(allWidgetDatas, resultDTO);
            FineLoggerFactory.getLogger().info(
                    "[RenderDashboardAnswerTool] assembleDescription, dashboardId={}, allWidgetCount={}, highlightWidgetCount={}, filteredWidgetCount={}, focusStrategy={}",
                    dashboardId, allWidgetDatas.size(), highlightWidgetDatas.size(), filteredWidgetDatas.size(), focusStrategy);
            FineLoggerFactory.getLogger().info(
                    "[RenderDashboardAnswerTool] assembleDescription widget keys, dashboardId={}, highlightWidgetIds={}, filteredWidgetIds={}",
                    dashboardId, highlightWidgetDatas.keySet(), filteredWidgetDatas.keySet());
            // This nulls the field values in the selected result's own meta object before
            // analysis, so any later reader of that SubjectResourceMetaInfo no longer sees them.
            clearFieldDataInMeta(selectedResult.getDashboard());
            String description = searchingModule.getResultAnalyser().analyse(queryIntention, selectedResult.getDashboard(),
                    highlightWidgetDatas, filteredWidgetDatas, conditions);
            resultDTO.setDescription(description);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[RenderDashboardAnswerTool] assembleDescription error, dashboard={}",
                    selectedResult == null || selectedResult.getDashboard() == null ? null : selectedResult.getDashboard().getId(), e);
        }
    }

    /**
     * Checked in priority order: selected dashboards, then similar texts, then a default message.
     * Each list is capped at five entries, so 7 selected dashboards yield the query message
     * followed by five "- ..." lines joined with newlines. Similar texts are joined with "、"
     * inside the message.
     */
    private String buildFallbackAnswer(String query, RerankResult rerankResult, Locale locale) {
        if (rerankResult != null && CollectionUtils.isNotEmpty(rerankResult.getSelected())) {
            String matchedDashboards = rerankResult.getSelected().stream()
                    .limit(5)
                    .map(RerankResult.SelectedResult::getDashboard)
                    .map(this::formatDashboard)
                    .collect(java.util.stream.Collectors.joining("\n"));
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Fallback_Matched", query) + matchedDashboards;
        }
        if (rerankResult != null && CollectionUtils.isNotEmpty(rerankResult.getSimilar())) {
            String suggestions = rerankResult.getSimilar().stream()
                    .limit(5)
                    .map(RerankResult.SimilarResult::getText)
                    .collect(java.util.stream.Collectors.joining("、"));
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Fallback_Similar", suggestions);
        }
        return DoraI18nUtils.getText(locale,
                "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Fallback_Default");
    }

    /**
     * Used for the related list in buildAnswer; a null candidate still yields a placeholder line,
     * so joining never fails on a null entry.
     */
    private String formatDashboard(RetrievalResultDTO resultDTO) {
        if (resultDTO == null) {
            return "- Unknown dashboard";
        }
        return "- " + resultDTO.getDisplayName();
    }

    /**
     * Builds a line from name, optional title and path. Name "Sales", title "Sales Q1" and path
     * [Root, Finance] give "- Sales (Sales Q1) [Root/Finance]". The title is skipped when it is
     * empty or equals the name. A null name uses the unnamed text, always looked up in
     * Locale.CHINA rather than the request locale.
     */
    private String formatDashboard(SubjectResourceMetaInfo metaInfo) {
        if (metaInfo == null) {
            return "- Unknown dashboard";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("- ").append(metaInfo.getName() == null ? DoraI18nUtils.getText(Locale.CHINA,
                "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Unnamed_Dashboard") : metaInfo.getName());
        if (metaInfo.getTitle() != null && !metaInfo.getTitle().isEmpty()
                && !metaInfo.getTitle().equals(metaInfo.getName())) {
            builder.append(" (").append(metaInfo.getTitle()).append(")");
        }
        if (CollectionUtils.isNotEmpty(metaInfo.getPathList())) {
            builder.append(" [").append(String.join("/", metaInfo.getPathList())).append("]");
        }
        return builder.toString();
    }

    /**
     * Only published dashboards get parsed controller conditions; the cast relies on the type tag
     * matching the DTO subclass. Other types keep no conditions.
     */
    private void assembleConditions(RetrievalResultDTO resultDTO, SubjectResourceMetaInfo metaInfo, List<QueryCondition> conditions) {
        if (resultDTO.getType() == RetrievalResultDTO.Type.PUBLISH_DASHBOARD) {
            RetrievalPubDashboardResultDTO dashboardResultDTO = (RetrievalPubDashboardResultDTO) resultDTO;
            ControllerResultParser controllerResultParser = new ControllerResultParser(metaInfo);
            dashboardResultDTO.setConditions(controllerResultParser.parse(conditions));
        }
    }

    /**
     * Parses conditions only for non-widget resources that have filter infos, and keeps those with
     * a range or a normal value. Any other case, including null meta, gives an empty list.
     */
    private List<QueryCondition> getConditions(QueryIntention intention, SubjectResourceMetaInfo metaInfo) {
        if (metaInfo != null && metaInfo.getResourceType() != SubjectResourceType.WIDGET
                && !CollectionUtils.isEmpty(metaInfo.getFilterInfos())) {
            List<QueryCondition> conditions = searchingModule.getQueryConditionParser().parse(metaInfo, intention);
            return conditions.stream()
                    .filter(i -> i.getRangeValue() != null || i.getNormalValue() != null)
                    .collect(java.util.stream.Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Published dashboards get one BIResult per widget id from the helper, computed under the
     * stored conditions. A published widget gets a single preview result keyed by its widget id,
     * and other types get nothing. An exception keeps whatever entries were added before it, and
     * values may be null when convert fails.
     */
    private Map<String, ChartDataBean> getAllWidgetDatas(RetrievalResultDTO resultDTO, RerankResult.SelectedResult selectedResult, UserAuthority userAuthority) {
        Map<String, ChartDataBean> allWidgetDatas = new HashMap<>();
        long startMs = System.currentTimeMillis();
        try {
            // The user's locale feeds the conclusion formatter. A missing authority or an error
            // reading it falls back to null instead of aborting the load.
            Locale locale = null;
            if (userAuthority != null) {
                try {
                    locale = userAuthority.getInfo().userLocale();
                } catch (Exception ignored) {
                    locale = null;
                }
            }
            switch (resultDTO.getType()) {
                case PUBLISH_DASHBOARD:
                    RetrievalPubDashboardResultDTO dashboardResultDTO = (RetrievalPubDashboardResultDTO) resultDTO;
                    Map<String, BIResult> widgetResultMap = DashboardBIInfoHelper.calculateReportDataWithoutFilterWidgets(
                            selectedResult.getDashboard().getId(),
                            selectedResult.getDashboard().getSubjectId(),
                            dashboardResultDTO.getConditions(),
                            userAuthority);
                    for (Map.Entry<String, BIResult> entry : widgetResultMap.entrySet()) {
                        allWidgetDatas.put(entry.getKey(), convert(entry.getValue(), locale));
                    }
                    break;
                case PUBLISH_WIDGET:
                    RetrievalPubWidgetResultDTO widgetResultDTO = (RetrievalPubWidgetResultDTO) resultDTO;
                    BIResult widgetResult = executorServiceAdapter.getPreViewResultById(widgetResultDTO.getWidgetId(), null, userAuthority);
                    allWidgetDatas.put(widgetResultDTO.getWidgetId(), convert(widgetResult, locale));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[RenderDashboardAnswerTool] load widget data failed", e);
        }
        FineLoggerFactory.getLogger().info(
                "[RenderDashboardAnswerTool] getAllWidgetDatas cost {} ms, resourceType={}, dashboardId={}, widgetCount={}",
                System.currentTimeMillis() - startMs,
                resultDTO.getType(),
                selectedResult.getDashboard() == null ? null : selectedResult.getDashboard().getId(),
                allWidgetDatas.size());
        return allWidgetDatas;
    }

    /**
     * Parses the BIResult with a null second argument; a null parse result or any exception yields
     * null. Unless the toggle disables it, the chart bean goes through the conclusion formatter
     * with the raw result and locale.
     */
    private ChartDataBean convert(BIResult result, Locale locale) {
        try {
            ChatResultData chatResultData = biResultParserResolver.parse(result, null);
            if (chatResultData == null) {
                return null;
            }
            if (!DashboardSearchFeatureToggle.isConclusionFormatterDisabled()) {
                return DashboardConclusionChartDataFormatter.format(result, chatResultData.toChartDataBean(), locale);
            }
            return chatResultData.toChartDataBean();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[RenderDashboardAnswerTool] parse BIResult error", e);
            return null;
        }
    }

    /**
     * A user @ selection wins: the highlight set holds only the user's widgets that have data, and
     * algorithm hits are dropped. Otherwise the LLM focus widgets are added unless the toggle
     * disables them, and algorithm hits are added either way. With LLM [w1], algorithm [w2, w3]
     * and data for w1 and w2, the result is {w1, w2}. containsKey also passes entries whose value
     * is null.
     */
    private Map<String, ChartDataBean> getHighlightWidgetDatas(Map<String, ChartDataBean> allWidgetDatas,
                                                               RerankResult.SelectedResult selectedResult,
                                                               LlmWidgetSelection focusStrategy) {
        Map<String, ChartDataBean> highlightWidgetDatas = new HashMap<>();
        if (selectedResult == null) {
            return highlightWidgetDatas;
        }
        List<String> algorithmWidgetIds = CollectionUtils.ensureNotNull(selectedResult.getWidgetIds());
        if (focusStrategy.hasUserSelection()) {
            // 用户使用 @ 精确指定时，只保留用户指定 widget 作为重点
            focusStrategy.getUserSelectedWidgetIds().stream()
                    .filter(allWidgetDatas::containsKey)
                    .forEach(widgetId -> highlightWidgetDatas.put(widgetId, allWidgetDatas.get(widgetId)));
            return highlightWidgetDatas;
        }
        if (!DashboardSearchFeatureToggle.isFocusWidgetFilterDisabled() && focusStrategy.hasLlmFocus()) {
            // LLM @ 映射结果优先级最高，传给分析算法作为重点 widget；
            // 算法命中的 widget 继续保留，避免一次 @ 映射误判导致最终分析丢失关键图表。
            focusStrategy.getLlmFocusWidgetIds().stream()
                    .filter(allWidgetDatas::containsKey)
                    .forEach(widgetId -> highlightWidgetDatas.put(widgetId, allWidgetDatas.get(widgetId)));
        }
        algorithmWidgetIds.stream()
                .filter(allWidgetDatas::containsKey)
                .forEach(widgetId -> highlightWidgetDatas.put(widgetId, allWidgetDatas.get(widgetId)));
        return highlightWidgetDatas;
    }

    /**
     * An empty map or null DTO gives an empty map. For published dashboards the filtered set is
     * the condition-control widgets that have data, or getTopNWidgetDatas when none match. For
     * other types it returns the allWidgetDatas instance itself, so both maps share entries.
     */
    private Map<String, ChartDataBean> getFilteredWidgetDatas(Map<String, ChartDataBean> allWidgetDatas, RetrievalResultDTO resultDTO) {
        if (CollectionUtils.isEmptyMap(allWidgetDatas) || resultDTO == null) {
            return new HashMap<>();
        }
        if (resultDTO.getType() == RetrievalResultDTO.Type.PUBLISH_DASHBOARD) {
            RetrievalPubDashboardResultDTO dashboardResultDTO = (RetrievalPubDashboardResultDTO) resultDTO;
            Set<String> conditionControlWidgetIds = DashboardBIInfoHelper.getConditionControlWidgetIds(dashboardResultDTO);
            Map<String, ChartDataBean> filteredWidgetDatas = conditionControlWidgetIds.stream()
                    .filter(allWidgetDatas::containsKey)
                    .collect(HashMap::new, (map, widgetId) -> map.put(widgetId, allWidgetDatas.get(widgetId)), HashMap::putAll);
            if (CollectionUtils.isEmptyMap(filteredWidgetDatas)) {
                return getTopNWidgetDatas(allWidgetDatas);
            }
            return filteredWidgetDatas;
        }
        return allWidgetDatas;
    }

    /**
     * Takes at most 10 widgets whose first field-data row is non-empty. The size check comes after
     * the put, so the cap is exact. Which ten are taken depends on HashMap iteration order, not on
     * rank.
     */
    private Map<String, ChartDataBean> getTopNWidgetDatas(Map<String, ChartDataBean> allWidgetDatas) {
        Map<String, ChartDataBean> topNWidgetDatas = new HashMap<>();
        for (Map.Entry<String, ChartDataBean> entry : allWidgetDatas.entrySet()) {
            ChartDataBean value = entry.getValue();
            if (value != null && CollectionUtils.isNotEmpty(value.getFieldData())
                    && CollectionUtils.isNotEmpty(value.getFieldData().get(0))) {
                topNWidgetDatas.put(entry.getKey(), value);
            }
            if (topNWidgetDatas.size() >= 10) {
                break;
            }
        }
        return topNWidgetDatas;
    }

    private void clearFieldDataInMeta(SubjectResourceMetaInfo dashboard) {
        CollectionUtils.ensureNotNull(dashboard.getChartWidgetInfos()).forEach(widget ->
                CollectionUtils.ensureNotNull(widget.getFieldMetas()).forEach(fieldMeta -> fieldMeta.setValues(null)));
    }

    /**
     * Only logs, and only when both results exist and their entry ids differ; the returned data is
     * unaffected.
     */
    private void logPrimaryFallbackIfNeeded(DashboardSearchData retrieveData, RetrievalResultDTO renderedPrimary) {
        RetrievalResultDTO expectedPrimary = retrieveData == null ? null : retrieveData.getPrimaryResult();
        if (expectedPrimary == null || renderedPrimary == null) {
            return;
        }
        if (!Objects.equals(expectedPrimary.getEntryId(), renderedPrimary.getEntryId())) {
            FineLoggerFactory.getLogger().info(
                    "[RenderDashboardAnswerTool] Primary dashboard changed after render, expectedEntryId={}, expectedName={}, renderedEntryId={}, renderedName={}",
                    expectedPrimary.getEntryId(),
                    expectedPrimary.getDisplayName(),
                    renderedPrimary.getEntryId(),
                    renderedPrimary.getDisplayName());
        }
    }

    /**
     * Picks the progress text in priority order. A non-blank answer with a rendered primary comes
     * first, then any rendered candidates. Then comes missing data, then cached candidates. Then a
     * non-blank answer with the cached primary, and finally a fallback count.
     */
    private String buildRenderProgress(RetrievalResultDTO renderedPrimary,
                                       List<RetrievalResultDTO> renderedCandidates,
                                       DashboardSearchData retrieveData,
                                       String answer,
                                       Locale locale) {
        if (answer != null && !answer.trim().isEmpty() && renderedPrimary != null) {
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Progress_Render_With_Data",
                    renderedPrimary.getDisplayName());
        }
        if (CollectionUtils.isNotEmpty(renderedCandidates)) {
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Progress_Show_Candidates");
        }
        if (retrieveData == null) {
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Progress_No_Result");
        }
        if (CollectionUtils.isNotEmpty(retrieveData.getCandidates())) {
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Progress_Show_Candidates");
        }
        if (answer != null && !answer.trim().isEmpty() && retrieveData.getPrimaryResult() != null) {
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Progress_Render_With_Cache",
                    retrieveData.getPrimaryResult().getDisplayName());
        }
        // Counts the meta result's query results, using 0 when the meta result or its list is
        // missing or empty.
        int fallbackCount = retrieveData.getMetaResult() != null
                && !CollectionUtils.isEmpty(retrieveData.getMetaResult().getQueryResults())
                ? retrieveData.getMetaResult().getQueryResults().size()
                : 0;
        return DoraI18nUtils.getText(locale,
                "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Progress_Fallback_Count",
                fallbackCount);
    }
}
