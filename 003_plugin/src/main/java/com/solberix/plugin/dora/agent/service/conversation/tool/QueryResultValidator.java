/*
 * Static checks of a query result table against an IntentSpec. The table arrives as an Object and
 * is read only when it is a Map with the keys "headers", "rows" and "rowCount". validate runs
 * ordered structural checks and returns the first failure, tagged with one of the public reason
 * codes and carrying a suggestion from buildSuggestion. validateBasic checks only for emptiness.
 * buildDiagnostics reports the same findings as a map without failing. semanticValidate runs
 * validate first and, only if that passes, asks an LLM whether the rows answer the original
 * question. Columns are matched by normalized substring comparison of header text against the
 * spec's names and fields.
 */
package com.solberix.plugin.dora.agent.service.conversation.tool;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.dora.agent.base.LLMClient;
import com.solberix.plugin.dora.agent.base.LLMMessage;
import com.solberix.plugin.dora.agent.base.LLMResponse;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 查询结果校验器
 *
 * <p>基于意图要素比对查询结果：</p>
 * <ul>
 *   <li>检查查询结果是否包含意图要求的维度</li>
 *   <li>检查查询结果是否包含意图要求的过滤值</li>
 *   <li>检查查询结果是否包含意图要求的指标</li>
 *   <li>检查查询结果是否为空</li>
 * </ul>
 */
public class QueryResultValidator {

    /**
     * Reason codes stored in QueryValidationResult.reason. buildSuggestion switches on these exact
     * strings, so renaming one changes which suggestion is chosen.
     */
    public static final String EMPTY_RESULT = "EMPTY_RESULT";
    public static final String MISSING_DIMENSION = "MISSING_DIMENSION";
    public static final String MISSING_METRIC = "MISSING_METRIC";
    public static final String MISSING_FILTER_VALUES = "MISSING_FILTER_VALUES";
    public static final String ROWS_INSUFFICIENT = "ROWS_INSUFFICIENT";
    public static final String SEMANTIC_MISMATCH = "SEMANTIC_MISMATCH";

    /**
     * All members are static, so instances are never created.
     */
    private QueryResultValidator() {
    }

    /**
     * 轻量级验证 - 仅检查结果非空（不调用LLM）
     */
    public static QueryValidationResult validateBasic(IntentSpec spec, Object tableDataObj) {
        // A non-Map input yields null rather than a failure, so callers must treat null as "not
        // checked".
        if (!(tableDataObj instanceof Map)) {
            return null;
        }

        Map<String, Object> table = (Map<String, Object>) tableDataObj;
        Object rowCountObj = table.get("rowCount");
        Object rowsObj = table.get("rows");
        // A numeric rowCount takes precedence over the size of rows. For example, rowCount=0 with
        // three rows still counts as empty. If rowCount is not a Number and rows is not a List,
        // the count is 0 and the result is reported empty.
        int rowCount = rowCountObj instanceof Number
            ? ((Number) rowCountObj).intValue()
            : (rowsObj instanceof List ? ((List<?>) rowsObj).size() : 0);

        // Without a spec, the fixed message is used, because buildSuggestion dereferences the
        // spec.
        if (rowCount <= 0) {
            return QueryValidationResult.builder()
                .ok(false)
                .reason(EMPTY_RESULT)
                .details("结果为空")
                .suggestion(spec != null
                    ? buildSuggestion(EMPTY_RESULT, spec, null)
                    : "结果为空，请放宽过滤条件")
                .build();
        }

        return QueryValidationResult.builder().ok(true).build();
    }

    /**
     * 构建诊断数据（不调用LLM）
     */
    public static Map<String, Object> buildDiagnostics(IntentSpec spec, Object tableDataObj) {
        // Returns an empty map, never null, when the spec is missing or the table is not a Map, so
        // callers can always read keys.
        Map<String, Object> diagnostics = new HashMap<>();
        if (spec == null || !(tableDataObj instanceof Map)) {
            return diagnostics;
        }

        Map<String, Object> table = (Map<String, Object>) tableDataObj;
        Object headersObj = table.get("headers");
        Object rowsObj = table.get("rows");
        Object rowCountObj = table.get("rowCount");

        // Non-null header entries are converted with toString, and null entries are dropped.
        List<String> headers = headersObj instanceof List
            ? castStringList(headersObj) : new ArrayList<>();
        List<List<Object>> rows = rowsObj instanceof List
            ? castRows(rowsObj) : new ArrayList<>();
        int rowCount = rowCountObj instanceof Number
            ? ((Number) rowCountObj).intValue() : rows.size();

        diagnostics.put("rowCount", rowCount);
        diagnostics.put("headers", headers);

        // 检查维度
        if (spec.getDimensionName() != null) {
            // dimensionFound is true when some header contains the normalized dimension name or
            // field. With both null there are no candidates, so the index is -1.
            int dimIdx = findHeaderIndex(headers, spec.getDimensionName(), spec.getDimensionField());
            diagnostics.put("expectedDimension", spec.getDimensionName());
            diagnostics.put("dimensionFound", dimIdx >= 0);
        }

        // 检查指标
        if (spec.getMetricName() != null) {
            int metIdx = findHeaderIndex(headers, spec.getMetricName(), spec.getMetricField());
            diagnostics.put("expectedMetric", spec.getMetricName());
            diagnostics.put("metricFound", metIdx >= 0);
        }

        // 检查过滤值
        if (spec.getFilterValues() != null && !spec.getFilterValues().isEmpty()) {
            // Filter diagnostics need the dimension column. If no header matches it, none of the
            // filter keys are written.
            int dimIdx = findHeaderIndex(headers, spec.getDimensionName(), spec.getDimensionField());
            if (dimIdx >= 0) {
                Set<String> present = new HashSet<>();
                for (List<Object> row : rows) {
                    // Rows that are null or shorter than the column index are skipped, as are null
                    // cells. Values are compared by exact, case-sensitive toString equality.
                    if (row != null && dimIdx < row.size() && row.get(dimIdx) != null) {
                        present.add(row.get(dimIdx).toString());
                    }
                }
                List<String> missing = new ArrayList<>();
                for (String want : spec.getFilterValues()) {
                    // Example: filter values ["A","B"] and column values {"A","C"} give
                    // missingFilterValues ["B"]. presentValues has HashSet order, which is
                    // unspecified.
                    if (!present.contains(want)) {
                        missing.add(want);
                    }
                }
                diagnostics.put("expectedFilterValues", spec.getFilterValues());
                diagnostics.put("presentValues", new ArrayList<>(present));
                if (!missing.isEmpty()) {
                    diagnostics.put("missingFilterValues", missing);
                }
            }
        }

        // 检查compare要求
        if (spec.isCompareRequired()) {
            diagnostics.put("compareRequired", true);
            // Uses the resolved rowCount, not the number of rows actually present, so a reported
            // count of 5 with two listed rows still counts as sufficient.
            diagnostics.put("sufficientRows", rowCount >= 2);
        }

        return diagnostics;
    }

    /**
     * LLM语义校验：先做结构化校验，通过后再由LLM判断查询结果是否回答了用户问题。
     */
    @Deprecated
    public static QueryValidationResult semanticValidate(IntentSpec spec, Object tableDataObj,
                                                          LLMClient llmClient) {
        // A null structural result means the table was not a Map. That case later returns null
        // because summarizeTableData also yields null.
        QueryValidationResult structural = validate(spec, tableDataObj);
        if (structural != null && !structural.isOk()) {
            return structural;
        }

        // With no client or no original question, the LLM is skipped and the structural result is
        // returned unchanged.
        if (llmClient == null || spec == null || spec.getOriginalQuery() == null
                || spec.getOriginalQuery().isEmpty()) {
            return structural;
        }

        try {
            String tableSummary = summarizeTableData(tableDataObj);
            if (tableSummary == null || tableSummary.isEmpty()) {
                return structural;
            }

            String systemPrompt = "你是数据查询校验助手。请判断查询结果是否正确回答了用户问题。\n"
                    + "返回 JSON 格式：{\"ok\": true/false, \"reason\": \"原因\", \"suggestion\": \"改进建议\"}\n"
                    + "只返回 JSON，不要包含其他内容。";

            StringBuilder userPrompt = new StringBuilder();
            userPrompt.append("用户问题：").append(spec.getOriginalQuery()).append("\n");
            userPrompt.append("查询结果摘要：\n").append(tableSummary).append("\n");

            List<LLMMessage> messages = new ArrayList<>();
            messages.add(LLMMessage.system(systemPrompt));
            messages.add(LLMMessage.user(userPrompt.toString()));

            // The reply is treated as free text. Only the JSON object inside it is used.
            LLMResponse response = llmClient.chat(messages, null);
            if (response != null && response.getContent() != null) {
                String content = response.getContent().trim();
                // Takes the span from the first '{' to the last '}', so text or code fences around
                // the JSON are tolerated. A reply with no braces falls through to the structural
                // result.
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                if (start >= 0 && end > start) {
                    String json = content.substring(start, end + 1);
                    JSONObject parsed = JSON.parseObject(json);
                    // fastjson2 reads a missing "ok" as false, so a reply without that field
                    // counts as a mismatch.
                    boolean ok = parsed.getBooleanValue("ok");
                    if (!ok) {
                        return QueryValidationResult.builder()
                                .ok(false)
                                .reason(SEMANTIC_MISMATCH)
                                .details(parsed.getString("reason"))
                                .suggestion(parsed.getString("suggestion"))
                                .build();
                    }
                }
            }
        } catch (Exception e) {
            // A parse error or client failure is logged and swallowed, so a broken LLM call never
            // fails validation.
            FineLoggerFactory.getLogger().warn("[QueryResultValidator] Semantic validation error, skipping", e);
        }

        // An LLM "ok", or an unusable reply, leaves the structural verdict in place.
        return structural != null ? structural : QueryValidationResult.builder().ok(true).build();
    }

    /**
     * 将表格数据摘要为文本（供LLM校验使用）
     */
    private static String summarizeTableData(Object tableDataObj) {
        // Non-Map input gives null, which semanticValidate treats as nothing to check.
        if (!(tableDataObj instanceof Map)) {
            return null;
        }

        Map<String, Object> table = (Map<String, Object>) tableDataObj;
        Object headersObj = table.get("headers");
        Object rowsObj = table.get("rows");
        Object rowCountObj = table.get("rowCount");

        List<String> headers = headersObj instanceof List
                ? castStringList(headersObj) : new ArrayList<>();
        List<List<Object>> rows = rowsObj instanceof List
                ? castRows(rowsObj) : new ArrayList<>();
        int totalRows = rowCountObj instanceof Number
                ? ((Number) rowCountObj).intValue() : rows.size();

        StringBuilder sb = new StringBuilder();

        // 列名
        sb.append("列名：").append(String.join(" | ", headers)).append("\n");

        // 前5行数据
        int previewCount = Math.min(5, rows.size());
        // At most the first five rows are shown. For example, 12 rows produce five data lines
        // followed by a total line stating 12.
        for (int i = 0; i < previewCount; i++) {
            List<Object> row = rows.get(i);
            List<String> cells = new ArrayList<>();
            // Null cells are printed as the text "null" so that column positions still line up.
            for (Object cell : row) {
                cells.add(cell != null ? cell.toString() : "null");
            }
            sb.append(String.join(" | ", cells)).append("\n");
        }

        // Compares against the resolved rowCount, so a count larger than the rows present also
        // adds the total line.
        if (totalRows > previewCount) {
            sb.append("... 共 ").append(totalRows).append(" 行\n");
        }

        return sb.toString();
    }

    /**
     * 完整验证 - 包含结构化校验（零LLM调用）
     */
    public static QueryValidationResult validate(IntentSpec spec, Object tableDataObj) {
        // The checks run in a fixed order and the first failure wins. Emptiness is checked before
        // the spec is looked at, so an empty table fails even when no spec is given.
        if (!(tableDataObj instanceof Map)) {
            return null;
        }

        Map<String, Object> table = (Map<String, Object>) tableDataObj;
        Object headersObj = table.get("headers");
        Object rowsObj = table.get("rows");
        Object rowCountObj = table.get("rowCount");

        List<String> headers = headersObj instanceof List
            ? castStringList(headersObj) : new ArrayList<String>();
        List<List<Object>> rows = rowsObj instanceof List
            ? castRows(rowsObj) : new ArrayList<List<Object>>();
        int rowCount = rowCountObj instanceof Number
            ? ((Number) rowCountObj).intValue() : rows.size();

        // 1. 空结果检查
        if (rowCount <= 0) {
            return QueryValidationResult.builder()
                .ok(false)
                .reason(EMPTY_RESULT)
                .details("结果为空")
                .suggestion(spec != null
                    ? buildSuggestion(EMPTY_RESULT, spec, null)
                    : "结果为空，请放宽过滤条件")
                .build();
        }

        if (spec == null) {
            return QueryValidationResult.builder().ok(true).build();
        }

        // 2. 维度存在性检查
        int dimensionIndex = findHeaderIndex(headers, spec.getDimensionName(), spec.getDimensionField());
        // A missing dimension column is a failure only when grouping is required. The index is
        // still reused by the filter-value check below.
        if (spec.isGroupByRequired() && dimensionIndex < 0) {
            return QueryValidationResult.builder()
                .ok(false)
                .reason(MISSING_DIMENSION)
                .details("结果缺少维度列: " + safe(spec.getDimensionName()))
                .suggestion(buildSuggestion(MISSING_DIMENSION, spec, null))
                .build();
        }

        // 3. 指标存在性检查
        int metricIndex = findHeaderIndex(headers, spec.getMetricName(), spec.getMetricField());
        // Fails only when metricName is set. A spec with only metricField never triggers this,
        // although metricField still helps the header match.
        if (metricIndex < 0 && spec.getMetricName() != null) {
            return QueryValidationResult.builder()
                .ok(false)
                .reason(MISSING_METRIC)
                .details("结果缺少指标列: " + safe(spec.getMetricName()))
                .suggestion(buildSuggestion(MISSING_METRIC, spec, null))
                .build();
        }

        // 4. 过滤值存在性检查
        List<String> missingValues = new ArrayList<>();
        // The filter check is skipped entirely when no dimension column was found, even if filter
        // values were requested.
        if (dimensionIndex >= 0 && spec.getFilterValues() != null && !spec.getFilterValues().isEmpty()) {
            Set<String> present = new HashSet<>();
            for (List<Object> row : rows) {
                if (row == null || dimensionIndex >= row.size()) {
                    continue;
                }
                Object v = row.get(dimensionIndex);
                if (v != null) {
                    present.add(v.toString());
                }
            }
            for (String want : spec.getFilterValues()) {
                if (!present.contains(want)) {
                    missingValues.add(want);
                }
            }
            if (!missingValues.isEmpty()) {
                // Details and suggestion both list every missing value, in the spec's own order.
                return QueryValidationResult.builder()
                    .ok(false)
                    .reason(MISSING_FILTER_VALUES)
                    .details("结果未包含: " + String.join("、", missingValues))
                    .suggestion(buildSuggestion(MISSING_FILTER_VALUES, spec, missingValues))
                    .build();
            }
        }

        // 5. 比较要求检查
        if (spec.isCompareRequired() && rowCount < 2) {
            // Comparison needs at least two rows. missingValues is always empty here, and the
            // ROWS_INSUFFICIENT suggestion ignores it anyway.
            return QueryValidationResult.builder()
                .ok(false)
                .reason(ROWS_INSUFFICIENT)
                .details("结果条数不足，无法比较")
                .suggestion(buildSuggestion(ROWS_INSUFFICIENT, spec, missingValues))
                .build();
        }

        return QueryValidationResult.builder().ok(true).build();
    }

    /**
     * Drops null entries and converts the rest with toString. The result is always a new list.
     */
    private static List<String> castStringList(Object obj) {
        List<?> raw = (List<?>) obj;
        List<String> list = new ArrayList<>();
        for (Object item : raw) {
            if (item != null) {
                list.add(item.toString());
            }
        }
        return list;
    }

    /**
     * Entries that are not Lists are dropped. Inner lists are added as the same instances through
     * an unchecked cast, so their elements are not copied.
     */
    private static List<List<Object>> castRows(Object obj) {
        List<?> raw = (List<?>) obj;
        List<List<Object>> rows = new ArrayList<>();
        for (Object item : raw) {
            if (item instanceof List) {
                rows.add((List<Object>) item);
            }
        }
        return rows;
    }

    /**
     * Returns the index of the first header whose normalized text contains a normalized candidate,
     * with the name tried before the field for each header. Example: header "Total_Sales Amount"
     * becomes "totalsalesamount", which matches the metric "sales". Because this is a substring
     * match, a broader header appearing earlier wins.
     */
    private static int findHeaderIndex(List<String> headers, String name, String field) {
        if (headers == null || headers.isEmpty()) {
            return -1;
        }
        List<String> candidates = new ArrayList<>();
        if (name != null) {
            candidates.add(name);
        }
        if (field != null) {
            candidates.add(field);
        }
        for (int i = 0; i < headers.size(); i++) {
            String header = headers.get(i);
            if (header == null) {
                continue;
            }
            for (String c : candidates) {
                if (c != null && normalize(header).contains(normalize(c))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Missing names are replaced by generic words. For ROWS_INSUFFICIENT, only the first two
     * filter values are named. EMPTY_RESULT and any unknown code share the default text.
     */
    private static String buildSuggestion(String reason, IntentSpec spec, List<String> missingValues) {
        String metric = spec.getMetricName() != null ? spec.getMetricName() : "指标";
        String dimension = spec.getDimensionName() != null ? spec.getDimensionName() : "维度";
        switch (reason) {
            case MISSING_DIMENSION:
                return "请按" + dimension + "分组统计" + metric;
            case MISSING_METRIC:
                return "请明确统计指标：" + metric;
            case MISSING_FILTER_VALUES:
                if (missingValues != null && !missingValues.isEmpty()) {
                    return "请在" + dimension + "上过滤" + String.join("、", missingValues) + "并统计" + metric;
                }
                return "请在" + dimension + "上过滤指定值并统计" + metric;
            case ROWS_INSUFFICIENT:
                List<String> values = spec.getFilterValues();
                if (values != null && values.size() >= 2) {
                    return "请分别统计" + values.get(0) + "和" + values.get(1) + "的" + metric + "再比较";
                }
                return "请分别统计多个维度值的" + metric + "再比较";
            case EMPTY_RESULT:
            default:
                return "结果为空，请放宽过滤条件或提示用户确认范围";
        }
    }

    /**
     * Lowercases with Locale.ROOT and removes spaces, underscores and hyphens, so "Order-Date" and
     * "order_date" both become "orderdate". Null becomes an empty string.
     */
    private static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "").replace("-", "");
    }

    /**
     * Keeps failure details from printing the word "null" when a name is absent.
     */
    private static String safe(String text) {
        return text != null ? text : "";
    }
}
