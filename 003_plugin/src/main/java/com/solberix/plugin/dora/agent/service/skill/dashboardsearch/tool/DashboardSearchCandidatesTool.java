/*
 * Answers a natural-language dashboard search made as an agent tool call, and returns candidate
 * dashboards that already carry their chart, tab, filter, combination and metric-conflict
 * metadata. The call method loads a fresh search context into the skill's shared state and
 * resolves the optional datasource scope to entry ids. It then has the query interpreter build an
 * intention and try to match a configured scenario alias. A scenario hit on scoped, authorized
 * entries builds candidates straight from the metadata service. Otherwise the meta searcher runs,
 * and its results are cut down in place, first to the scope and then to the resource ids the user
 * may access, before being mapped to candidate maps. Apart from a blank query, missing preload
 * data or an exception, every outcome is a success whose payload holds candidates, code and
 * message.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.plugin.chat.dashboard.api.DashboardSearchingModule;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.dto.scenario.DashboardScenarioDTO;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FieldMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FilterWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.TabWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetAssociation;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.service.DashboardMetaService;
import com.solberix.plugin.chat.dashboard.session.DashboardPreloadData;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchContext;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchContextLoader;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Search for dashboards and return candidates with full metadata.
 * Runs the full search pipeline internally; each candidate includes
 * widgets, tabs, filterWidgets, combinations, and dimensionConflicts
 * so that downstream tools can select widgets without
 * a separate metadata call.
 */
@AutoBind
public class DashboardSearchCandidatesTool implements Tool {
    /**
     * Key under which each call stores its freshly loaded search context in the skill's shared
     * state, and under which the same call reads it back.
     */
    public static final String DASHBOARD_SEARCH_CONTEXT_KEY = "dashboard_search_ctx";

    /**
     * Collaborators are looked up from the conversation context once, when the tool instance is
     * built. The searching module supplies both the query interpreter and the meta searcher.
     */
    protected final DashboardSearchingModule searchingModule = ConversationContext.getBean(DashboardSearchingModule.class);
    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    protected final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
    protected final DashboardMetaService dashboardMetaService = ConversationContext.getBean(DashboardMetaService.class);
    protected final DashboardSearchContextLoader dashboardSearchContextLoader = ConversationContext.getBean(DashboardSearchContextLoader.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // Declared read-only. The description tells the model that candidates already hold widget
        // metadata, so no follow-up metadata call is needed.
        return new ToolDefinition("dashboard.search_candidates",
                "Dashboard Search Candidates",
                "Search dashboard candidates. Each result includes full widget metadata " +
                        "(widgets, tabs, filterWidgets, combinations, dimensionConflicts) for downstream " +
                        "widget selection without a separate metadata call.",
                inputSchema(), Collections.emptyMap(),
                ToolAnnotations.builder().readOnlyHint(true).build());
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            Map<String, Object> args = request.getArguments();
            String query = stringArg(args, "query");
            // A missing or non-list datasourceIds value arrives here as an empty list. Whether
            // scoping applies is decided separately below, from whether the key is present.
            List<String> datasourceIds = listStringArg(args, "datasourceIds");

            // A blank query is rejected as a failure, not as an empty candidate list, before any
            // context loading or model call happens.
            if (query == null || query.trim().isEmpty()) {
                return ToolResult.failure("query is required");
            }

            // Loading runs on every call and replaces whatever was stored under the key, so the
            // preload data read next belongs to this call.
            initDashboardSearchContext(context);

            DashboardSearchContext searchContext = context == null
                    ? null
                    : (DashboardSearchContext) context.getShared(DASHBOARD_SEARCH_CONTEXT_KEY);
            DashboardPreloadData preloadData = searchContext == null
                    ? null
                    : searchContext.getPreloadData();
            // Without preload data, neither authorization nor scope can be checked, so the call
            // fails instead of searching unfiltered.
            if (preloadData == null) {
                return ToolResult.failure("当前技能未初始化仪表板检索上下文");
            }
            Set<String> authorizedEntryIds = preloadData.getAuthorizedEntryIds() == null
                    ? Collections.emptySet()
                    : preloadData.getAuthorizedEntryIds();
            // Scoping turns on whenever the key is present, even with an empty or non-list value.
            // For example, datasourceIds=[] yields EMPTY_SCOPE, while omitting the key searches
            // everything the user may see.
            boolean skillScopeEnabled = args.containsKey("datasourceIds");
            if (skillScopeEnabled && CollectionUtils.isEmpty(datasourceIds)) {
                return noResults(NoResultCode.EMPTY_SCOPE, "技能未配置可搜索的仪表板范围");
            }
            // Three id sets drive the filtering: entry ids in scope, resource (report and widget)
            // ids the user may access, and resource ids published under the scoped entries.
            Set<String> scopedEntryIds = resolveScopedEntryIds(datasourceIds);
            Set<String> authorizedResourceIds = getAuthorizedItemIds(preloadData);
            Set<String> scopedResourceIds = getScopedItemIds(preloadData, scopedEntryIds);

            // Both the interpretation and the scenario match use the session's model config. If
            // the session has none, resolveLlmConfig throws and the catch below turns that into a
            // failure.
            QueryIntention intention = searchingModule.getQueryInterpreter().interpret(query, resolveLlmConfig(context));
            applyScenarioMatch(intention, query, context);
            // A scope exists but maps to no published resources, for example because no node was a
            // dashboard with an entry id, or its entry has no publish info. Nothing could pass the
            // scope filter, so the search is not run.
            if (skillScopeEnabled && CollectionUtils.isEmpty(scopedResourceIds)) {
                FineLoggerFactory.getLogger().info("[DashboardSearchCandidatesTool] scope precheck failed, query={}, datasourceIds={}", query, datasourceIds);
                return noResults(NoResultCode.NO_RESOURCES_IN_SCOPE, "技能配置范围内没有可检索的仪表板");
            }
            // Narrows any scenario-matched entry ids to the scope and returns them. A non-empty
            // result skips the meta searcher entirely.
            Set<String> scopedMatchEntryIds = applySkillScope(intention, scopedEntryIds);
            if (!CollectionUtils.isEmpty(scopedMatchEntryIds)) {
                // scope 命中分支：基于 intention.matchEntryIds 直接出 candidates 返回，仅需按 authorizedEntryIds 做权限过滤。
                scopedMatchEntryIds.retainAll(authorizedEntryIds);
                FineLoggerFactory.getLogger().info("[DashboardSearchCandidatesTool] scope match hit, query={}, matchedEntryIds={}", query, scopedMatchEntryIds);
                // Scenario entries are checked at entry-id level against authorizedEntryIds,
                // unlike the search branch below, which checks resource ids.
                if (CollectionUtils.isEmpty(scopedMatchEntryIds)) {
                    return noResults(NoResultCode.NO_ACCESSIBLE_MATCHES, "搜索到匹配的仪表板，但当前用户无访问权限");
                }
                List<Map<String, Object>> scenarioCandidates = buildScenarioCandidates(scopedMatchEntryIds);
                // Entries whose metadata lookup yields no id are dropped by
                // buildScenarioCandidates, so matches can still vanish here; this is reported the
                // same way as a permission miss.
                if (scenarioCandidates.isEmpty()) {
                    return noResults(NoResultCode.NO_ACCESSIBLE_MATCHES, "搜索到匹配的仪表板，但当前用户无访问权限");
                }
                return success(candidateResult(scenarioCandidates));
            }

            if (skillScopeEnabled) {
                // Restricts the searcher to resources published under the scoped entries.
                // filterScopedResults then re-checks the returned results against the same set.
                intention.setMatchResourceIds(scopedResourceIds);
            }

            QueryMetaResult metaResult = searchingModule.getMetaSearcher().search(intention);
            if (skillScopeEnabled) {
                filterScopedResults(metaResult, preloadData, scopedEntryIds);
            }
            // Counted after the scope filter but before the permission filter, so an empty
            // candidate list can be classified. For example, 3 scoped hits all removed by
            // permission give NO_ACCESSIBLE_MATCHES, while 0 hits give NO_MATCHES.
            int countBeforeAuth = (metaResult == null || CollectionUtils.isEmpty(metaResult.getQueryResults()))
                    ? 0
                    : metaResult.getQueryResults().size();
            // Must run before toCandidateList, because it removes results whose meta is null and
            // the mapping there reads meta without checking.
            filterUnauthorizedResults(metaResult, authorizedResourceIds);
            List<Map<String, Object>> candidates = toCandidateList(metaResult, preloadData);
            if (candidates.isEmpty()) {
                return countBeforeAuth == 0
                        ? noResults(NoResultCode.NO_MATCHES, "未检索到匹配的仪表板")
                        : noResults(NoResultCode.NO_ACCESSIBLE_MATCHES, "搜索到匹配的仪表板，但当前用户无访问权限");
            }

            return success(candidateResult(candidates));
        } catch (Exception e) {
            // Any exception, including a missing model config, becomes a failure carrying its
            // message. The query is re-read from the request only for the log line.
            FineLoggerFactory.getLogger().error("[DashboardSearchCandidatesTool] failed, query={}", stringArg(request.getArguments(), "query"), e);
            return ToolResult.failure(e.getMessage());
        }
    }

    /**
     * Builds a new context on each call, hands it and the skill context to the loader, then
     * publishes it under the shared key. The skill context must be non-null here.
     */
    protected void initDashboardSearchContext(SkillContext context) {
        DashboardSearchContext dashboardSearchContext = new DashboardSearchContext();
        dashboardSearchContextLoader.load(dashboardSearchContext, context);
        context.putShared(DASHBOARD_SEARCH_CONTEXT_KEY, dashboardSearchContext);
    }

    /**
     * Walks from the skill context to the agent context, its session and the session's model
     * config, then converts that config to the bean type the interpreter takes. Any missing link
     * throws IllegalStateException.
     */
    private CopilotLLMConfigBean resolveLlmConfig(SkillContext context) {
        AgentSession session = context == null || context.getAgentContext() == null
                ? null
                : context.getAgentContext().getSession();
        LLMClientConfig config = session == null ? null : session.getLlmConfig();
        if (config == null) {
            throw new IllegalStateException("Agent LLM config is not available in current session");
        }
        return config.toCopilotLLMConfigBean();
    }

    /**
     * 将技能配置的 datasourceIds 中的仪表板节点 ID 解析为 entryId 集合。
     */
    protected Set<String> resolveScopedEntryIds(List<String> datasourceIds) {
        if (CollectionUtils.isEmpty(datasourceIds)) {
            return Collections.emptySet();
        }
        Set<String> scopedEntryIds = new HashSet<>();
        for (String nodeId : datasourceIds) {
            // Each node is resolved inside its own try, so a failing lookup is logged and skipped
            // while the other nodes still count.
            try {
                DataCenterNodeBean node = dataCenterService.getById(nodeId);
                // Only dashboard nodes that carry an entry id contribute. Other node types are
                // ignored silently, so a scope made only of them resolves to an empty set.
                if (node != null
                        && NodeType.DASHBOARD.name().equals(node.getNodeType())
                        && node.getEntryId() != null) {
                    scopedEntryIds.add(node.getEntryId());
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().warn("[DashboardSearchCandidatesTool] failed to resolve nodeId={}", nodeId, e);
            }
        }
        return scopedEntryIds;
    }

    private void filterUnauthorizedResults(QueryMetaResult metaResult, Set<String> authorizedResourceIds) {
        if (metaResult == null || CollectionUtils.isEmpty(metaResult.getQueryResults())) {
            return;
        }
        // With no authorized ids, no result may be shown, so the list is cleared instead of
        // filtered.
        if (CollectionUtils.isEmpty(authorizedResourceIds)) {
            metaResult.getQueryResults().clear();
            return;
        }
        // Filters the searcher's list in place. Entries with a null result or null meta are
        // removed too, which toCandidateList relies on.
        metaResult.getQueryResults().removeIf(result -> result == null || result.getMeta() == null
                || !authorizedResourceIds.contains(result.getMeta().getId()));
    }

    private void filterScopedResults(QueryMetaResult metaResult,
                                     DashboardPreloadData preloadData,
                                     Set<String> scopedEntryIds) {
        if (metaResult == null || CollectionUtils.isEmpty(metaResult.getQueryResults())) {
            return;
        }
        // Recomputed from the same preload data and entry ids that call used for
        // scopedResourceIds, so it yields the same set.
        Set<String> scopedResourceIds = getScopedItemIds(preloadData, scopedEntryIds);
        if (CollectionUtils.isEmpty(scopedResourceIds)) {
            metaResult.getQueryResults().clear();
            return;
        }
        metaResult.getQueryResults().removeIf(result -> result == null || result.getMeta() == null
                || !scopedResourceIds.contains(result.getMeta().getId()));
    }

    /**
     * Maps entry ids to the union of report and widget ids published under them. For example,
     * scope {e1}, where e1 publishes reports [r1] and widgets [w1, w2], gives {r1, w1, w2}. Scoped
     * entries without publish info add nothing.
     */
    protected Set<String> getScopedItemIds(DashboardPreloadData preloadData, Set<String> scopedEntryIds) {
        if (preloadData == null || CollectionUtils.isEmpty(scopedEntryIds)) {
            return Collections.emptySet();
        }
        Map<String, BIPublishInfoBean> publishInfoMap = preloadData.getPublishBIInfoMap();
        if (publishInfoMap == null || publishInfoMap.isEmpty()) {
            return Collections.emptySet();
        }
        // Both id lists of each selected publish info are streamed directly, so they are expected
        // to be non-null here.
        return publishInfoMap.entrySet().stream()
                .filter(entry -> scopedEntryIds.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .flatMap(info -> Streams.concat(info.getPublishReportIds().stream(), info.getPublishWidgetIds().stream()))
                .collect(Collectors.toSet());
    }

    /**
     * Same mapping as getScopedItemIds, but keyed by the preload's authorized entry ids. It turns
     * entry-level permission into the resource-level ids that search results carry.
     */
    protected Set<String> getAuthorizedItemIds(DashboardPreloadData preloadData) {
        if (preloadData == null || CollectionUtils.isEmpty(preloadData.getAuthorizedEntryIds())) {
            return Collections.emptySet();
        }
        Map<String, BIPublishInfoBean> publishInfoMap = preloadData.getPublishBIInfoMap();
        if (publishInfoMap == null || publishInfoMap.isEmpty()) {
            return Collections.emptySet();
        }
        return publishInfoMap.entrySet().stream()
                .filter(entry -> preloadData.getAuthorizedEntryIds().contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .flatMap(info -> Streams.concat(
                        info.getPublishReportIds().stream(),
                        info.getPublishWidgetIds().stream()
                ))
                .collect(Collectors.toSet());
    }

    private void applyScenarioMatch(QueryIntention queryIntention, String query, SkillContext context) {
        // Aliases come from conversation configuration. With none configured, the intention is
        // left untouched and no model call is made.
        List<DashboardScenarioDTO> aliases = conversationConfigService.getDashboardAliases();
        if (CollectionUtils.isEmpty(aliases)) {
            return;
        }

        Map<String, Set<String>> aliasMap = new HashMap<>();
        for (DashboardScenarioDTO alias : aliases) {
            if (alias == null || alias.getScenario() == null || CollectionUtils.isEmpty(alias.getEntryIds())) {
                continue;
            }
            // Aliases that share a scenario name merge into one set. For example, two aliases with
            // the same name and entry ids [e1] and [e2] become that name mapped to {e1, e2}.
            aliasMap.computeIfAbsent(alias.getScenario(), key -> new HashSet<>())
                    .addAll(alias.getEntryIds());
        }
        if (aliasMap.isEmpty()) {
            return;
        }
        // The interpreter picks one of the scenario names using the model. A null answer, or a
        // name that is not one of the keys, is ignored.
        String matchedScenario = searchingModule.getQueryInterpreter()
                .matchScenario(new ArrayList<>(aliasMap.keySet()), query, resolveLlmConfig(context));
        if (matchedScenario != null && aliasMap.containsKey(matchedScenario)) {
            // The merged set becomes the intention's match entries, which applySkillScope and the
            // scenario branch in call then read.
            queryIntention.setMatchEntryIds(aliasMap.get(matchedScenario));
        }
    }

    private Set<String> applySkillScope(QueryIntention queryIntention, Set<String> scopedEntryIds) {
        // Without a scope, the intention's own match set is returned unchanged, so a scenario hit
        // reaches the scenario branch unrestricted.
        if (queryIntention == null || CollectionUtils.isEmpty(scopedEntryIds)) {
            return queryIntention == null ? Collections.emptySet() : queryIntention.getMatchEntryIds();
        }
        Set<String> matchEntryIds = queryIntention.getMatchEntryIds();
        if (CollectionUtils.isEmpty(matchEntryIds)) {
            return Collections.emptySet();
        }
        // Copies the set before intersecting, so the alias set is not altered. For example,
        // matches {e1, e2} with scope {e2, e3} give {e2}, which is also written back to the
        // intention. An empty intersection sends call on to the meta searcher, restricted to the
        // scope.
        Set<String> scopedMatches = new HashSet<>(matchEntryIds);
        scopedMatches.retainAll(scopedEntryIds);
        queryIntention.setMatchEntryIds(scopedMatches);
        return scopedMatches;
    }

    // ── candidate assembly ──────────────────────────────────────────────

    protected List<Map<String, Object>> buildScenarioCandidates(Set<String> entryIds) {
        // Scenario candidates carry fixed scores of 1.0 and a scenarioMatch flag because no
        // ranking ran. Their order follows the set's iteration order.
        return entryIds.stream()
                .map(id -> {
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("bm25Score", 1.0);
                    c.put("embedScore", 1.0);
                    c.put("scenarioMatch", true);
                    c.put("entryId", id);
                    try {
                        // Only the first meta returned for the entry is used, both for the basic
                        // fields and for the widget metadata.
                        List<SubjectResourceMetaInfo> metas = dashboardMetaService.getMetaInfoListByEntryId(id);
                        if (!CollectionUtils.isEmpty(metas)) {
                            c.put("id", metas.get(0).getId());
                            c.put("name", metas.get(0).getName());
                            c.put("title", metas.get(0).getTitle());
                            c.put("subjectId", metas.get(0).getSubjectId());
                            c.put("subjectName", metas.get(0).getSubjectName());
                            c.put("resourceType", metas.get(0).getResourceType() != null
                                    ? metas.get(0).getResourceType().name() : null);
                            enrichWithMetadata(c, metas.get(0));
                        }
                    } catch (Exception e) {
                        // A failure is logged and the partly filled map is kept. If it happened
                        // after id was set, the candidate survives without its metadata; if it
                        // happened before, the filter below drops it.
                        FineLoggerFactory.getLogger().warn("[DashboardSearchCandidatesTool] metadata enrichment failed for entryId={}", id, e);
                    }
                    return c;
                })
                .filter(c -> c.get("id") != null)
                .collect(Collectors.toList());
    }

    /**
     * Maps each remaining result one to one, so the list is empty only when the filtered results
     * are. Optional sections such as tags, pathList and highlights are added only when non-empty.
     */
    private List<Map<String, Object>> toCandidateList(QueryMetaResult metaResult, DashboardPreloadData preloadData) {
        if (metaResult == null || CollectionUtils.isEmpty(metaResult.getQueryResults())) {
            return Collections.emptyList();
        }
        return metaResult.getQueryResults().stream()
                .map(r -> {
                    SubjectResourceMetaInfo meta = r.getMeta();
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("id", meta.getId());
                    c.put("name", meta.getName());
                    c.put("title", meta.getTitle());
                    c.put("subjectId", meta.getSubjectId());
                    c.put("subjectName", meta.getSubjectName());
                    c.put("resourceType", meta.getResourceType() != null ? meta.getResourceType().name() : null);
                    if (!CollectionUtils.isEmpty(meta.getTags())) {
                        c.put("tags", meta.getTags());
                    }
                    if (!CollectionUtils.isEmpty(meta.getPathList())) {
                        c.put("pathList", meta.getPathList());
                    }
                    c.put("bm25Score", r.getBm25Score());
                    c.put("embedScore", r.getEmbedScore());
                    if (!CollectionUtils.isEmpty(r.getHighlights())) {
                        // Highlights without a value are dropped, and missing widget or field
                        // names become empty strings.
                        List<Map<String, Object>> highlights = r.getHighlights().stream()
                                .filter(h -> h != null && h.getValue() != null)
                                .map(h -> {
                                    Map<String, Object> hMap = new LinkedHashMap<>();
                                    hMap.put("widgetName", h.getWidgetName() != null ? h.getWidgetName() : "");
                                    hMap.put("field", h.getField() != null ? h.getField() : "");
                                    hMap.put("value", h.getValue());
                                    return hMap;
                                })
                                .collect(Collectors.toList());
                        if (!highlights.isEmpty()) {
                            c.put("highlights", highlights);
                        }
                    }

                    List<Map<String, Object>> textWidgets = toWidgetIdNameList(meta.getTextWidgetInfos());
                    if (!textWidgets.isEmpty()) {
                        c.put("textWidgets", textWidgets);
                    }

                    List<Map<String, Object>> tabWidgets = toWidgetIdNameList(meta.getTabWidgetInfos());
                    if (!tabWidgets.isEmpty()) {
                        c.put("tabWidgets", tabWidgets);
                    }
                    // Looks up the publishing entry, so search candidates can carry entryId the
                    // same way scenario candidates do.
                    enrichWithEntryId(c, meta.getId(), preloadData);
                    enrichWithMetadata(c, meta);
                    return c;
                })
                .collect(Collectors.toList());
    }

    protected void enrichWithEntryId(Map<String, Object> c, String resourceId, DashboardPreloadData preloadData) {
        if (preloadData == null || resourceId == null) {
            return;
        }
        Map<String, BIPublishInfoBean> publishInfoMap = preloadData.getPublishBIInfoMap();
        if (publishInfoMap == null || publishInfoMap.isEmpty()) {
            return;
        }
        // A linear scan in which the first entry listing the resource as a report or widget wins.
        // When several entries publish it, the map's iteration order decides; when none does,
        // entryId stays absent.
        for (Map.Entry<String, BIPublishInfoBean> entry : publishInfoMap.entrySet()) {
            BIPublishInfoBean info = entry.getValue();
            if (info == null) {
                continue;
            }
            List<String> reportIds = info.getPublishReportIds();
            List<String> widgetIds = info.getPublishWidgetIds();
            if ((reportIds != null && reportIds.contains(resourceId))
                    || (widgetIds != null && widgetIds.contains(resourceId))) {
                c.put("entryId", entry.getKey());
                return;
            }
        }
    }

    // ── metadata enrichment (widgets + filters + tabs + combinations) ──

    protected void enrichWithMetadata(Map<String, Object> c, SubjectResourceMetaInfo meta) {
        // Each section is written only when non-empty, so consumers must treat a missing key as an
        // empty list.
        List<ChartWidgetMetaInfo> chartWidgets = CollectionUtils.ensureNotNull(meta.getChartWidgetInfos());
        List<Map<String, Object>> widgets = buildWidgetList(chartWidgets);
        if (!widgets.isEmpty()) {
            c.put("widgets", widgets);
        }

        List<Map<String, Object>> tabs = buildTabList(meta);
        if (!tabs.isEmpty()) {
            c.put("tabs", tabs);
        }

        List<Map<String, Object>> filterWidgets = buildFilterList(meta);
        if (!filterWidgets.isEmpty()) {
            c.put("filterWidgets", filterWidgets);
        }

        List<Map<String, Object>> combinations = buildCombinationList(meta);
        if (!combinations.isEmpty()) {
            c.put("combinations", combinations);
        }

        // Conflicts are computed from the raw chart list, independently of the widget maps built
        // above.
        List<Map<String, Object>> dimensionConflicts = buildDimensionConflicts(chartWidgets);
        if (!dimensionConflicts.isEmpty()) {
            c.put("dimensionConflicts", dimensionConflicts);
        }
    }

    private List<Map<String, Object>> buildWidgetList(List<ChartWidgetMetaInfo> widgets) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ChartWidgetMetaInfo w : widgets) {
            if (w == null || w.getId() == null) {
                continue;
            }
            List<FieldMetaInfo> fields = CollectionUtils.ensureNotNull(w.getFieldMetas());
            // Field names are split by type and kept once each, in first-seen order. Fields of
            // other types or without a name are left out, and an empty category is omitted from
            // the widget map.
            List<String> metrics = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.METRIC && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName)
                    .distinct()
                    .collect(Collectors.toList());
            List<String> dimensions = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DIMENSION && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName)
                    .distinct()
                    .collect(Collectors.toList());
            List<String> dates = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DATE && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName)
                    .distinct()
                    .collect(Collectors.toList());

            Map<String, Object> wMap = new LinkedHashMap<>();
            wMap.put("id", w.getId());
            wMap.put("name", w.getName() != null ? w.getName() : "");
            wMap.put("comment", w.getComment() != null ? w.getComment() : "");
            if (!metrics.isEmpty()) wMap.put("metrics", metrics);
            if (!dimensions.isEmpty()) wMap.put("dimensions", dimensions);
            if (!dates.isEmpty()) wMap.put("dates", dates);
            result.add(wMap);
        }
        return result;
    }

    private List<Map<String, Object>> buildDimensionConflicts(List<ChartWidgetMetaInfo> widgets) {
        // Groups widgets by each metric they show. Each array holds the widget id, its name (empty
        // if missing) and its dimension list, in that order.
        Map<String, List<Object[]>> metricToWidgets = new LinkedHashMap<>();
        for (ChartWidgetMetaInfo w : widgets) {
            if (w == null || w.getId() == null) {
                continue;
            }
            List<FieldMetaInfo> fields = CollectionUtils.ensureNotNull(w.getFieldMetas());
            List<String> metrics = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.METRIC && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName)
                    .distinct()
                    .collect(Collectors.toList());
            // Dimensions are sorted so that the string comparison below ignores their order:
            // [Month, Region] and [Region, Month] count as equal.
            List<String> dimensions = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DIMENSION && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName)
                    .distinct()
                    .sorted()
                    .collect(Collectors.toList());
            for (String metric : metrics) {
                metricToWidgets.computeIfAbsent(metric, k -> new ArrayList<>())
                        .add(new Object[]{w.getId(), w.getName() != null ? w.getName() : "", dimensions});
            }
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, List<Object[]>> entry : metricToWidgets.entrySet()) {
            List<Object[]> infos = entry.getValue();
            // A metric shown by only one widget cannot conflict.
            if (infos.size() < 2) {
                continue;
            }
            // A conflict means the widgets sharing a metric split it by different dimensions. For
            // example, Sales by [Region] in one widget and by [Month] in another is reported,
            // while two widgets both by [Region] are not. Every widget of a conflicting metric is
            // then listed, including those that agree.
            long distinctDims = infos.stream()
                    .map(w -> w[2].toString())
                    .distinct()
                    .count();
            if (distinctDims <= 1) {
                continue;
            }
            List<Map<String, Object>> widgetList = new ArrayList<>();
            for (Object[] info : infos) {
                Map<String, Object> wMap = new LinkedHashMap<>();
                wMap.put("id", info[0]);
                wMap.put("name", info[1]);
                wMap.put("dimensions", info[2]);
                widgetList.add(wMap);
            }
            Map<String, Object> conflict = new LinkedHashMap<>();
            conflict.put("metric", entry.getKey());
            conflict.put("widgets", widgetList);
            result.add(conflict);
        }
        return result;
    }

    private List<Map<String, Object>> buildTabList(SubjectResourceMetaInfo meta) {
        List<TabWidgetMetaInfo> tabs = CollectionUtils.ensureNotNull(meta.getTabWidgetInfos());
        List<Map<String, Object>> result = new ArrayList<>();
        // Each tab container becomes a group that lists its pages by name, with the widget ids
        // each page holds. Null names become empty strings.
        for (TabWidgetMetaInfo tab : tabs) {
            if (tab == null) {
                continue;
            }
            List<Map<String, Object>> tabInfos = new ArrayList<>();
            for (TabWidgetMetaInfo.TabInfo tabInfo : CollectionUtils.ensureNotNull(tab.getTabInfoList())) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("name", tabInfo.getTabName() != null ? tabInfo.getTabName() : "");
                t.put("widgetIds", CollectionUtils.ensureNotNull(tabInfo.getAssociatedWidgetIdList()));
                tabInfos.add(t);
            }
            Map<String, Object> tabMap = new LinkedHashMap<>();
            tabMap.put("name", tab.getName() != null ? tab.getName() : "");
            tabMap.put("tabs", tabInfos);
            result.add(tabMap);
        }
        return result;
    }

    private List<Map<String, Object>> buildFilterList(SubjectResourceMetaInfo meta) {
        List<FilterWidgetMetaInfo> filters = CollectionUtils.ensureNotNull(meta.getFilterInfos());
        List<Map<String, Object>> result = new ArrayList<>();
        // Filters without an id are skipped. range is always written, while field names, data type
        // and values appear only when present.
        for (FilterWidgetMetaInfo f : filters) {
            if (f == null || f.getId() == null) {
                continue;
            }
            Map<String, Object> fMap = new LinkedHashMap<>();
            fMap.put("id", f.getId());
            fMap.put("name", f.getName() != null ? f.getName() : "");
            if (!CollectionUtils.isEmpty(f.getFieldNames())) {
                fMap.put("fieldNames", f.getFieldNames());
            }
            if (f.getFilterDataType() != null) {
                fMap.put("fieldType", f.getFilterDataType().name());
            }
            fMap.put("range", f.isRange());
            if (!CollectionUtils.isEmpty(f.getValues())) {
                fMap.put("values", f.getValues());
            }
            result.add(fMap);
        }
        return result;
    }

    private List<Map<String, Object>> buildCombinationList(SubjectResourceMetaInfo meta) {
        List<WidgetAssociation> associations = CollectionUtils.ensureNotNull(meta.getWidgetAssociationList());
        // Keeps only associations of combination type that have at least one widget id, and
        // reduces each to its widget id list.
        return associations.stream()
                .filter(a -> a != null
                        && a.getAssociationType() == WidgetAssociation.WidgetAssociationType.COMBINATION
                        && !CollectionUtils.isEmpty(a.getWidgetIds()))
                .map(a -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("widgetIds", a.getWidgetIds());
                    return m;
                })
                .collect(Collectors.toList());
    }

    // ── helpers ──────────────────────────────────────────────────────────

    protected List<String> listStringArg(Map<String, Object> args, String key) {
        // A non-list value yields an empty list. Elements are converted with String.valueOf, so a
        // null element becomes the text null and a number becomes its decimal text.
        Object v = args.get(key);
        if (v instanceof List) {
            return ((List<?>) v).stream().map(String::valueOf).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private String stringArg(Map<String, Object> args, String key) {
        // Handles both a null argument map and a missing key by returning null.
        Object v = args == null ? null : args.get(key);
        return v != null ? String.valueOf(v) : null;
    }

    protected ToolResult success(Object data) {
        // Every payload, empty or not, is sent with the same plain text content alongside the
        // structured data.
        return ToolResult.success(data, Collections.singletonList(ToolContent.text("ok")));
    }

    /**
     * The constant's name is written into the payload's code field, so callers can tell why no
     * candidates came back.
     */
    private enum NoResultCode {
        EMPTY_SCOPE,
        NO_RESOURCES_IN_SCOPE,
        NO_MATCHES,
        NO_ACCESSIBLE_MATCHES
    }

    /**
     * An empty outcome is still a success result; only its code and message differ from a normal
     * hit.
     */
    private ToolResult noResults(NoResultCode code, String message) {
        Map<String, Object> result = candidateResult(Collections.emptyList());
        result.put("code", code.name());
        result.put("message", message);
        return success(result);
    }

    /**
     * Gives every payload the same shape: code and message are empty strings when candidates were
     * found, and insertion order keeps candidates first.
     */
    private Map<String, Object> candidateResult(List<Map<String, Object>> candidates) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("candidates", candidates);
        result.put("code", "");
        result.put("message", "");
        return result;
    }

    /**
     * Accepts any widget meta subtype and is used here for text and tab widgets. Null widgets and
     * widgets without an id are skipped.
     */
    private List<Map<String, Object>> toWidgetIdNameList(List<? extends WidgetMetaInfo> widgets) {
        if (CollectionUtils.isEmpty(widgets)) {
            return Collections.emptyList();
        }
        return widgets.stream()
                .filter(w -> w != null && w.getId() != null)
                .map(w -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", w.getId());
                    m.put("name", w.getName() != null ? w.getName() : "");
                    return m;
                })
                .collect(Collectors.toList());
    }

    /**
     * Only query is required; sending datasourceIds at all, even as an empty array, switches
     * scoping on in call.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("query", prop("string", "Natural language query"));
        props.put("datasourceIds", prop("array", "Skill-scoped datasource node IDs (nodeId), converted to entryId server-side"));
        schema.put("properties", props);
        schema.put("required", Arrays.asList("query"));
        return schema;
    }

    private Map<String, Object> prop(String type, String description) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        p.put("description", description);
        return p;
    }
}
