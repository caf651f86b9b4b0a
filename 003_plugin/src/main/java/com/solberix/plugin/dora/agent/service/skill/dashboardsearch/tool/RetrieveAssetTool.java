/*
 * Answers a dashboard-search tool call by turning a natural-language query into ranked dashboard
 * results, in stages that each report progress over the SSE emitter as a named step: interpret the
 * query, locate candidates, then rank them. call checks the arguments and the shared search
 * context, then chains executeInterpret, executeSearch and executeRerank. executeSearch can end
 * the chain early through SearchStepResult, either with a failure or with a direct scenario hit
 * that skips the reranker. Candidates are narrowed twice by item ids taken from the preloaded
 * publish map: first to the skill's scoped entries, then to the user's authorized entries. The
 * three service fields are looked up from ConversationContext when the tool is constructed.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.chat.dashboard.api.DashboardSearchingModule;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalResultDTO;
import com.solberix.plugin.chat.dashboard.dto.scenario.DashboardScenarioDTO;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.service.DashboardMetaService;
import com.solberix.plugin.chat.dashboard.session.DashboardPreloadData;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchContext;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchData;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchFeatureToggle;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchResultHelper;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchStepHelper;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 仪表板检索工具。
 *
 */
@AutoBind
public class RetrieveAssetTool implements Tool {

    /** 检索模块总入口 */
    private final DashboardSearchingModule searchingModule =
            ConversationContext.getBean(DashboardSearchingModule.class);
    /**
     * Used only by getMatchResult, to expand scenario-matched entry ids into their meta infos
     * without running the meta search.
     */
    private final DashboardMetaService dashboardMetaService =
             ConversationContext.getBean(DashboardMetaService.class);


    /** 获取配置服务定义*/
    private final ConversationConfigService conversationConfigService =
            ConversationContext.getBean(ConversationConfigService.class);

    /**
     * Returns the same definition for any locale: the name, label and description are fixed
     * strings, and both maps passed in are empty.
     */
    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "retrieveDashboard",
                "检索仪表板",
                "根据自然语言查询召回、过滤并排序仪表板候选结果",
                new HashMap<>(),
                new HashMap<>(),
                ToolAnnotations.builder().build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // A null request or a null argument map becomes an empty map, so the lookups below yield
        // null and the query check rejects the call instead of throwing.
        Map<String, Object> args = request != null && request.getArguments() != null
                ? request.getArguments()
                : Collections.<String, Object>emptyMap();
        String query = (String) args.get("query");
        // toolCallId is only passed on to the SSE step messages, which ties the progress events to
        // this call.
        String toolCallId = (String) args.get("toolCallId");
        // Parsed before validation; an absent or non-iterable value gives an empty set, which the
        // scope check below treats as no configured scope.
        Set<String> scopedEntryIds = parseScopedEntryIds(args);
        // When the toggle disables skill scope, the scoped ids are neither required nor used for
        // filtering; every later stage receives the negated flag as skillScopeEnabled.
        boolean skillScopeDisabled = DashboardSearchFeatureToggle.isSkillScopeDisabled();
        if (query == null || query.trim().isEmpty()) {
            return ToolResult.failure("查询内容不能为空");
        }
        // With scope enabled an empty scope is rejected here, so the stages below can rely on
        // scopedEntryIds being non-empty whenever skillScopeEnabled is true.
        if (!skillScopeDisabled && CollectionUtils.isEmpty(scopedEntryIds)) {
            return ToolResult.failure("当前技能未配置可搜索的仪表板范围");
        }
        try {
            // The search context must already be stored under this key in the skill context; a
            // value of another type throws ClassCastException, which the catch below turns into a
            // generic failure.
            DashboardSearchContext searchContext =
                    (DashboardSearchContext) context.getShared("dashboard_search_ctx");
            // Both parts are required: the preload data supplies the publish and authorization
            // maps used for filtering, and the user profile is handed to the reranker.
            if (searchContext == null || searchContext.getPreloadData() == null
                    || searchContext.getUserProfile() == null) {
                return ToolResult.failure("当前技能未初始化仪表板检索上下文");
            }
            DashboardPreloadData preloadData = searchContext.getPreloadData();
            FineAgentSseEmitter sse = context.getSseEmitter();
            Locale locale = AgentLocaleUtils.resolveLocale(context);

            // Returns null only when scope is enabled and the scoped entries map to no published
            // item ids; by then the interpret step has already been closed as failed on the
            // stream.
            QueryIntention queryIntention = executeInterpret(
                    query, preloadData, scopedEntryIds, !skillScopeDisabled, sse, toolCallId, context, locale
            );
            if (queryIntention == null) {
                return ToolResult.failure("当前技能配置范围内没有可检索的仪表板");
            }

            // The intention may be changed inside this call: matchEntryIds can be narrowed to the
            // scope, and matchResourceIds set to the scoped item ids, before the meta search runs.
            SearchStepResult searchResult = executeSearch(
                    query, queryIntention, preloadData, scopedEntryIds, !skillScopeDisabled,
                    sse, toolCallId, context, locale
            );
            // Terminal results cover both the failures of the locate step and a successful direct
            // scenario hit, which is returned as it is without reranking.
            if (searchResult.isTerminal()) {
                return searchResult.getToolResult();
            }

            return executeRerank(query, queryIntention, searchResult, searchContext, sse, toolCallId, context, locale);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[RetrieveDashboardTool] retrieve failed, query={}", query, e
            );
            return ToolResult.failure("仪表板检索失败");
        }
    }
    /**
     * Opens the first progress step, parses the query into a QueryIntention and applies any
     * configured scenario alias, then closes the step. The scope precheck runs after
     * interpretation, so a scope that maps to no items still costs an interpreter call and a
     * scenario match before the step is ended as failed and null is returned.
     */
    private QueryIntention executeInterpret(String query,
                                            DashboardPreloadData preloadData,
                                            Set<String> scopedEntryIds,
                                            boolean skillScopeEnabled,
                                            FineAgentSseEmitter sse,
                                            String toolCallId,
                                            SkillContext context,
                                            Locale locale) {
        String searchStepName = DashboardSearchStepHelper.nextStepName(
                context, DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Search_Name")
        );
        String searchStepId = DashboardSearchStepHelper.sendStepStart(
                sse, toolCallId, searchStepName,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Search_Start")
        );
        QueryIntention queryIntention = this.searchingModule.getQueryInterpreter().interpret(query);
        // Must follow interpret: it sets matchEntryIds on the fresh intention when a scenario
        // alias matches the query.
        applyScenarioMatch(queryIntention, query);

        // Scoped entry ids may have no publish info, or publish no reports or widgets; either way
        // the item-id set is empty and nothing could pass the later scope filter.
        if (skillScopeEnabled && CollectionUtils.isEmpty(getScopedItemIds(preloadData, scopedEntryIds))) {
            FineLoggerFactory.getLogger().info(
                    "[RetrieveDashboardTool] scope precheck failed, query={}, scopedEntryIds={}",
                    query, scopedEntryIds
            );
            DashboardSearchStepHelper.sendStepProcessing(
                    sse, toolCallId, searchStepId, searchStepName,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Search_Scope_Empty")
            );
            DashboardSearchStepHelper.sendStepEnd(
                    sse, toolCallId, searchStepId, searchStepName, false,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Search_Scope_End")
            );
            return null;
        }

        // The progress text lists the keywords the interpreter extracted, so the user sees what
        // will drive the search.
        DashboardSearchStepHelper.sendStepProcessing(
                sse, toolCallId, searchStepId, searchStepName,
                buildSearchProgress(queryIntention, locale)
        );
        DashboardSearchStepHelper.sendStepEnd(
                sse, toolCallId, searchStepId, searchStepName, true,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Search_End")
        );
        return queryIntention;
    }

    /**
     * Runs the locate step. A scenario hit inside the scope short-circuits to
     * buildScopeMatchResult; otherwise the meta searcher is queried, results are filtered by scope
     * and then by authorization, and the surviving metaResult is handed on with two counts, before
     * and after filtering. Each early exit closes the step as failed and returns a terminal
     * failure.
     */
    private SearchStepResult executeSearch(String query,
                                           QueryIntention queryIntention,
                                           DashboardPreloadData preloadData,
                                           Set<String> scopedEntryIds,
                                           boolean skillScopeEnabled,
                                           FineAgentSseEmitter sse,
                                           String toolCallId,
                                           SkillContext context,
                                           Locale locale) {
        String matchStepName = DashboardSearchStepHelper.nextStepName(
                context, DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Locate_Name")
        );
        String matchStepId = DashboardSearchStepHelper.sendStepStart(
                sse, toolCallId, matchStepName,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Locate_Start")
        );
        // The overview counts every published report and widget in the preload data, not only the
        // scoped ones.
        DashboardSearchStepHelper.sendStepProcessing(
                sse, toolCallId, matchStepId, matchStepName, buildMatchProgressOverview(preloadData)
        );
        // Example: scenario entries {e1, e2} with scope {e2, e3} leave {e2}, which takes the
        // shortcut; with scope {e3} the set is empty and the normal meta search runs. With scope
        // disabled and no scoped ids, a scenario match is used unfiltered.
        Set<String> scopedMatchEntryIds = applySkillScope(queryIntention, scopedEntryIds);
        if (CollectionUtils.isNotEmpty(scopedMatchEntryIds)) {
            FineLoggerFactory.getLogger().info(
                    "[RetrieveDashboardTool] scope match hit, query={}, matchedEntryIds={}",
                    query, scopedMatchEntryIds
            );
            return buildScopeMatchResult(
                    query, queryIntention, scopedMatchEntryIds, preloadData,
                    matchStepId, matchStepName, sse, toolCallId, context, locale
            );
        }

        // Restricts the searcher itself to the scoped items; the scope filter after the search
        // still runs on the returned list.
        if (skillScopeEnabled) {
            Set<String> scopedItemIds = getScopedItemIds(preloadData, scopedEntryIds);
            queryIntention.setMatchResourceIds(scopedItemIds);
        }

        QueryMetaResult metaResult = this.searchingModule.getMetaSearcher().search(queryIntention);
        if (metaResult == null || CollectionUtils.isEmpty(metaResult.getQueryResults())) {
            DashboardSearchStepHelper.sendStepEnd(
                    sse, toolCallId, matchStepId, matchStepName, false,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Locate_No_Match")
            );
            return SearchStepResult.terminal(ToolResult.failure("未检索到匹配的仪表板"));
        }

        // Ids and highlights are collected only for the log line below, before any filtering
        // removes results.
        List<String> resourceIds = metaResult.getQueryResults().stream().map(result -> result.getMeta().getId()).collect(Collectors.toList());
        List<?> highlightInfos = metaResult.getQueryResults().stream().map(QueryMetaResult.QueryResult::getHighlights).collect(Collectors.toList());
        FineLoggerFactory.getLogger().info(
                "[RetrieveDashboardTool] query={}, es result ids={}, highlight infos={}",
                query, resourceIds, highlightInfos
        );
        // Taken before filtering so the no-access message can report how many hits existed before
        // scope and authorization removed them; for example 8 hits that are all unauthorized
        // produce a message built with 8.
        int totalCandidates = metaResult.getQueryResults().size();

        // Both filters mutate the query result list in place with removeIf or clear, so the
        // searcher must return a modifiable list; the scope filter runs first, then authorization.
        if (skillScopeEnabled) {
            this.filterScopedResults(metaResult, preloadData, scopedEntryIds);
        }
        this.filterUnauthorizedResults(metaResult, preloadData);
        if (CollectionUtils.isEmpty(metaResult.getQueryResults())) {
            DashboardSearchStepHelper.sendStepProcessing(
                    sse, toolCallId, matchStepId, matchStepName,
                    DoraI18nUtils.getText(
                            locale,
                            "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Locate_Recalled_No_Auth",
                            totalCandidates
                    )
            );
            DashboardSearchStepHelper.sendStepEnd(
                    sse, toolCallId, matchStepId, matchStepName, false,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Locate_No_Auth")
            );
            return SearchStepResult.terminal(ToolResult.failure("没有可访问的匹配仪表板"));
        }
        List<String> filteredResourceIds = metaResult.getQueryResults().stream().map(result -> result.getMeta().getId()).collect(Collectors.toList());
        FineLoggerFactory.getLogger().info(
                "[RetrieveDashboardTool] query={}, filtered result ids={}",
                query, filteredResourceIds
        );
        // Passed on to the rank step, where it becomes the candidate count shown in the rank
        // progress message.
        int authorizedCandidates = metaResult.getQueryResults().size();
        DashboardSearchStepHelper.sendStepEnd(sse, toolCallId, matchStepId, matchStepName, true, "");
        return SearchStepResult.continueWith(metaResult, totalCandidates, authorizedCandidates);
    }

    /**
     * Handles a direct scenario hit without the meta searcher or the reranker: the matched entries
     * are expanded into metas, filtered by authorization and presented as if ranked. It closes the
     * locate step, then opens and immediately closes a rank step that uses the exact-match start
     * text, and returns a terminal result that is a success when at least one authorized meta
     * remains.
     */
    private SearchStepResult buildScopeMatchResult(String query,
                                                   QueryIntention queryIntention,
                                                   Set<String> scopedMatchEntryIds,
                                                   DashboardPreloadData preloadData,
                                                   String matchStepId,
                                                   String matchStepName,
                                                   FineAgentSseEmitter sse,
                                                   String toolCallId,
                                                   SkillContext context,
                                                   Locale locale) {
        RerankResult rerankResult = getMatchResult(scopedMatchEntryIds, preloadData);
        if (rerankResult == null || CollectionUtils.isEmpty(rerankResult.getSelected())) {
            DashboardSearchStepHelper.sendStepProcessing(
                    sse, toolCallId, matchStepId, matchStepName,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Locate_Scope_No_Auth")
            );
            DashboardSearchStepHelper.sendStepEnd(
                    sse, toolCallId, matchStepId, matchStepName, false,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Locate_No_Auth")
            );
            return SearchStepResult.terminal(ToolResult.failure("没有可访问的匹配仪表板"));
        }

        // Here the candidate count equals the selected count, so the rank progress reports, for
        // example, 3 candidates, 3 selected and 0 similar.
        int authorizedCandidates = rerankResult.getSelected().size();
        DashboardSearchStepHelper.sendStepEnd(sse, toolCallId, matchStepId, matchStepName, true, "");
        String rerankStepName = DashboardSearchStepHelper.nextStepName(
                context, DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Rank_Name")
        );
        String rerankStepId = DashboardSearchStepHelper.sendStepStart(
                sse, toolCallId, rerankStepName,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Rank_Start_Exact")
        );
        DashboardSearchStepHelper.sendStepProcessing(
                sse, toolCallId, rerankStepId, rerankStepName,
                buildRerankProgress(rerankResult, authorizedCandidates, locale)
        );
        DashboardSearchStepHelper.sendStepEnd(
                sse, toolCallId, rerankStepId, rerankStepName, true,
                buildRerankSummary(rerankResult, locale)
        );

        RetrievalResultDTO primary = DashboardSearchResultHelper.buildPrimaryResult(rerankResult);
        // metaResult is left null because no meta search ran on this path.
        DashboardSearchData data = DashboardSearchData.builder()
                .query(query)
                .queryIntention(queryIntention)
                .metaResult(null)
                .rerankResult(rerankResult)
                .primaryResult(primary)
                .candidates(DashboardSearchResultHelper.buildCandidateResults(rerankResult, primary))
                .build();
        // Terminal even though it is a success, so call returns it directly and executeRerank is
        // skipped.
        return SearchStepResult.terminal(ToolResult.success(
                data,
                Collections.<ToolContent>singletonList(ToolContent.text("仪表板搜索完成"))
        ));
    }

    /**
     * Runs the rank step on the filtered meta results with the user profile and the intention. The
     * outcome is graded three ways: selected dashboards give a primary result plus candidates;
     * only similar dashboards give a success that asks for a direction; neither gives a success
     * with a no-result text and a failed step. All three return ToolResult.success, so callers
     * tell them apart by the content text and by which fields of data are set.
     */
    private ToolResult executeRerank(String query,
                                     QueryIntention queryIntention,
                                     SearchStepResult searchResult,
                                     DashboardSearchContext searchContext,
                                     FineAgentSseEmitter sse,
                                     String toolCallId,
                                     SkillContext context,
                                     Locale locale) {
        QueryMetaResult metaResult = searchResult.getMetaResult();
        int totalCandidates = searchResult.getTotalCandidates();
        int authorizedCandidates = searchResult.getAuthorizedCandidates();
        String rerankStepName = DashboardSearchStepHelper.nextStepName(
                context, DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Rank_Name")
        );
        String rerankStepId = DashboardSearchStepHelper.sendStepStart(
                sse, toolCallId, rerankStepName,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Rank_Start")
        );
        RerankResult rerankResult = searchingModule.getReranker().rerank(
                metaResult, searchContext.getUserProfile(), queryIntention
        );

        // Built before the branches so every outcome carries the query, intention, meta result and
        // raw rerank result, even when the reranker returns null.
        DashboardSearchData data = DashboardSearchData.builder()
                .query(query)
                .queryIntention(queryIntention)
                .metaResult(metaResult)
                .rerankResult(rerankResult)
                .build();

        // Selected wins over similar: when both lists are filled, only this branch runs.
        if (rerankResult != null && CollectionUtils.isNotEmpty(rerankResult.getSelected())) {
            rerankResult.getSelected().forEach(s -> FineLoggerFactory.getLogger().info(
                    "[RetrieveDashboardTool] rerank selected, id={}, type={}, name={}, widgetIds={}",
                    s.getDashboard().getId(), s.getDashboard().getResourceType(),
                    s.getDashboard().getName(), s.getWidgetIds()
            ));
            // buildCandidateResults receives the primary result, so the primary must be built
            // first.
            RetrievalResultDTO primaryResult = DashboardSearchResultHelper.buildPrimaryResult(rerankResult);
            List<RetrievalResultDTO> candidates = DashboardSearchResultHelper.buildCandidateResults(
                    rerankResult, primaryResult
            );
            DashboardSearchStepHelper.sendStepProcessing(
                    sse, toolCallId, rerankStepId, rerankStepName,
                    buildRerankProgress(rerankResult, authorizedCandidates, locale)
            );
            DashboardSearchStepHelper.sendStepEnd(
                    sse, toolCallId, rerankStepId, rerankStepName, true,
                    buildRerankSummary(rerankResult, locale)
            );

            // primaryResult and candidates are set only in this branch; the other two outcomes
            // leave them unset.
            data.setPrimaryResult(primaryResult);
            data.setCandidates(candidates);
            return ToolResult.success(data, Collections.<ToolContent>singletonList(ToolContent.text("仪表板搜索完成")));
        }

        // The step still ends as successful here, but its closing text asks the user to confirm a
        // direction instead of naming dashboards.
        if (rerankResult != null && CollectionUtils.isNotEmpty(rerankResult.getSimilar())) {
            DashboardSearchStepHelper.sendStepProcessing(
                    sse, toolCallId, rerankStepId, rerankStepName,
                    buildRerankProgress(rerankResult, authorizedCandidates, locale)
            );
            DashboardSearchStepHelper.sendStepEnd(
                    sse, toolCallId, rerankStepId, rerankStepName, true,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Rank_Need_Confirm")
            );
            return ToolResult.success(data, Collections.<ToolContent>singletonList(ToolContent.text("需要相关方向建议")));
        }

        DashboardSearchStepHelper.sendStepProcessing(
                sse, toolCallId, rerankStepId, rerankStepName,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Rank_No_Result_Processing")
        );
        // Unlike the locate-step exits, this path closes the step as failed yet returns a success,
        // so the agent receives the data and a no-result text rather than an error.
        DashboardSearchStepHelper.sendStepEnd(
                sse, toolCallId, rerankStepId, rerankStepName, false,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Step_Rank_No_Result_End")
        );
        return ToolResult.success(data, Collections.<ToolContent>singletonList(ToolContent.text("未识别到可用结果")));
    }

    /**
     * Builds a RerankResult by hand from scenario entry ids, giving each selected meta an empty
     * widget list, so the result has the same shape as the reranker's output.
     */
    private RerankResult getMatchResult(Set<String> matchEntryIds, DashboardPreloadData preloadData) {
        List<SubjectResourceMetaInfo> matchedMetaInfos = matchEntryIds.stream()
                .map(dashboardMetaService::getMetaInfoListByEntryId)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // No metas for any entry gives null, which buildScopeMatchResult reports as no accessible
        // dashboard.
        if(CollectionUtils.isEmpty(matchedMetaInfos)){
            return null;
        }
        Set<String> authorizedItemIds = getAuthorizedItemIds(preloadData);
        // The authorization filter runs first, then at most the first five authorized metas are
        // kept. The order follows the
        // iteration of matchEntryIds, which is a HashSet when it comes from applySkillScope.
        List<RerankResult.SelectedResult> selectedResults = matchedMetaInfos.stream()
                .filter(metaInfo -> metaInfo != null && authorizedItemIds.contains(metaInfo.getId()))
                .limit(5)
                .map(metaInfo -> new RerankResult.SelectedResult(metaInfo, Collections.emptyList()))
                .collect(Collectors.toList());
        // Metas were found but none is authorized: also null, and reported the same way.
        if (CollectionUtils.isEmpty(selectedResults)) {
            return null;
        }
        RerankResult rerankResult = new RerankResult();
        rerankResult.setSelected(selectedResults);
        return rerankResult;
    }

    /**
     * Accepts any Iterable; anything else, including null or an array, yields an empty set. Items
     * are stringified and trimmed, nulls and blanks are dropped and duplicates collapse, e.g. [" a
     * ", "a", "", null, 7] gives {"a", "7"}.
     */
    private Set<String> parseScopedEntryIds(Map<String, Object> args) {
        Object value = args.get("scopedEntryIds");
        if(!(value instanceof Iterable)){
            return Collections.emptySet();
        }
        Set<String> scopedEntryIds = new HashSet<String>();
        for (Object item : (Iterable<?>) value) {
            if (item == null) {
                continue;
            }
            String entryId = String.valueOf(item).trim();
            if (!entryId.isEmpty()) {
                scopedEntryIds.add(entryId);
            }
        }
        return scopedEntryIds;
    }


    /**
     * Counts distinct report ids and distinct widget ids across all publish infos, skipping null
     * infos; e.g. infos with reports {r1, r2} and {r2, r3} count 3 reports. The text uses the
     * conversation's default language rather than the request locale used by the other step
     * messages, and the two counts are passed as strings.
     */
    private String buildMatchProgressOverview(DashboardPreloadData preloadData) {
        Map<String, BIPublishInfoBean> publishSubjectInfos =
                preloadData == null ? Collections.<String, BIPublishInfoBean>emptyMap()
                        : preloadData.getPublishBIInfoMap();
        int reportNum = publishSubjectInfos.values().stream()
                .filter(Objects::nonNull)
                .map(BIPublishInfoBean::getPublishReportIds)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet())
                .size();
        int widgetNum = publishSubjectInfos.values().stream()
                .filter(Objects::nonNull)
                .map(BIPublishInfoBean::getPublishWidgetIds)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet())
                .size();
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(
                ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(),
                "Fine-Plugin-ChatBI_Asset_Retrieval_Matching",
                new String[]{String.valueOf(reportNum), String.valueOf(widgetNum)}
        );
    }
    /**
     * 场景匹配：将命中的场景映射转换为 QueryIntention.matchEntryIds。
     */
    private void applyScenarioMatch(QueryIntention queryIntention, String query) {
        List<DashboardScenarioDTO> aliases = conversationConfigService.getDashboardAliases();
        if (CollectionUtils.isEmpty(aliases)) {
            return;
        }
        // Aliases that share a scenario name are merged, e.g. (sales, [e1]) and (sales, [e2])
        // become sales -> {e1, e2}; aliases with no scenario or no entry ids are skipped.
        Map<String, Set<String>> aliasMap = new HashMap<String, Set<String>>();
        for (DashboardScenarioDTO alias : aliases) {
            if (alias == null || alias.getScenario() == null || CollectionUtils.isEmpty(alias.getEntryIds())) {
                continue;
            }
            aliasMap.computeIfAbsent(alias.getScenario(), key -> new HashSet<String>()).addAll(alias.getEntryIds());
        }
        if (aliasMap.isEmpty()) {
            return;
        }
        // The interpreter chooses only among the scenario names; a null result or a name not in
        // the map leaves the intention unchanged.
        String matchedScenario = this.searchingModule.getQueryInterpreter().matchScenario(
                new ArrayList<String>(aliasMap.keySet()), query
        );
        if (matchedScenario != null && aliasMap.containsKey(matchedScenario)) {
            queryIntention.setMatchEntryIds(aliasMap.get(matchedScenario));
        }
    }

    /**
     * Narrows the scenario-matched entry ids to the scope and writes the result back into the
     * intention. With no scope it returns the intention's match ids unchanged. An empty
     * intersection is also written back, so the intention no longer carries entries outside the
     * scope.
     */
    private Set<String> applySkillScope(QueryIntention queryIntention, Set<String> scopedEntryIds) {
        if (queryIntention == null || CollectionUtils.isEmpty(scopedEntryIds)) {
            return queryIntention == null ? Collections.emptySet() : queryIntention.getMatchEntryIds();
        }
        Set<String> matchEntryIds = queryIntention.getMatchEntryIds();
        if (CollectionUtils.isEmpty(matchEntryIds)) {
            return Collections.emptySet();
        }
        Set<String> scopedMatches = new HashSet<String>(matchEntryIds);
        scopedMatches.retainAll(scopedEntryIds);
        queryIntention.setMatchEntryIds(scopedMatches);
        return scopedMatches;
    }

    /**
     * Keeps only results whose meta id is a report or widget published by a scoped entry; when the
     * scope yields no item ids, every result is removed.
     */
    private void filterScopedResults(QueryMetaResult metaResult,
                                     DashboardPreloadData preloadData,
                                     Set<String> scopedEntryIds) {
        Set<String> scopedItemIds = getScopedItemIds(preloadData, scopedEntryIds);
        if (CollectionUtils.isEmpty(scopedItemIds)) {
            metaResult.getQueryResults().clear();
            return;
        }
        metaResult.getQueryResults().removeIf(r -> !scopedItemIds.contains(r.getMeta().getId()));
    }

    /**
     * Keeps only results whose meta id belongs to an authorized entry; an empty authorized set
     * removes everything, which executeSearch then reports as no access.
     */
    private void filterUnauthorizedResults(QueryMetaResult metaResult, DashboardPreloadData preloadData) {
        Set<String> authItemIds = getAuthorizedItemIds(preloadData);
        metaResult.getQueryResults().removeIf(r -> !authItemIds.contains(r.getMeta().getId()));
    }

    /**
     * Maps entry ids to item ids through the publish map: each scoped entry adds both its
     * published report ids and its widget ids to one set, and entries without publish info add
     * nothing. Example: e1 publishing reports {r1} and widgets {w1, w2} gives {r1, w1, w2}.
     */
    private Set<String> getScopedItemIds(DashboardPreloadData preloadData, Set<String> scopedEntryIds) {
        if (preloadData == null || CollectionUtils.isEmpty(scopedEntryIds)) {
            return Collections.emptySet();
        }
        final Map<String, BIPublishInfoBean> publishInfoMap = preloadData.getPublishBIInfoMap();
        if(publishInfoMap == null || publishInfoMap.isEmpty()) {
            return Collections.emptySet();
        }
        return publishInfoMap.entrySet().stream()
                .filter(entry -> scopedEntryIds.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .flatMap(info -> Streams.concat(
                        info.getPublishReportIds().stream(),
                        info.getPublishWidgetIds().stream()))
                .collect(Collectors.toSet());
    }

    /**
     * Same mapping as getScopedItemIds but keyed by the preload data's authorized entry ids, so
     * report and widget ids share one set that meta ids are checked against.
     */
    private Set<String> getAuthorizedItemIds(DashboardPreloadData preloadData) {
        if (preloadData == null || CollectionUtils.isEmpty(preloadData.getAuthorizedEntryIds())) {
            return Collections.emptySet();
        }
        final Map<String, BIPublishInfoBean> publishInfoMap = preloadData.getPublishBIInfoMap();
        if(publishInfoMap == null || publishInfoMap.isEmpty()) {
            return Collections.emptySet();
        }
        return publishInfoMap.entrySet().stream()
                .filter(entry -> preloadData.getAuthorizedEntryIds().contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .flatMap(info -> Streams.concat(
                        info.getPublishReportIds().stream(),
                        info.getPublishWidgetIds().stream()))
                .collect(Collectors.toSet());
    }

    /**
     * Prefers the interpreter's tokens and falls back to the original terms; keywords are joined
     * with the Chinese enumeration comma, so tokens [sales, region] become "sales、region". With
     * neither, the message shows only the query.
     */
    private String buildSearchProgress(QueryIntention queryIntention, Locale locale) {
        if (queryIntention == null) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Search_Progress_No_Terms");
        }
        List<String> terms = CollectionUtils.isNotEmpty(queryIntention.getTokens())
                ? queryIntention.getTokens()
                : queryIntention.getOriginalTerms();
        if (CollectionUtils.isEmpty(terms)) {
            return DoraI18nUtils.getText(
                    locale,
                    "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Search_Progress_No_Keywords",
                    queryIntention.getQuery()
            );
        }
        return DoraI18nUtils.getText(
                locale,
                "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Search_Progress_With_Keywords",
                queryIntention.getQuery(),
                String.join("、", terms)
        );
    }

    /**
     * Null or empty lists count as zero, so the message always receives three integers: the
     * candidate count passed in, then the selected and similar sizes.
     */
    private String buildRerankProgress(RerankResult rerankResult, int candidateCount, Locale locale) {
        int selectedCount = rerankResult != null && CollectionUtils.isNotEmpty(rerankResult.getSelected())
                ? rerankResult.getSelected().size()
                : 0;
        int similarCount = rerankResult != null && CollectionUtils.isNotEmpty(rerankResult.getSimilar())
                ? rerankResult.getSimilar().size()
                : 0;
        return DoraI18nUtils.getText(
                locale,
                "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Rank_Progress",
                candidateCount,
                selectedCount,
                similarCount
        );
    }

    /**
     * Names at most the first two selected dashboards; the limit applies before empty names are
     * dropped, so selected names [A, "", C] give just "A". With no usable name, the generic
     * summary is used.
     */
    private String buildRerankSummary(RerankResult rerankResult, Locale locale) {
        if (rerankResult == null || CollectionUtils.isEmpty(rerankResult.getSelected())) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Rank_Summary");
        }
        String names = rerankResult.getSelected().stream()
                .limit(2)
                .map(RerankResult.SelectedResult::getDashboard)
                .map(meta -> meta == null ? null : meta.getName())
                .filter(name -> name != null && !name.isEmpty())
                .collect(Collectors.joining("、"));
        if (names.isEmpty()) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Rank_Summary");
        }
        return DoraI18nUtils.getText(
                locale,
                "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Rank_Summary_With_Names",
                names
        );
    }

    /**
     * Carries the outcome of the locate step: either terminal, holding the ToolResult that call
     * returns as it is, or continuing, holding the filtered metaResult and both candidate counts
     * for the rank step. Terminal results leave metaResult null and both counts zero, so those
     * getters are meaningful only when isTerminal is false.
     */
    private static final class SearchStepResult {

        private final boolean terminal;
        private final ToolResult toolResult;
        private final QueryMetaResult metaResult;
        private final int totalCandidates;
        private final int authorizedCandidates;

        private SearchStepResult(boolean terminal,
                                 ToolResult toolResult,
                                 QueryMetaResult metaResult,
                                 int totalCandidates,
                                 int authorizedCandidates) {
            this.terminal = terminal;
            this.toolResult = toolResult;
            this.metaResult = metaResult;
            this.totalCandidates = totalCandidates;
            this.authorizedCandidates = authorizedCandidates;
        }

        static SearchStepResult terminal(ToolResult toolResult) {
            return new SearchStepResult(true, toolResult, null, 0, 0);
        }

        static SearchStepResult continueWith(QueryMetaResult metaResult, int totalCandidates, int authorizedCandidates) {
            return new SearchStepResult(false, null, metaResult, totalCandidates, authorizedCandidates);
        }

        boolean isTerminal() {
            return terminal;
        }

        ToolResult getToolResult() {
            return toolResult;
        }

        QueryMetaResult getMetaResult() {
            return metaResult;
        }

        int getTotalCandidates() {
            return totalCandidates;
        }

        int getAuthorizedCandidates() {
            return authorizedCandidates;
        }
    }
}
