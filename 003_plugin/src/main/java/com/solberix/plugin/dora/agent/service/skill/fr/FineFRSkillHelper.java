/*
 * Gives FineFRSkill stateless static helpers. They read the connection id and flags from a
 * GenericSkillCustomConfig and detect intent from keyword substrings in user queries. They also
 * pick a template among candidates, render fetched rows into a size-capped text summary, and call
 * report-server endpoints for parameter ranges and the template list. The endpoint calls go
 * through a FineFRHttpClient with the base URL and bearer token of a resolved auth context.
 * Network and parsing failures are caught and turned into null, empty or partial results, so the
 * caller can fall back instead of handling exceptions.
 */
package com.solberix.plugin.dora.agent.service.skill.fr;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.TypeReference;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.config.impl.GenericSkillCustomConfig;
import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.repository.FRConnectionRepo;
import com.solberix.plugin.dora.agent.service.skill.fr.dto.GetSessionDataResponse;
import com.solberix.plugin.dora.agent.service.skill.fr.dto.GetTemplateMetaResponse;
import com.solberix.plugin.dora.agent.service.skill.fr.dto.ParamsRangeRequest;
import com.solberix.plugin.dora.agent.service.skill.fr.dto.ParamsRangeResponse;
import com.solberix.plugin.dora.agent.service.skill.fr.dto.SearchTemplatesResponse;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Static utility methods used by {@link FineFRSkill}.
 * All methods are stateless and operate on the provided parameters.
 */
final class FineFRSkillHelper {

    /**
     * Maximum data summary length sent back to the LLM to keep tokens bounded.
     */
    private static final int MAX_DATA_SUMMARY_LENGTH = 80_000;

    /**
     * Not instantiable, since every member is static.
     */
    private FineFRSkillHelper() {}

    // ─── User context ────────────────────────────────────────────────────────

    /**
     * Obtain the DORA caller's userId from the {@link SkillContext}.
     */
    static String doraUserIdOf(SkillContext context) {
        AgentContext ac = context.getAgentContext();
        // Null when the skill context has no agent context, so callers must allow a null user id.
        return ac == null ? null : ac.getUserId();
    }

    // ─── Config helpers ──────────────────────────────────────────────────────

    static String frConnectionId(SkillBean skillBean) {
        // Only a GenericSkillCustomConfig carries a values map; any other config type, a null map
        // or a non-String "frConnectionId" value yields null.
        if (skillBean.getSkillCustomConfig() instanceof GenericSkillCustomConfig) {
            Map<String, Object> values = ((GenericSkillCustomConfig) skillBean.getSkillCustomConfig()).getValues();
            if (values != null) {
                Object v = values.get("frConnectionId");
                if (v instanceof String) {
                    return (String) v;
                }
            }
        }
        return null;
    }

    static Map<String, Object> getConfigValues(SkillBean skillBean) {
        if (skillBean.getSkillCustomConfig() instanceof GenericSkillCustomConfig) {
            Map<String, Object> values = ((GenericSkillCustomConfig) skillBean.getSkillCustomConfig()).getValues();
            // Never returns null, which lets boolConfig call get directly on the result.
            return values != null ? values : Collections.emptyMap();
        }
        return Collections.emptyMap();
    }

    static boolean boolConfig(SkillBean skillBean, String key, boolean defaultValue) {
        Object v = getConfigValues(skillBean).get(key);
        if (v == null) return defaultValue;
        // Only a real Boolean TRUE counts, so a present value of another type, such as the String
        // "true", gives false rather than the default.
        return Boolean.TRUE.equals(v);
    }

    static String buildUrl(String baseUrl, String path) {
        // Inserts a slash only when baseUrl lacks one, so "base" and "base/" both become
        // "base/ai/api/x" for path "ai/api/x"; a leading slash on path is kept.
        return baseUrl + (baseUrl.endsWith("/") ? "" : "/") + path;
    }

    // ─── Description & parsing ───────────────────────────────────────────────

    static String connectionDescription(SkillBean skillBean) {
        String frConnId = frConnectionId(skillBean);
        if (frConnId == null) {
            // With no configured connection, nothing is appended to the skill description.
            return "";
        }
        try {
            // Any failure in the bean lookup or repository call is swallowed to "", so building
            // the description never throws.
            FRConnectionRepo repo = ConversationContext.getBean(FRConnectionRepo.class);
            return repo.findById(frConnId)
                    .map(c -> "\n当前连接的报表系统: " + c.getName() + " (" + c.getBaseUrl() + ")")
                    .orElse("");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * llmOutput must be non-null; "```json\n{...}\n```" becomes "{...}", and at most one fence is
     * removed from each end.
     */
    static String cleanJsonOutput(String llmOutput) {
        // Trimming first keeps leading whitespace or a trailing newline from hiding the fence
        // markers.
        String s = llmOutput.trim();
        if (s.startsWith("```json")) s = s.substring("```json".length());
        else if (s.startsWith("```")) s = s.substring("```".length());
        if (s.endsWith("```")) s = s.substring(0, s.length() - "```".length());
        return s.trim();
    }

    // ─── Intent detection & matching ─────────────────────────────────────────

    static boolean isListAllIntent(String query) {
        // A null or empty query is treated as a request to list everything.
        if (StringUtils.isEmpty(query)) return true;
        String q = query.trim().toLowerCase();
        // Chinese phrases match anywhere in the query, but the English words must be the whole
        // query, so "all reports" does not count.
        return q.contains("全部") || q.contains("所有") || q.contains("有哪些")
                || q.contains("列出") || q.contains("哪些资源") || q.contains("哪些报表")
                || q.equals("list") || q.equals("list all") || q.equals("all");
    }

    /**
     * Detect if the user query implies a specific template type filter.
     * Returns the matching file extensions (e.g. ".fvs", ".frm") or null.
     */
    static String[] detectTypeFilter(String query) {
        // Null means no type filter should be applied.
        if (StringUtils.isEmpty(query)) return null;
        String q = query.toLowerCase();
        // Order decides ties: a query naming both fvs and frm yields only ".fvs", while the 大屏/看板
        // keywords select both extensions.
        if (q.contains(".fvs") || q.contains("fvs")) return new String[]{".fvs"};
        if (q.contains(".frm") || q.contains("frm")) return new String[]{".frm"};
        if (q.contains("大屏") || q.contains("看板")) return new String[]{".fvs", ".frm"};
        if (q.contains("表单")) return new String[]{".frm"};
        return null;
    }

    static List<SearchTemplatesResponse.Item> filterByType(
            List<SearchTemplatesResponse.Item> items, String[] extensions) {
        // Keeps the input order, drops items with a null path, and the break adds each item at
        // most once.
        List<SearchTemplatesResponse.Item> filtered = new ArrayList<>();
        for (SearchTemplatesResponse.Item item : items) {
            if (item.getPath() == null) continue;
            String lower = item.getPath().toLowerCase();
            for (String ext : extensions) {
                if (lower.endsWith(ext)) {
                    filtered.add(item);
                    break;
                }
            }
        }
        return filtered;
    }

    /**
     * Detect if the user query names a resource type together with a search verb,
     * i.e. an explicit request for a new search.
     */
    static boolean containsExplicitSearchIntent(String query) {
        if (StringUtils.isEmpty(query)) return false;
        String q = query.trim().toLowerCase();
        // Needs both a resource noun and a search verb, which makes it stricter than
        // containsSearchIntent, where a verb alone is enough.
        return (q.contains("报表") || q.contains("看板") || q.contains("大屏")
                || q.contains("资源") || q.contains("模板") || q.contains("表单"))
                && (q.contains("有哪些") || q.contains("找") || q.contains("搜索")
                || q.contains("查找") || q.contains("换一个") || q.contains("其他")
                || q.contains("另一个") || q.contains("列出"));
    }

    /**
     * Detect if the query contains a search verb or phrase.
     */
    static boolean containsSearchIntent(String query) {
        if (StringUtils.isEmpty(query)) return false;
        String q = query.trim().toLowerCase();
        return q.contains("有哪些") || q.contains("找") || q.contains("搜索")
                || q.contains("查找") || q.contains("列出") || q.contains("有没有")
                || q.contains("有什么") || q.contains("哪些") || q.contains("search")
                || q.contains("换一个") || q.contains("其他报表") || q.contains("另一个");
    }

    /** Match user query against candidate names for multi-candidate disambiguation. */
    static FineFRSessionState.TemplateCandidate matchTemplate(
            String choice, List<FineFRSessionState.TemplateCandidate> candidates) {
        // Exact name match
        for (FineFRSessionState.TemplateCandidate c : candidates) {
            // Tries an exact, case-sensitive name match first, so a candidate whose name contains
            // digits is not mistaken for an index.
            if (c.getName().equals(choice)) return c;
        }
        // Try line number
        try {
            // Keeps only the digits as a 1-based position: "第2个" gives "2" and index 1. Scattered
            // digits join, so "a1b2" becomes 12. A string too long for an int throws
            // NumberFormatException and falls through to partial matching.
            String numStr = choice.replaceAll("[^0-9]", "");
            if (!numStr.isEmpty()) {
                int idx = Integer.parseInt(numStr) - 1;
                // An out-of-range number is not an error; it falls through to partial matching.
                if (idx >= 0 && idx < candidates.size()) return candidates.get(idx);
            }
        } catch (NumberFormatException ignored) {}
        // Partial match
        for (FineFRSessionState.TemplateCandidate c : candidates) {
            // Substring match in either direction, and the first candidate in list order wins. An
            // empty choice matches the first candidate, because every name contains "". Returns
            // null when nothing matches.
            if (c.getName().contains(choice) || choice.contains(c.getName())) return c;
        }
        return null;
    }

    // ─── Data summary ────────────────────────────────────────────────────────

    /**
     * Render report data as a plain-text, LLM-consumable summary. Enforces the
     * {@link #MAX_DATA_SUMMARY_LENGTH} guardrail to prevent prompt explosion on
     * large reports.
     */
    static String buildDataSummary(GetSessionDataResponse data, int pageIndex, int totalRows) {
        StringBuilder sb = new StringBuilder();
        if (data.getColumns() != null) {
            // The column header line is written even when there are no rows.
            sb.append("列：").append(String.join(", ", data.getColumns())).append("\n");
        }
        if (data.getRows() != null && !data.getRows().isEmpty()) {
            int rowCount = data.getRows().size();
            sb.append("当前页行数：").append(rowCount);
            // A totalRows of zero or less is treated as unknown and leaves out both the total and
            // the paging hint.
            if (totalRows > 0) {
                sb.append("（总计 ").append(totalRows).append(" 行）");
            }
            sb.append("\n");

            for (int i = 0; i < rowCount; i++) {
                String rowStr = data.getRows().get(i).toString();
                // The limit is checked before each row is appended. For example, at 79,900
                // characters a 200-character row would reach 80,100, so the loop stops and reports
                // i of rowCount rows; the trailing note can push the text slightly past the cap.
                if (sb.length() + rowStr.length() > MAX_DATA_SUMMARY_LENGTH) {
                    sb.append("..., 报表数据过多，仅获取部分数据（已输出 ")
                            .append(i).append("/").append(rowCount).append(" 行）\n");
                    break;
                }
                sb.append(rowStr).append("\n");
            }

            // Adds the paging hint only when the server reports more rows than this page holds.
            if (totalRows > rowCount) {
                sb.append("\n如需查看更多数据，可再次调用本工具获取下一页。\n");
            }
            return sb.toString();
        }
        // Null or empty rows produce a "no data rows" marker after any column line.
        sb.append("无数据行\n");
        return sb.toString();
    }

    // ─── Param definitions ───────────────────────────────────────────────────

    static List<FineFRSessionState.ParamDefinition> buildParamDefinitions(
            GetTemplateMetaResponse meta, FineFRAuthContext.Resolved auth,
            String templateId, FineFRHttpClient httpClient) {
        // No params means no HTTP calls and an empty, immutable list.
        if (meta.getParams() == null || meta.getParams().isEmpty()) return Collections.emptyList();

        List<String> paramNames = meta.getParams();
        List<CompletableFuture<FineFRSessionState.ParamDefinition>> futures = new ArrayList<>();

        for (String paramName : paramNames) {
            // Starts one async task per parameter on the common fork-join pool so the range
            // lookups run in parallel.
            futures.add(CompletableFuture.supplyAsync(() -> {
                FineFRSessionState.ParamDefinition pd = new FineFRSessionState.ParamDefinition();
                pd.setName(paramName);
                // Each task catches its own errors, so a failed lookup still yields a definition
                // carrying only the name.
                try {
                    ParamsRangeRequest rReq = new ParamsRangeRequest();
                    rReq.setTemplateId(templateId);
                    rReq.setParamName(paramName);
                    String rUrl = buildUrl(auth.baseUrl, "ai/api/params/range");
                    ParamsRangeResponse range = httpClient.postJson(rUrl, rReq, auth.bearerToken,
                            new TypeReference<ApiResponse<ParamsRangeResponse>>() {});
                    if (range != null && range.getOptions() != null) {
                        List<String> opts = new ArrayList<>();
                        for (ParamsRangeResponse.Option opt : range.getOptions()) {
                            // Prefers the display text; otherwise it uses the value, and
                            // String.valueOf turns a null value into "null".
                            opts.add(opt.getText() != null ? opt.getText() : String.valueOf(opt.getValue()));
                        }
                        pd.setOptions(opts);
                    }
                } catch (Exception ignored) {
                }
                return pd;
            }));
        }

        try {
            // All lookups together get 30 seconds; on timeout or any other failure, the method
            // logs and continues with whatever has finished.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("[FRSkill] buildParamDefinitions timeout", e);
        }

        List<FineFRSessionState.ParamDefinition> defs = new ArrayList<>();
        for (CompletableFuture<FineFRSessionState.ParamDefinition> f : futures) {
            try {
                // A zero-wait get takes only futures that are already complete, and unfinished
                // ones throw and are skipped. The result can therefore be shorter than the
                // parameter list, though it keeps the parameter order.
                defs.add(f.get(0, TimeUnit.MILLISECONDS));
            } catch (Exception ignored) {
            }
        }
        return defs;
    }

    static Map<String, Object> parseParamOverrides(String raw) {
        // Null or empty input gives an empty map with no parse attempt.
        if (StringUtils.isEmpty(raw)) return Collections.emptyMap();
        try {
            // Markdown fences from LLM output are removed before parsing.
            String cleaned = cleanJsonOutput(raw);
            Object parsed = JSON.parseObject(cleaned);
            // Input that does not parse into a JSON object is logged and yields an empty map, so
            // callers always get a usable map.
            if (parsed instanceof Map) {
                //noinspection unchecked
                return (Map<String, Object>) parsed;
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(
                    "[FRSkill] Failed to parse paramOverrides: {}", raw);
        }
        return Collections.emptyMap();
    }

    // ─── Template search helpers ─────────────────────────────────────────────

    /**
     * Fallback: fetch all available templates and do client-side substring
     * matching on their names.
     */
    static SearchTemplatesResponse fallbackNameMatch(String query, FineFRAuthContext.Resolved auth,
                                                     FineFRHttpClient httpClient) {
        try {
            // Fetches the full template list with a GET, used when the normal search finds
            // nothing.
            String url = buildUrl(auth.baseUrl, "ai/api/templates/list");
            SearchTemplatesResponse all = httpClient.getJson(url, auth.bearerToken,
                    new TypeReference<ApiResponse<SearchTemplatesResponse>>() {});
            // Null signals "no match" to the caller, just like an empty match set.
            if (all == null || all.getItems() == null) return null;

            String q = query.toLowerCase();
            List<SearchTemplatesResponse.Item> matched = new ArrayList<>();
            for (SearchTemplatesResponse.Item item : all.getItems()) {
                // A null name becomes "", which the length guard below excludes from the reverse
                // match.
                String name = item.getName() != null ? item.getName().toLowerCase() : "";
                // Matches when the name contains the query, or when the query contains a name of
                // at least 3 characters. For example, "open sales report" matches "sales report",
                // while short names like "ab" cannot match by being inside the query. An empty
                // query matches every item.
                if (name.contains(q) || (q.contains(name) && name.length() >= 3)) {
                    matched.add(item);
                }
            }
            // Returns null rather than an empty response, so callers test a single condition.
            if (matched.isEmpty()) return null;

            SearchTemplatesResponse resp = new SearchTemplatesResponse();
            resp.setItems(matched);
            return resp;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("[FRSkill] fallback name match failed", e);
            return null;
        }
    }

    /** Check if cleaned query exactly matches a template name (case-insensitive, no spaces). */
    static SearchTemplatesResponse.Item findExactMatch(String query,
                                                        List<SearchTemplatesResponse.Item> items) {
        // Lowercases the query, strips one leading "view/open"-style verb and removes all
        // whitespace. For example, "打开 Sales Report" becomes "salesreport".
        String q = query.trim().toLowerCase()
                .replaceAll("^(看一下|打开|查看|预览|看下|看|帮我看|那看一下|那看下)", "")
                .replaceAll("\\s+", "");
        // The first item whose lowercased, whitespace-free name equals the cleaned query wins;
        // items with null names are skipped.
        for (SearchTemplatesResponse.Item item : items) {
            if (item.getName() != null) {
                String name = item.getName().toLowerCase().replaceAll("\\s+", "");
                if (q.equals(name)) return item;
            }
        }
        return null;
    }

    /**
     * Resolve a human-readable template type label from path extension.
     * Falls back to the FR API's type field if the path has no known extension.
     */
    static String resolveTemplateType(SearchTemplatesResponse.Item item) {
        // The path extension takes precedence over the API's type field.
        String path = item.getPath();
        if (path != null) {
            String lower = path.toLowerCase();
            if (lower.endsWith(".fvs")) return "大屏";
            if (lower.endsWith(".frm")) return "表单";
            if (lower.endsWith(".cpt")) return "报表";
        }
        String type = item.getType();
        if (type != null) {
            // The type field is upper-cased, so "fvs" and "FVS" map the same way.
            switch (type.toUpperCase()) {
                case "FVS": return "大屏";
                case "FRM": return "表单";
                case "CPT": return "报表";
                default: break;
            }
        }
        // An unknown or missing extension and type defaults to the plain report label.
        return "报表";
    }
}
