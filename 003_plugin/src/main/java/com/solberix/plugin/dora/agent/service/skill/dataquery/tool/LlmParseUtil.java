/*
 * Parses JSON objects out of LLM reply text and renders table maps in the headers/rows/rowCount
 * layout into short plain-text summaries. Table summaries list the column names with unit labels,
 * the row count and a capped number of leading rows. The multi-table summary numbers each table,
 * delegates to the single-table summary and notes how many tables were left out.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.model.intent.base.NumberUnitType;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 步骤工具共用的 LLM 响应解析工具类。
 */
public final class LlmParseUtil {

    /**
     * Greedy and spanning newlines: it matches from the first '{' to the last '}' in the text.
     */
    private static final Pattern JSON_PATTERN = Pattern.compile("\\{[\\s\\S]*\\}");

    private LlmParseUtil() {
    }

    /**
     * 从 LLM 文本中提取并解析 JSON 对象。
     * 优先尝试整串 parse，失败则用正则提取从首个 { 到最后一个 } 的块。
     *
     * @return 解析结果，失败返回 null
     */
    public static JSONObject parseJson(String text) {
        if (text == null) {
            return null;
        }
        // For example, 'Result: {"a":1} done' fails as a whole, and the regex then extracts
        // '{"a":1}'.
        try {
            return JSON.parseObject(text);
        } catch (Exception e) {
            Matcher matcher = JSON_PATTERN.matcher(text);
            // Text without braces gives null; two separate objects are matched as one span from
            // the first '{' to the last '}', which normally fails to parse and also gives null.
            if (matcher.find()) {
                try {
                    return JSON.parseObject(matcher.group());
                } catch (Exception ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 构建单张表格的摘要文本（列名 + 行数 + 前若干行数据）。
     * 如果存在 formattedRows，优先使用格式化后的数据。
     *
     * @param tableMap 表格数据，含 headers/rows/rowCount 字段
     * @param maxRows  最多预览行数
     */
    public static String buildTableSummary(Map<String, Object> tableMap, int maxRows) {
        if (tableMap == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        @SuppressWarnings("unchecked")
        List<String> headers = (List<String>) tableMap.get("headers");
        @SuppressWarnings("unchecked")
        List<?> unitTypes = (List<?>) tableMap.get("numberUnitTypes");
        // 优先使用格式化后的数据
        @SuppressWarnings("unchecked")
        List<List<Object>> rows = (List<List<Object>>) tableMap.get("formattedRows");
        // Raw rows are used only when no formatted rows exist.
        if (rows == null) {
            rows = (List<List<Object>>) tableMap.get("rows");
        }
        Object rowCount = tableMap.get("rowCount");
        if (headers != null) {
            sb.append("列名: ").append(buildHeadersWithUnits(headers, unitTypes)).append("\n");
        }
        if (rowCount != null) {
            sb.append("行数: ").append(rowCount).append("\n");
        }
        if (rows != null && !rows.isEmpty()) {
            // For example, maxRows 5 with 12 rows prints 5 rows followed by "... 共 12 行".
            int showRows = Math.min(rows.size(), maxRows);
            sb.append("前 ").append(showRows).append(" 行数据:\n");
            for (int i = 0; i < showRows; i++) {
                sb.append("  ").append(rows.get(i)).append("\n");
            }
            if (rows.size() > showRows) {
                sb.append("  ... 共 ").append(rows.size()).append(" 行\n");
            }
        }
        return sb.toString();
    }

    /**
     * 构建多张表格摘要（最多 maxTables 张，每张最多 maxRowsPerTable 行）。
     */
    public static String buildTablesSummary(List<Map<String, Object>> tables, int maxTables, int maxRowsPerTable) {
        if (tables == null || tables.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // At most maxTables tables are rendered, each limited to maxRowsPerTable rows.
        int tableCount = Math.min(tables.size(), maxTables);
        for (int i = 0; i < tableCount; i++) {
            Map<String, Object> item = tables.get(i);
            // A null item is skipped, but numbering still uses its position, leaving a gap.
            if (item == null) {
                continue;
            }
            Object title = item.get("title");
            if (title != null) {
                sb.append("### 表 ").append(i + 1).append(": ").append(title).append("\n");
            } else {
                sb.append("### 表 ").append(i + 1).append("\n");
            }
            Object tableObj = item.get("table");
            // A missing or non-map table entry is reported as having no table data.
            if (tableObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> tableMap = (Map<String, Object>) tableObj;
                sb.append(buildTableSummary(tableMap, maxRowsPerTable));
            } else {
                sb.append("无表格数据\n");
            }
            sb.append("\n");
        }
        if (tables.size() > maxTables) {
            sb.append("其余 ").append(tables.size() - maxTables).append(" 张表已省略。\n");
        }
        return sb.toString();
    }

    /**
     * 构建带【单位】标注的表头字符串。
     * 格式: "col1(千), col2(百万), col3"
     */
    private static String buildHeadersWithUnits(List<String> headers, List<?> unitTypes) {
        // Without unit types the headers are joined as they are.
        if (unitTypes == null || unitTypes.isEmpty()) {
            return String.join(", ", headers);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < headers.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(headers.get(i));
            // Headers past the end of the unit list, or with a null unit, get no suffix.
            if (i < unitTypes.size() && unitTypes.get(i) != null) {
                String unitLabel = getUnitLabel(unitTypes.get(i));
                if (unitLabel != null) {
                    sb.append("(").append(unitLabel).append(")");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 将 NumberUnitType 枚举映射为单位标签。
     */
    private static String getUnitLabel(Object unitType) {
        // Only four unit values have labels; any other value, or a non-enum object, returns null,
        // so no suffix is added.
        if (unitType instanceof NumberUnitType) {
            switch ((NumberUnitType) unitType) {
                case THOUSAND: return "千";
                case TEN_THOUSAND: return "万";
                case MILLION: return "百万";
                case HUNDRED_MILLION: return "亿";
                default: return null;
            }
        }
        return null;
    }
}
