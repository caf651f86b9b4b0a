/*
 * Builds short one-line text summaries of table fields from two kinds of field bean: datasource
 * fields, whose samples are a raw string, and schema fields, whose samples are a list of values. A
 * table line picks a few fields by kind and renders each as name, alias and deduplicated samples.
 * Date fields add a format hint and datasource number fields add a description hint. The lines are
 * joined with a full-width semicolon. Each bean kind has its own pick, limit and build methods,
 * and both share the sample-joining and date-format helpers.
 */
package com.solberix.plugin.dora.agent.service.conversation.tool;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.dora.agent.bean.DatasourceFieldBean;
import com.solberix.plugin.dora.agent.bean.DatasourceTableBean;
import com.solberix.plugin.dora.agent.bean.enums.FieldType;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FieldSampleUtil {

    /**
     * Used when a caller passes a non-positive sample limit, and also as the fixed cap on how many
     * samples joinSamples prints.
     */
    private static final int DEFAULT_MAX_SAMPLES = 3;
    /**
     * Used when a caller passes a non-positive field limit.
     */
    private static final int DEFAULT_MAX_FIELDS = 5;

    private FieldSampleUtil() {
    }

    public static List<Object> parseSampleValues(String raw, int maxSamples) {
        List<Object> samples = new ArrayList<>();
        if (StringUtils.isBlank(raw)) {
            return samples;
        }
        int safeMax = maxSamples > 0 ? maxSamples : DEFAULT_MAX_SAMPLES;
        String trimmed = raw.trim();
        // Only a string that starts with [ and ends with ] is parsed as JSON. Nulls are skipped
        // and other elements become their toString form, so [1, null, "a", 2] with a limit of 2
        // gives 1 and a.
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            try {
                JSONArray arr = JSON.parseArray(trimmed);
                for (int i = 0; i < arr.size() && samples.size() < safeMax; i++) {
                    Object val = arr.get(i);
                    if (val != null) {
                        samples.add(val.toString());
                    }
                }
                // A parsed array returns here even when it yields no samples, so splitting is not
                // tried.
                return samples;
            } catch (Exception ignore) {
                // not valid JSON, fall back to delimiter splitting
            }
        }
        // Reached for unbracketed input or a bracketed string that failed to parse; in the latter
        // case the brackets stay on the first and last pieces. Splits on ASCII comma, semicolon,
        // pipe and slash and on the full-width comma and enumeration comma, then drops empty
        // pieces, so a, b;;c|d with a limit of 3 gives a, b and c.
        String[] parts = trimmed.split("[,;，、\\|/]");
        for (String part : parts) {
            if (samples.size() >= safeMax) {
                break;
            }
            String value = part == null ? "" : part.trim();
            if (!value.isEmpty()) {
                samples.add(value);
            }
        }
        return samples;
    }

    /**
     * Renders a datasource field as its display name, then a colon and the joined samples when
     * there are any. Date fields get a format hint and number fields get a description hint.
     */
    public static String buildFieldSampleLine(DatasourceFieldBean field, int maxSamples) {
        if (field == null) {
            return "";
        }
        String name = field.getFieldName();
        String alias = field.getFieldAlias();
        // The alias is shown in parentheses only when it is present and differs from the name:
        // name amt with alias Amount gives amt(Amount), while alias amt gives just amt.
        String displayName = (alias == null || alias.isEmpty() || alias.equals(name)) ? name : name + "(" + alias + ")";
        List<Object> samples = parseSampleValues(field.getSampleValue(), maxSamples);
        String sampleText = joinSamples(samples);
        StringBuilder sb = new StringBuilder();
        sb.append(displayName);
        if (!sampleText.isEmpty()) {
            sb.append(": ").append(sampleText);
        }
        if (field.getFieldType() == FieldType.DATE) {
            // The format is inferred from the first parsed sample only.
            String format = inferDateFormat(samples);
            if (!format.isEmpty()) {
                sb.append("，格式: ").append(format);
            }
        }
        if (field.getFieldType() == FieldType.NUMBER) {
            String unit = extractUnitHint(field.getDescription());
            if (!unit.isEmpty()) {
                sb.append("，口径/单位: ").append(unit);
            }
        }
        return sb.toString();
    }

    /**
     * Same layout for a schema field, with three differences: samples come from the data list
     * without string parsing, name and alias come from the nested field info, and there is no
     * number hint. A missing field data or field info gives an empty string.
     */
    public static String buildFieldSampleLine(TableFieldDataBean fieldBean, int maxSamples) {
        if (fieldBean == null || fieldBean.getFieldData() == null) {
            return "";
        }
        TableFieldData fieldData = fieldBean.getFieldData();
        TableFieldInfo fieldInfo = fieldData.getField();
        if (fieldInfo == null) {
            return "";
        }
        String name = fieldInfo.getName();
        String alias = fieldInfo.getTransferName();
        String displayName = (alias == null || alias.isEmpty() || alias.equals(name)) ? name : name + "(" + alias + ")";
        List<Object> samples = normalizeSamples(fieldData.getData(), maxSamples);
        String sampleText = joinSamples(samples);
        StringBuilder sb = new StringBuilder();
        sb.append(displayName);
        if (!sampleText.isEmpty()) {
            sb.append(": ").append(sampleText);
        }
        if (isDateField(fieldBean)) {
            String format = inferDateFormat(samples);
            if (!format.isEmpty()) {
                sb.append("，格式: ").append(format);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the line for a datasource table from at most maxFields picked fields, leaving out any
     * field whose line is empty.
     */
    public static String buildTableSampleLine(DatasourceTableBean table, int maxFields, int maxSamples) {
        if (table == null || table.getFields() == null || table.getFields().isEmpty()) {
            return "";
        }
        int safeFields = maxFields > 0 ? maxFields : DEFAULT_MAX_FIELDS;
        List<DatasourceFieldBean> picked = pickSampleFieldsFromDatasource(table.getFields(), safeFields);
        List<String> parts = new ArrayList<>();
        for (DatasourceFieldBean field : picked) {
            String line = buildFieldSampleLine(field, maxSamples);
            if (!line.isEmpty()) {
                parts.add(line);
            }
        }
        return String.join("；", parts);
    }

    /**
     * Schema counterpart of the datasource table line, with the same limits and separator.
     */
    public static String buildTableSampleLine(TableSchemaBean table, int maxFields, int maxSamples) {
        if (table == null || table.getFields() == null || table.getFields().isEmpty()) {
            return "";
        }
        int safeFields = maxFields > 0 ? maxFields : DEFAULT_MAX_FIELDS;
        List<TableFieldDataBean> picked = pickSampleFieldsFromSchema(table.getFields(), safeFields);
        List<String> parts = new ArrayList<>();
        for (TableFieldDataBean field : picked) {
            String line = buildFieldSampleLine(field, maxSamples);
            if (!line.isEmpty()) {
                parts.add(line);
            }
        }
        return String.join("；", parts);
    }

    /**
     * Takes up to two dimensions, one date and one metric in source order, then fills the
     * remaining slots only from fields of other types. With maxFields 5, three string, two date,
     * one number and four other fields give two strings, one date, one number and one other. Extra
     * dimensions never fill free slots, so six string fields yield two.
     */
    private static List<DatasourceFieldBean> pickSampleFieldsFromDatasource(List<DatasourceFieldBean> fields, int maxFields) {
        List<DatasourceFieldBean> dims = new ArrayList<>();
        List<DatasourceFieldBean> dates = new ArrayList<>();
        List<DatasourceFieldBean> metrics = new ArrayList<>();
        List<DatasourceFieldBean> others = new ArrayList<>();
        for (DatasourceFieldBean field : fields) {
            if (field == null) {
                continue;
            }
            FieldType type = field.getFieldType();
            if (type == FieldType.DATE) {
                dates.add(field);
            } else if (type == FieldType.NUMBER) {
                metrics.add(field);
            } else if (type == FieldType.STRING || type == FieldType.BOOLEAN) {
                dims.add(field);
            } else {
                others.add(field);
            }
        }
        List<DatasourceFieldBean> picked = new ArrayList<>();
        addLimitedDatasource(picked, dims, 2);
        addLimitedDatasource(picked, dates, 1);
        addLimitedDatasource(picked, metrics, 1);
        // The remaining count is zero or negative when maxFields is 4 or less, and then nothing is
        // added here.
        addLimitedDatasource(picked, others, maxFields - picked.size());
        // Trims the fixed picks when maxFields is smaller than their count; with maxFields 2 only
        // the two dimensions remain. subList returns a view of picked.
        if (picked.size() > maxFields) {
            return picked.subList(0, maxFields);
        }
        return picked;
    }

    /**
     * Same grouping and limits as the datasource version, but each field is classified by the
     * checks below.
     */
    private static List<TableFieldDataBean> pickSampleFieldsFromSchema(List<TableFieldDataBean> fields, int maxFields) {
        List<TableFieldDataBean> dims = new ArrayList<>();
        List<TableFieldDataBean> dates = new ArrayList<>();
        List<TableFieldDataBean> metrics = new ArrayList<>();
        List<TableFieldDataBean> others = new ArrayList<>();
        for (TableFieldDataBean field : fields) {
            if (field == null) {
                continue;
            }
            if (isDateField(field)) {
                dates.add(field);
            } else if (isMetricField(field)) {
                metrics.add(field);
            } else if (isDimensionField(field)) {
                dims.add(field);
            } else {
                others.add(field);
            }
        }
        List<TableFieldDataBean> picked = new ArrayList<>();
        addLimitedSchema(picked, dims, 2);
        addLimitedSchema(picked, dates, 1);
        addLimitedSchema(picked, metrics, 1);
        addLimitedSchema(picked, others, maxFields - picked.size());
        if (picked.size() > maxFields) {
            return picked.subList(0, maxFields);
        }
        return picked;
    }

    /**
     * Appends the first limit entries of source to target; a zero or negative limit adds nothing.
     */
    private static void addLimitedSchema(List<TableFieldDataBean> target, List<TableFieldDataBean> source, int limit) {
        if (limit <= 0) {
            return;
        }
        int count = 0;
        for (TableFieldDataBean field : source) {
            if (count >= limit) {
                break;
            }
            target.add(field);
            count++;
        }
    }

    private static void addLimitedDatasource(List<DatasourceFieldBean> target, List<DatasourceFieldBean> source, int limit) {
        if (limit <= 0) {
            return;
        }
        int count = 0;
        for (DatasourceFieldBean field : source) {
            if (count >= limit) {
                break;
            }
            target.add(field);
            count++;
        }
    }

    /**
     * Drops nulls, empty strings and duplicates, keeps first-seen order and stops at three values
     * whatever the caller's limit. For example, a, a, b, c, d gives a/b/c.
     */
    private static String joinSamples(List<Object> samples) {
        if (samples == null || samples.isEmpty()) {
            return "";
        }
        List<String> values = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Object sample : samples) {
            if (sample == null) {
                continue;
            }
            String value = sample.toString();
            if (!value.isEmpty() && seen.add(value)) {
                values.add(value);
            }
            if (values.size() >= DEFAULT_MAX_SAMPLES) {
                break;
            }
        }
        return String.join("/", values);
    }

    /**
     * Copies up to maxSamples non-null values, three for a non-positive limit, and keeps their
     * original types.
     */
    private static List<Object> normalizeSamples(List<Object> data, int maxSamples) {
        if (data == null || data.isEmpty()) {
            return new ArrayList<>();
        }
        int max = maxSamples > 0 ? maxSamples : DEFAULT_MAX_SAMPLES;
        List<Object> samples = new ArrayList<>();
        for (Object val : data) {
            if (val == null) {
                continue;
            }
            samples.add(val);
            if (samples.size() >= max) {
                break;
            }
        }
        return samples;
    }

    /**
     * Matches only the first sample against whole-string patterns, so later samples in other
     * formats have no effect. Eight digits give yyyyMMdd, ten give a seconds timestamp and
     * thirteen give a milliseconds timestamp; anything else gives no hint.
     */
    private static String inferDateFormat(List<Object> samples) {
        if (samples == null || samples.isEmpty()) {
            return "";
        }
        String sample = samples.get(0) == null ? "" : samples.get(0).toString();
        if (sample.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return "yyyy-MM-dd";
        }
        if (sample.matches("\\d{4}/\\d{2}/\\d{2}")) {
            return "yyyy/MM/dd";
        }
        if (sample.matches("\\d{4}-\\d{2}")) {
            return "yyyy-MM";
        }
        if (sample.matches("\\d{8}")) {
            return "yyyyMMdd";
        }
        if (sample.matches("\\d{10}")) {
            return "timestamp(秒)";
        }
        if (sample.matches("\\d{13}")) {
            return "timestamp(毫秒)";
        }
        return "";
    }

    /**
     * A non-null declared field type decides alone; only when it is null does the raw type code of
     * the nested field info decide. The metric and dimension checks below follow the same order.
     */
    private static boolean isDateField(TableFieldDataBean field) {
        if (field.getFieldType() != null) {
            return field.getFieldType() == com.solberix.plugin.ai.base.schema.FieldType.Date;
        }
        TableFieldInfo info = field.getFieldData() == null ? null : field.getFieldData().getField();
        return info != null && info.getType() == 48;
    }

    private static boolean isMetricField(TableFieldDataBean field) {
        if (field.getFieldType() != null) {
            return field.getFieldType() == com.solberix.plugin.ai.base.schema.FieldType.Metric;
        }
        TableFieldInfo info = field.getFieldData() == null ? null : field.getFieldData().getField();
        return info != null && info.getType() == 32;
    }

    private static boolean isDimensionField(TableFieldDataBean field) {
        if (field.getFieldType() != null) {
            return field.getFieldType() == com.solberix.plugin.ai.base.schema.FieldType.Dimension;
        }
        TableFieldInfo info = field.getFieldData() == null ? null : field.getFieldData().getField();
        return info != null && info.getType() == 16;
    }

    /**
     * Returns the trimmed description, cut to its first 32 characters plus an ellipsis when it is
     * longer, so a 40-character description becomes 35 characters.
     */
    private static String extractUnitHint(String description) {
        if (StringUtils.isBlank(description)) {
            return "";
        }
        String desc = description.trim();
        if (desc.length() > 32) {
            desc = desc.substring(0, 32) + "...";
        }
        return desc;
    }
}
