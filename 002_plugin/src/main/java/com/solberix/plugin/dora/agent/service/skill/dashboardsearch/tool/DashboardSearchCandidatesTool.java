/*
 * Handles a dashboard search tool call and returns candidate dashboards, each a nested map
 * carrying widget, tab, filter, combination and dimension-conflict metadata. `call` runs the whole
 * flow. It parses and checks the query, weighted terms and embedding, then loads a fresh
 * `DashboardSearchContext` into the skill context's shared store. When `datasourceIds` is given,
 * it may extend the session's preload data with those dashboards. Alias scenario matches are tried
 * first; otherwise the meta searcher runs and its hits are pruned to the skill scope and then to
 * the user's authorized resources. Empty outcomes still return success, carrying a `NoResultCode`
 * name and a message, so callers can tell why nothing matched.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.api.DashboardSearchingModule;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.bean.WeightedTerm;
import com.solberix.plugin.chat.dashboard.bi.helper.PublishInfoHelper;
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
import com.solberix.plugin.chat.dashboard.session.FineDashboardPreloadData;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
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
import com.fr.decision.authority.data.Authority;
import com.fr.log.FineLoggerFactory;
import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The five services below are looked up through `ConversationContext.getBean` once, when an
 * instance is constructed. Every method after that uses those held references.
 */
@AutoBind
public class DashboardSearchCandidatesTool implements Tool {

    /**
     * Shared-store key for the `DashboardSearchContext`. `initDashboardSearchContext` writes it
     * and `call` reads it back at once. When the preload data is extended, the new object is
     * stored into the same context, so later reads of this key see the extended data.
     */
    public static final String DASHBOARD_SEARCH_CONTEXT_KEY = "dashboard_search_ctx";

    /**
     * Supplies both the meta searcher used for ranked search and the query interpreter used for
     * scenario matching.
     */
    protected final DashboardSearchingModule searchingModule =
            ConversationContext.getBean(DashboardSearchingModule.class);
    protected final ConversationConfigService conversationConfigService =
            ConversationContext.getBean(ConversationConfigService.class);
    protected final DataCenterService dataCenterService =
            ConversationContext.getBean(DataCenterService.class);
    protected final DashboardMetaService dashboardMetaService =
            ConversationContext.getBean(DashboardMetaService.class);
    protected final DashboardSearchContextLoader dashboardSearchContextLoader =
            ConversationContext.getBean(DashboardSearchContextLoader.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // Declares the tool's identifier, title, description and input schema, with an empty map
        // in the fifth slot and a read-only hint.
        return new ToolDefinition(
                "dashboard.search_candidates",
                "Dashboard Search Candidates",
                "Search dashboard candidates. Each result includes full widget metadata (widgets, tabs, filterWidgets, combinations, dimensionConflicts) for downstream widget selection without a separate metadata call.",
                inputSchema(),
                java.util.Collections.emptyMap(),
                ToolAnnotations.builder().readOnlyHint(true).build());
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            // All four arguments are parsed before any check runs. A malformed `weightedTerms` or
            // `embeddings` item therefore throws `IllegalArgumentException` here, which the catch
            // below turns into a failure carrying that message, even when the query is also
            // missing.
            Map<String, Object> args = request.getArguments();
            String query = stringArg(args, "query");
            List<String> datasourceIds = listStringArg(args, "datasourceIds");
            List<WeightedTerm> weightedTerms = weightedTermsArg(args);
            Float[] embeddings = embeddingsArg(args);
            if (query == null || query.trim().isEmpty()) {
                return ToolResult.failure("query is required");
            }
            // This tests only that the key is present. An empty list passes, and so does a
            // non-list value, which `weightedTermsArg` parses to an empty list.
            if (!args.containsKey("weightedTerms")) {
                return ToolResult.failure("weightedTerms is required");
            }
            // `embeddingsArg` returns an empty array for an absent key, a non-list value and an
            // empty list alike. All three cases are rejected here.
            if (embeddings.length == 0) {
                return ToolResult.failure("embeddings is required");
            }

            // A new context is built and stored on every call, replacing whatever was under the
            // key before. This must happen before the `getShared` read below.
            initDashboardSearchContext(context);
            DashboardSearchContext searchContext = context == null
                    ? null
                    : (DashboardSearchContext) context.getShared(DASHBOARD_SEARCH_CONTEXT_KEY);
            DashboardPreloadData preloadData = searchContext == null ? null : searchContext.getPreloadData();
            if (preloadData == null) {
                return ToolResult.failure("当前技能未初始化仪表板检索上下文");
            }

            // Scope mode is switched on by the key's presence alone. An empty list, or a non-list
            // value that `listStringArg` turns into an empty list, ends the call right away with
            // `EMPTY_SCOPE`.
            boolean skillScopeEnabled = args.containsKey("datasourceIds");
            if (skillScopeEnabled && CollectionUtils.isEmpty(datasourceIds)) {
                return noResults(NoResultCode.EMPTY_SCOPE, "技能未配置可搜索的仪表板范围");
            }
            // Runs even when scope mode is off. With no ids it yields an empty set, which leaves
            // the scoped sets below empty.
            Set<String> scopedEntryIds = resolveScopedEntryIds(datasourceIds);
            // Only dashboards that resolved are pulled into the preload data. If none resolved,
            // `scopedResourceIds` stays empty and the precheck below returns
            // `NO_RESOURCES_IN_SCOPE`.
            if (skillScopeEnabled && !CollectionUtils.isEmpty(scopedEntryIds)) {
                preloadData = extendPreloadData(preloadData, scopedEntryIds, resolveUserAuthority(context));
                // `extendPreloadData` may return a new object, so the local variable and the
                // shared context are both updated. That keeps the filters below and later readers
                // of the context on the same data.
                searchContext.setPreloadData(preloadData);
            }

            // Authorized entry ids are used to trim scenario matches. The resource ids derived on
            // the next line are used to trim meta-search hits.
            Set<String> authorizedEntryIds = preloadData.getAuthorizedEntryIds() == null
                    ? Collections.emptySet()
                    : preloadData.getAuthorizedEntryIds();
            Set<String> authorizedResourceIds = getAuthorizedItemIds(preloadData);
            // Expands the scoped entries into their published report and widget ids. Those ids are
            // what the searcher returns as `meta.getId()`.
            Set<String> scopedResourceIds = getScopedItemIds(preloadData, scopedEntryIds);

            QueryIntention intention = new QueryIntention();
            intention.setQuery(query);
            intention.setTerms(weightedTerms);
            intention.setEmbeddings(embeddings);
            // Runs before the scope precheck. It may set `matchEntryIds` on the intention, which
            // `applySkillScope` then reads.
            applyScenarioMatch(intention, query, context);
            if (skillScopeEnabled && CollectionUtils.isEmpty(scopedResourceIds)) {
                FineLoggerFactory.getLogger().info(
                        "[DashboardSearchCandidatesTool] scope precheck failed, query={}, datasourceIds={}",
                        query, datasourceIds);
                return noResults(NoResultCode.NO_RESOURCES_IN_SCOPE, "技能配置范围内没有可检索的仪表板");
            }
            // When a scope exists, the scenario matches are cut down to it and written back to the
            // intention. Without a scope, the intention's match ids come back as they were set. A
            // non-empty result short-circuits the meta search entirely.
            Set<String> scopedMatchEntryIds = applySkillScope(intention, scopedEntryIds);
            if (!CollectionUtils.isEmpty(scopedMatchEntryIds)) {
                // Example: scenario entries {A,B,C}, scope {A,B} and authorized {B}.
                // `applySkillScope` gives {A,B`, this line gives {B}, and one candidate is built
                // for B.
                scopedMatchEntryIds.retainAll(authorizedEntryIds);
                FineLoggerFactory.getLogger().info(
                        "[DashboardSearchCandidatesTool] scope match hit, query={}, matchedEntryIds={}",
                        query, scopedMatchEntryIds);
                if (CollectionUtils.isEmpty(scopedMatchEntryIds)) {
                    return noResults(NoResultCode.NO_ACCESSIBLE_MATCHES, "搜索到匹配的仪表板，但当前用户无访问权限");
                }
                // Entries whose metadata lookup fails or finds nothing are dropped, so an empty
                // list here is reported as `NO_ACCESSIBLE_MATCHES` as well.
                List<Map<String, Object>> scenarioCandidates = buildScenarioCandidates(scopedMatchEntryIds);
                if (scenarioCandidates.isEmpty()) {
                    return noResults(NoResultCode.NO_ACCESSIBLE_MATCHES, "搜索到匹配的仪表板，但当前用户无访问权限");
                }
                return success(candidateResult(scenarioCandidates));
            }

            if (skillScopeEnabled) {
                // Narrows the search itself to the scoped resource ids. The hits are still
                // filtered against the scope after the search returns.
                intention.setMatchResourceIds(scopedResourceIds);
            }

            QueryMetaResult metaResult = searchingModule.getMetaSearcher().search(intention);

            if (skillScopeEnabled) {
                filterScopedResults(metaResult, preloadData, scopedEntryIds);
            }
            // Counted after scope filtering but before authorization filtering. This count decides
            // between the two empty outcomes: 0 hits in scope gives `NO_MATCHES`, while 3 hits
            // that are all unauthorized gives `NO_ACCESSIBLE_MATCHES`.
            int countBeforeAuth = (metaResult != null && !CollectionUtils.isEmpty(metaResult.getQueryResults()))
                    ? metaResult.getQueryResults().size() : 0;
            filterUnauthorizedResults(metaResult, authorizedResourceIds);

            List<Map<String, Object>> candidates = toCandidateList(metaResult, preloadData);
            if (candidates.isEmpty()) {
                if (countBeforeAuth == 0) {
                    return noResults(NoResultCode.NO_MATCHES, "未检索到匹配的仪表板");
                }
                return noResults(NoResultCode.NO_ACCESSIBLE_MATCHES, "搜索到匹配的仪表板，但当前用户无访问权限");
            }
            return success(candidateResult(candidates));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[DashboardSearchCandidatesTool] failed, query={}",
                    stringArg(request.getArguments(), "query"),
                    e);
            // Any exception from parsing, context loading, scenario matching or searching ends up
            // here. Its message, such as the argument-validation text, becomes the failure text.
            return ToolResult.failure(e.getMessage());
        }
    }

    /**
     * The loader fills the new context from the skill context. The filled context is then
     * published under `DASHBOARD_SEARCH_CONTEXT_KEY` for `call` to read back.
     */
    protected void initDashboardSearchContext(SkillContext context) {
        DashboardSearchContext dashboardSearchContext = new DashboardSearchContext();
        dashboardSearchContextLoader.load(dashboardSearchContext, context);
        context.putShared(DASHBOARD_SEARCH_CONTEXT_KEY, dashboardSearchContext);
    }

    /**
     * Reads the LLM configuration from the agent session and converts it to the bean form the
     * query interpreter takes. An `IllegalStateException` thrown here propagates to `call`, which
     * returns it as a failure. It is reached only through scenario matching, and only when at
     * least one usable alias exists.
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
     * Maps each trimmed, non-blank id to a dashboard entry id. An id is first looked up as a
     * data-center node of type `DASHBOARD` with a non-blank `entryId`. Failing that, the id itself
     * is accepted if publish subject info exists for it. Lookup errors are logged at info level
     * and that id is skipped. The `LinkedHashSet` keeps first-seen order and collapses duplicates,
     * so two node ids pointing at one entry yield it once.
     */
    protected Set<String> resolveScopedEntryIds(List<String> datasourceIds) {
        if (CollectionUtils.isEmpty(datasourceIds)) {
            return Collections.emptySet();
        }
        Set<String> scopedEntryIds = new LinkedHashSet<>();
        for (String scopeId : datasourceIds) {
            if (scopeId == null || scopeId.trim().isEmpty()) {
                continue;
            }
            String normalizedScopeId = scopeId.trim();
            boolean resolved = false;
            try {
                DataCenterNodeBean node = dataCenterService.getById(normalizedScopeId);
                if (node != null && NodeType.DASHBOARD.name().equals(node.getNodeType())
                        && node.getEntryId() != null && !node.getEntryId().trim().isEmpty()) {
                    scopedEntryIds.add(node.getEntryId());
                    resolved = true;
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().info(
                        "[DashboardSearchCandidatesTool] failed to resolve dashboard node={}",
                        normalizedScopeId);
            }
            try {
                // The fallback runs whenever the node path did not resolve, including when the
                // node lookup threw.
                if (!resolved && PublishInfoHelper.getPublishSubjectInfo(normalizedScopeId).isPresent()) {
                    scopedEntryIds.add(normalizedScopeId);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().info(
                        "[DashboardSearchCandidatesTool] failed to resolve dashboard entry={}",
                        normalizedScopeId);
            }
        }
        return scopedEntryIds;
    }

    /**
     * Copies the preload's three collections into new ordered containers, so the passed-in
     * object's collections are not modified. Authority nodes and publish info are fetched only for
     * scoped entries missing from `publishBIInfoMap`. Example: scope {A,B} and preload holding A
     * gives missing {B}; if B is found and the user may access it, the result lists A and B as
     * published and adds B to the authorized ids. With nothing missing, or on any error, the
     * original object is returned.
     */
    protected DashboardPreloadData extendPreloadData(DashboardPreloadData preloadData,
                                                                  Set<String> scopedEntryIds,
                                                                  UserAuthority userAuthority) {
        if (preloadData == null || CollectionUtils.isEmpty(scopedEntryIds)) {
            return preloadData;
        }
        Map<String, Authority> authorityNodesMap = new LinkedHashMap<>();
        if (preloadData.getAuthorityNodesMap() != null) {
            authorityNodesMap.putAll(preloadData.getAuthorityNodesMap());
        }
        Map<String, BIPublishInfoBean> publishBIInfoMap = new LinkedHashMap<>();
        if (preloadData.getPublishBIInfoMap() != null) {
            publishBIInfoMap.putAll(preloadData.getPublishBIInfoMap());
        }
        Set<String> authorizedEntryIds = new LinkedHashSet<>();
        if (preloadData.getAuthorizedEntryIds() != null) {
            authorizedEntryIds.addAll(preloadData.getAuthorizedEntryIds());
        }

        Set<String> missingEntryIds = scopedEntryIds.stream()
                .filter(entryId -> !publishBIInfoMap.containsKey(entryId))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (missingEntryIds.isEmpty()) {
            return preloadData;
        }
        try {
            Map<String, Authority> scopedAuthorityNodes = PublishInfoHelper.getEntryNodeMap(missingEntryIds);
            Map<String, BIPublishInfoBean> scopedPublishInfos = PublishInfoHelper.getPublishSubjectInfos(scopedAuthorityNodes);
            authorityNodesMap.putAll(scopedAuthorityNodes);
            publishBIInfoMap.putAll(scopedPublishInfos);
            // Without a user authority, newly fetched entries join the publish map but not the
            // authorized set. Their resources then count as in scope but are removed later as
            // unauthorized.
            if (userAuthority != null && !scopedPublishInfos.isEmpty()) {
                authorizedEntryIds.addAll(PublishInfoHelper.filterAuthEntryIds(scopedPublishInfos.keySet(), userAuthority));
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[DashboardSearchCandidatesTool] failed to extend session dashboard preload data",
                    e);
            return preloadData;
        }
        return new FineDashboardPreloadData(authorityNodesMap, publishBIInfoMap, authorizedEntryIds);
    }

    /**
     * Prefers the authority attached to the agent session. Otherwise it returns whatever
     * `McpUserContext` holds for the current call.
     */
    protected UserAuthority resolveUserAuthority(SkillContext context) {
        AgentSession session = context == null || context.getAgentContext() == null
                ? null
                : context.getAgentContext().getSession();
        if (session != null && session.getUserAuthority() != null) {
            return session.getUserAuthority();
        }
        return McpUserContext.get();
    }

    /**
     * Filters the searcher's result list in place. An empty authorized set clears every hit.
     * Otherwise it drops null hits, hits with null meta, and hits whose meta id is not an
     * authorized report or widget id. After this runs, every remaining hit has non-null meta.
     */
    private void filterUnauthorizedResults(QueryMetaResult metaResult, Set<String> authorizedResourceIds) {
        if (metaResult == null || metaResult.getQueryResults() == null
                || metaResult.getQueryResults().isEmpty()) {
            return;
        }
        if (authorizedResourceIds == null || authorizedResourceIds.isEmpty()) {
            metaResult.getQueryResults().clear();
            return;
        }
        metaResult.getQueryResults().removeIf(result ->
                result == null || result.getMeta() == null
                        || !authorizedResourceIds.contains(result.getMeta().getId()));
    }

    /**
     * Recomputes the scoped report and widget ids from the possibly extended preload data and
     * removes out-of-scope hits in place. An empty scoped set clears all hits.
     */
    private void filterScopedResults(QueryMetaResult metaResult,
                                     DashboardPreloadData preloadData,
                                     Set<String> scopedEntryIds) {
        if (metaResult == null || metaResult.getQueryResults() == null
                || metaResult.getQueryResults().isEmpty()) {
            return;
        }
        Set<String> scopedResourceIds = getScopedItemIds(preloadData, scopedEntryIds);
        if (CollectionUtils.isEmpty(scopedResourceIds)) {
            metaResult.getQueryResults().clear();
            return;
        }
        metaResult.getQueryResults().removeIf(result ->
                result == null || result.getMeta() == null
                        || !scopedResourceIds.contains(result.getMeta().getId()));
    }

    /**
     * Returns the union of published report ids and widget ids for every scoped entry that has
     * publish info. Example: entry A with reports [r1] and widgets [w1,w2] gives {r1,w1,w2}.
     * Scoped entries absent from the map contribute nothing, and the result has no defined order.
     */
    protected Set<String> getScopedItemIds(DashboardPreloadData preloadData, Set<String> scopedEntryIds) {
        if (preloadData == null || CollectionUtils.isEmpty(scopedEntryIds)) {
            return Collections.emptySet();
        }
        Map<String, BIPublishInfoBean> publishInfoMap = preloadData.getPublishBIInfoMap();
        if (publishInfoMap == null || publishInfoMap.isEmpty()) {
            return Collections.emptySet();
        }
        return publishInfoMap.entrySet().stream()
                .filter(entry -> scopedEntryIds.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .flatMap(info -> Streams.concat(info.getPublishReportIds().stream(),
                        info.getPublishWidgetIds().stream()))
                .collect(Collectors.toSet());
    }

    /**
     * Same expansion as `getScopedItemIds`, applied to the preload's own authorized entry ids
     * instead of a scope.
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
                .flatMap(info -> Streams.concat(info.getPublishReportIds().stream(),
                        info.getPublishWidgetIds().stream()))
                .collect(Collectors.toSet());
    }

    /**
     * Groups configured aliases by scenario name, merging entry ids when a name repeats. Aliases
     * without a scenario or entry ids are ignored. Example: ("sales",[e1]), ("sales",[e2]),
     * ("hr",[e3]) gives {sales:{e1,e2}, hr:{e3}}. The interpreter picks one name for the query;
     * only a name that is a key is accepted, so "sales" sets match ids {e1,e2}. With no usable
     * alias, neither the interpreter nor the LLM config is touched.
     */
    private void applyScenarioMatch(QueryIntention queryIntention, String query, SkillContext context) {
        List<DashboardScenarioDTO> aliases = conversationConfigService.getDashboardAliases();
        if (CollectionUtils.isEmpty(aliases)) {
            return;
        }
        Map<String, Set<String>> aliasMap = new HashMap<>();
        for (DashboardScenarioDTO alias : aliases) {
            if (alias == null || alias.getScenario() == null || CollectionUtils.isEmpty(alias.getEntryIds())) {
                continue;
            }
            aliasMap.computeIfAbsent(alias.getScenario(), key -> new HashSet<>()).addAll(alias.getEntryIds());
        }
        if (aliasMap.isEmpty()) {
            return;
        }
        String matchedScenario = searchingModule.getQueryInterpreter()
                .matchScenario(new java.util.ArrayList<>(aliasMap.keySet()), query, resolveLlmConfig(context));
        if (matchedScenario != null && aliasMap.containsKey(matchedScenario)) {
            queryIntention.setMatchEntryIds(aliasMap.get(matchedScenario));
        }
    }

    /**
     * Without a scope, this returns the intention's current match ids as they are. With a scope,
     * it stores and returns the intersection; an empty intersection lets `call` fall through to
     * the regular search.
     */
    private Set<String> applySkillScope(QueryIntention queryIntention, Set<String> scopedEntryIds) {
        if (queryIntention == null || CollectionUtils.isEmpty(scopedEntryIds)) {
            return queryIntention == null ? Collections.emptySet() : queryIntention.getMatchEntryIds();
        }
        Set<String> matchEntryIds = queryIntention.getMatchEntryIds();
        if (CollectionUtils.isEmpty(matchEntryIds)) {
            return Collections.emptySet();
        }
        Set<String> scopedMatches = new HashSet<>(matchEntryIds);
        scopedMatches.retainAll(scopedEntryIds);
        queryIntention.setMatchEntryIds(scopedMatches);
        return scopedMatches;
    }

    /**
     * Builds a candidate per scenario-matched entry with fixed scores of 1.0 and `scenarioMatch`
     * set to true. Descriptive fields and metadata come from the first meta record listed for the
     * entry. When the lookup throws or finds nothing, no `id` is set, so the final filter drops
     * that entry.
     */
    protected List<Map<String, Object>> buildScenarioCandidates(Set<String> entryIds) {
        return entryIds.stream().map(id -> {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("bm25Score", 1.0);
            c.put("embedScore", 1.0);
            c.put("scenarioMatch", true);
            c.put("entryId", id);
            try {
                List<SubjectResourceMetaInfo> metas =
                        dashboardMetaService.getMetaInfoListByEntryId(id);
                if (!CollectionUtils.isEmpty(metas)) {
                    c.put("id", metas.get(0).getId());
                    c.put("name", metas.get(0).getName());
                    c.put("title", metas.get(0).getTitle());
                    c.put("subjectId", metas.get(0).getSubjectId());
                    c.put("subjectName", metas.get(0).getSubjectName());
                    c.put("resourceType", metas.get(0).getResourceType() != null ? metas.get(0).getResourceType().name() : null);
                    enrichWithMetadata(c, metas.get(0));
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().warn(
                        "[DashboardSearchCandidatesTool] metadata enrichment failed for entryId={}",
                        id, e);
            }
            return c;
        }).filter(c -> c.get("id") != null).collect(Collectors.toList());
    }

    /**
     * Turns each remaining hit into an ordered map, keeping the searcher's ranking order. The
     * authorization filter has already removed null hits and null metas, so `r.getMeta()` is used
     * directly. Optional keys such as `tags`, `pathList`, `highlights`, `textWidgets` and
     * `tabWidgets` appear only when non-empty.
     */
    private List<Map<String, Object>> toCandidateList(QueryMetaResult metaResult, DashboardPreloadData preloadData) {
        if (metaResult == null || metaResult.getQueryResults() == null
                || metaResult.getQueryResults().isEmpty()) {
            return Collections.emptyList();
        }
        return metaResult.getQueryResults().stream().map(r -> {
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
                // Highlights with a null value are dropped. A missing widget name or field becomes
                // an empty string, so consumers always see all three keys.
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
            // The entry id is looked up in reverse from the resource id. It is placed before the
            // metadata keys, which keeps a stable key order in the serialized map.
            enrichWithEntryId(c, meta.getId(), preloadData);
            enrichWithMetadata(c, meta);
            return c;
        }).collect(Collectors.toList());
    }

    /**
     * 从 preloadData 中反查候选仪表板的 entryId。
     */
    protected void enrichWithEntryId(Map<String, Object> c, String resourceId,
                                     DashboardPreloadData preloadData) {
        // Scans every published entry in map order. The first entry whose report or widget list
        // contains the resource id wins. With no match, the candidate simply has no `entryId` key.
        if (preloadData == null || resourceId == null) {
            return;
        }
        Map<String, BIPublishInfoBean> publishInfoMap = preloadData.getPublishBIInfoMap();
        if (publishInfoMap == null || publishInfoMap.isEmpty()) {
            return;
        }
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

    /**
     * Adds up to five metadata keys, each only when non-empty. The same null-safe chart list feeds
     * both the widget summary and the dimension-conflict check, so the two always describe the
     * same widgets.
     */
    protected void enrichWithMetadata(Map<String, Object> c, SubjectResourceMetaInfo meta) {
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

        List<Map<String, Object>> dimensionConflicts = buildDimensionConflicts(chartWidgets);
        if (!dimensionConflicts.isEmpty()) {
            c.put("dimensionConflicts", dimensionConflicts);
        }
    }

    /**
     * Each chart widget with an id becomes an entry with name and comment defaulting to an empty
     * string. Its named fields are split by type into `metrics`, `dimensions` and `dates`, each
     * de-duplicated in first-seen order. Fields of any other type are not listed.
     */
    private List<Map<String, Object>> buildWidgetList(List<ChartWidgetMetaInfo> widgets) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ChartWidgetMetaInfo w : widgets) {
            if (w == null || w.getId() == null) {
                continue;
            }
            List<FieldMetaInfo> fields = CollectionUtils.ensureNotNull(w.getFieldMetas());
            List<String> metrics = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.METRIC && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName).distinct().collect(Collectors.toList());
            List<String> dimensions = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DIMENSION && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName).distinct().collect(Collectors.toList());
            List<String> dates = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DATE && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName).distinct().collect(Collectors.toList());

            Map<String, Object> wMap = new LinkedHashMap<>();
            wMap.put("id", w.getId());
            wMap.put("name", w.getName() != null ? w.getName() : "");
            wMap.put("comment", w.getComment() != null ? w.getComment() : "");
            if (!metrics.isEmpty()) {
                wMap.put("metrics", metrics);
            }
            if (!dimensions.isEmpty()) {
                wMap.put("dimensions", dimensions);
            }
            if (!dates.isEmpty()) {
                wMap.put("dates", dates);
            }
            result.add(wMap);
        }
        return result;
    }

    /**
     * Groups widgets by the metrics they show. A metric is reported when at least two widgets
     * carry it and their dimension lists differ. Example: w1 shows sales by [region] and w2 shows
     * sales by [region, month], giving "[region]" versus "[month, region]", which is a conflict.
     * If w1 and another widget both used [region], there would be none.
     */
    private List<Map<String, Object>> buildDimensionConflicts(List<ChartWidgetMetaInfo> widgets) {
        Map<String, List<Object[]>> metricToWidgets = new LinkedHashMap<>();
        for (ChartWidgetMetaInfo w : widgets) {
            if (w == null || w.getId() == null) {
                continue;
            }
            List<FieldMetaInfo> fields = CollectionUtils.ensureNotNull(w.getFieldMetas());
            List<String> metrics = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.METRIC && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName).distinct().collect(Collectors.toList());
            List<String> dimensions = fields.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DIMENSION && f.getFieldName() != null)
                    .map(FieldMetaInfo::getFieldName).distinct().sorted().collect(Collectors.toList());
            for (String metric : metrics) {
                metricToWidgets.computeIfAbsent(metric, k -> new ArrayList<>())
                        .add(new Object[]{w.getId(), w.getName() != null ? w.getName() : "", dimensions});
            }
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, List<Object[]>> entry : metricToWidgets.entrySet()) {
            List<Object[]> infos = entry.getValue();
            // A metric carried by only one widget has nothing to conflict with.
            if (infos.size() < 2) {
                continue;
            }
            // Compares the sorted dimension lists through their `toString` text, for example
            // "[month, region]". A count of 1 means every widget splits the metric the same way.
            long distinctDims = infos.stream().map(w -> w[2].toString()).distinct().count();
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

    /**
     * Each non-null tab container becomes its name plus a list of tabs. Each tab carries its name
     * and associated widget ids, with an empty list standing in for null. Names default to an
     * empty string.
     */
    private List<Map<String, Object>> buildTabList(SubjectResourceMetaInfo meta) {
        List<TabWidgetMetaInfo> tabs = CollectionUtils.ensureNotNull(meta.getTabWidgetInfos());
        List<Map<String, Object>> result = new ArrayList<>();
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

    /**
     * Filters without an id are skipped. `fieldNames` and `values` appear only when non-empty, and
     * `fieldType` only when a data type is set. `range` is always written.
     */
    private List<Map<String, Object>> buildFilterList(SubjectResourceMetaInfo meta) {
        List<FilterWidgetMetaInfo> filters = CollectionUtils.ensureNotNull(meta.getFilterInfos());
        List<Map<String, Object>> result = new ArrayList<>();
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

    /**
     * Keeps only associations of type `COMBINATION` that list at least one widget id. Each one is
     * reduced to just its `widgetIds`.
     */
    private List<Map<String, Object>> buildCombinationList(SubjectResourceMetaInfo meta) {
        List<WidgetAssociation> associations = CollectionUtils.ensureNotNull(meta.getWidgetAssociationList());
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

    /**
     * A non-list value yields an empty list. Each element is converted with `String.valueOf`, so a
     * number becomes its text and a null element becomes the text "null".
     */
    protected List<String> listStringArg(Map<String, Object> args, String key) {
        Object v = args.get(key);
        if (v instanceof List) {
            return ((List<?>) v).stream().map(String::valueOf).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Any item that is not a map, lacks a non-blank term, has a non-numeric weight, or has a
     * non-finite weight throws instead of being skipped. Example: {"term":" revenue ","weight":2}
     * becomes ("revenue", 2.0f). A weight of 1e39 overflows to Infinity in `floatValue` and is
     * rejected.
     */
    static List<WeightedTerm> weightedTermsArg(Map<String, Object> args) {
        Object raw = args.get("weightedTerms");
        if (!(raw instanceof List)) {
            return Collections.emptyList();
        }
        List<WeightedTerm> result = new ArrayList<>();
        for (Object item : (List<?>) raw) {
            if (!(item instanceof Map)) {
                throw new IllegalArgumentException("weightedTerms items must be objects");
            }
            Map<?, ?> termMap = (Map<?, ?>) item;
            String term = stringValue(termMap.get("term"));
            Object weightValue = termMap.get("weight");
            if (term == null || term.trim().isEmpty() || !(weightValue instanceof Number)) {
                throw new IllegalArgumentException("weightedTerms items require term and numeric weight");
            }
            float weight = ((Number) weightValue).floatValue();
            if (Float.isNaN(weight) || Float.isInfinite(weight)) {
                throw new IllegalArgumentException("weightedTerms weight must be finite");
            }
            result.add(new WeightedTerm(term.trim(), weight));
        }
        return result;
    }

    /**
     * Converts every element to a float and rejects non-numeric or non-finite values by throwing.
     * Example: [0.1, 2] gives {0.1f, 2.0f}. A non-list value gives an empty array, which `call`
     * reports as missing.
     */
    static Float[] embeddingsArg(Map<String, Object> args) {
        Object raw = args.get("embeddings");
        if (!(raw instanceof List)) {
            return new Float[0];
        }
        List<Float> result = new ArrayList<>();
        for (Object value : (List<?>) raw) {
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException("embeddings items must be numeric");
            }
            float embedding = ((Number) value).floatValue();
            if (Float.isNaN(embedding) || Float.isInfinite(embedding)) {
                throw new IllegalArgumentException("embeddings items must be finite");
            }
            result.add(embedding);
        }
        return result.toArray(new Float[0]);
    }

    /**
     * Keeps null as null, so the caller's blank check can reject it. Anything else is converted to
     * its string form.
     */
    private static String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Tolerates a null argument map, which lets the catch block in `call` log the query safely
     * whatever failed.
     */
    private String stringArg(Map<String, Object> args, String key) {
        Object v = args == null ? null : args.get(key);
        return v != null ? String.valueOf(v) : null;
    }

    /**
     * Wraps the structured data with a single text content item, "ok". Both real hits and
     * `noResults` outcomes go through here.
     */
    protected ToolResult success(Object data) {
        return ToolResult.success(data, Collections.singletonList(ToolContent.text("ok")));
    }

    /**
     * Reasons for an empty candidate list. The constant's name is written into the result's `code`
     * field.
     */
    private enum NoResultCode {
        EMPTY_SCOPE,
        NO_RESOURCES_IN_SCOPE,
        NO_MATCHES,
        NO_ACCESSIBLE_MATCHES
    }

    /**
     * Starts from an empty candidate result and overwrites its blank code and message with the
     * reason.
     */
    private ToolResult noResults(NoResultCode code, String message) {
        Map<String, Object> result = candidateResult(Collections.emptyList());
        result.put("code", code.name());
        result.put("message", message);
        return success(result);
    }

    /**
     * Base payload shape. Real hits keep empty-string `code` and `message`, so consumers can test
     * `code` for emptiness.
     */
    private Map<String, Object> candidateResult(List<Map<String, Object>> candidates) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("candidates", candidates);
        result.put("code", "");
        result.put("message", "");
        return result;
    }

    /**
     * Reduces text or tab widgets to id and name pairs. Widgets without an id are skipped and a
     * missing name becomes an empty string.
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
     * Object schema with four properties. `datasourceIds` is deliberately left out of `required`,
     * because its presence alone is what switches scope mode on in `call`.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("query", prop("string", "Natural language query"));
        props.put("datasourceIds", prop("array", "Skill-scoped datasource node IDs (nodeId), converted to entryId server-side"));
        props.put("weightedTerms", weightedTermsProp());
        props.put("embeddings", prop("array", "Query embedding generated by the caller"));
        schema.put("properties", props);
        schema.put("required", java.util.Arrays.asList("query", "weightedTerms", "embeddings"));
        return schema;
    }

    /**
     * Item schema for a weighted term: an object requiring a string `term` and a numeric `weight`.
     * `weightedTermsArg` enforces the same rules at call time.
     */
    private Map<String, Object> weightedTermsProp() {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("term", prop("string", "Search term"));
        properties.put("weight", prop("number", "Final ES term weight"));
        item.put("properties", properties);
        item.put("required", java.util.Arrays.asList("term", "weight"));
        Map<String, Object> result = prop("array", "全部带权算法词项，以及结合完整查询和当前 Agent 上下文中提供的适用业务知识补充的命名实体与业务词项");
        result.put("items", item);
        return result;
    }

    /**
     * Builds a minimal property schema holding only a type and a description. `weightedTermsProp`
     * adds `items` to the map it returns.
     */
    private Map<String, Object> prop(String type, String description) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        p.put("description", description);
        return p;
    }
}
