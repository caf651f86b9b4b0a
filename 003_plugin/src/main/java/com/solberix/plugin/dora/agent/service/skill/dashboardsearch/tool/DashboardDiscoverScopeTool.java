/*
 * Read-only agent tool that lists dashboards reachable from a set of datasource nodes. It reads
 * datasourceIds and an optional limit from the arguments, sets up the dashboard search context in
 * the SkillContext, and takes the preloaded authorized entry ids from that context. The inherited
 * resolveScopedEntryIds maps the node ids to entry ids; these are intersected with the authorized
 * set, cut to the limit, and turned into candidates by the inherited buildScenarioCandidates. Any
 * exception is logged and returned as a failure carrying its message.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.plugin.chat.dashboard.session.DashboardPreloadData;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchContext;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@AutoBind
public class DashboardDiscoverScopeTool extends DashboardSearchCandidatesTool {
    /**
     * DEFAULT_LIMIT applies when limit is missing or cannot be parsed; MAX_LIMIT caps whatever the
     * caller requests.
     */
    private static final int DEFAULT_LIMIT = 20;
    private static final int MAX_LIMIT = 50;

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "dashboard.discover_scope",
                "Dashboard Discover Scope",
                "List dashboard metadata within skill-scoped datasource nodes.",
                inputSchema(),
                Collections.emptyMap(),
                ToolAnnotations.builder().readOnlyHint(true).build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            Map<String, Object> args = request.getArguments();
            List<String> datasourceIds = listStringArg(args, "datasourceIds");
            int limit = intArg(args, "limit", DEFAULT_LIMIT);

            // This runs before the shared "dashboard_search_ctx" lookup. If no context or preload
            // data results, the tool fails with a message saying the dashboard search context is
            // not initialized.
            initDashboardSearchContext(context);
            DashboardSearchContext searchContext = context == null
                    ? null
                    : (DashboardSearchContext) context.getShared("dashboard_search_ctx");
            DashboardPreloadData preloadData = searchContext == null ? null : searchContext.getPreloadData();
            if (preloadData == null) {
                return ToolResult.failure("当前技能未初始化仪表板检索上下文");
            }

            Set<String> authorizedEntryIds = preloadData.getAuthorizedEntryIds() == null
                    ? Collections.emptySet()
                    : preloadData.getAuthorizedEntryIds();
            // retainAll changes the resolved set in place, keeping only authorized ids. An empty
            // intersection returns success with an empty list, not a failure.
            Set<String> entryIds = resolveScopedEntryIds(datasourceIds);
            entryIds.retainAll(authorizedEntryIds);
            if (entryIds.isEmpty()) {
                return success(Collections.emptyList());
            }

            List<String> limited = new ArrayList<>(entryIds);
            // The limit is clamped to 1..50, so 0 or a negative gives 1, 80 gives 50 and 20 stays
            // 20. subList keeps the first ids in the set's iteration order, and the LinkedHashSet
            // preserves that order.
            int cappedLimit = Math.max(1, Math.min(limit, MAX_LIMIT));
            if (limited.size() > cappedLimit) {
                limited = limited.subList(0, cappedLimit);
            }
            return success(buildScenarioCandidates(new LinkedHashSet<>(limited)));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DashboardDiscoverScopeTool] failed", e);
            return ToolResult.failure(e.getMessage());
        }
    }

    /**
     * Numbers are truncated by intValue, so 7.9 gives 7. Numeric strings are parsed. Anything
     * else, including null args or text that fails to parse, falls back to the default.
     */
    private int intArg(Map<String, Object> args, String key, int defaultValue) {
        Object value = args == null ? null : args.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Only datasourceIds is required in the schema; limit is optional.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("datasourceIds", prop("array", "Skill-scoped datasource node IDs (nodeId), converted to entryId server-side"));
        props.put("limit", prop("integer", "Maximum dashboards to return"));
        schema.put("properties", props);
        schema.put("required", Arrays.asList("datasourceIds"));
        return schema;
    }

    private Map<String, Object> prop(String type, String description) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        p.put("description", description);
        return p;
    }
}
