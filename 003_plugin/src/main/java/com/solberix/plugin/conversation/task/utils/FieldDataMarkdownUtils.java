/*
 * Prepares chart sample data for display and renders it as a Markdown table. formatData rewrites
 * each FieldDataDTO's data list in place. DATE columns become strings according to their time
 * unit. METRIC columns pass through a formatter chosen by position from the list that
 * getMetricFormatter builds out of the chart's view ids, dimensions and measure settings.
 * convertToMarkdownTable reads whatever the lists hold, so calling formatData first makes the
 * table show formatted values.
 */
package com.solberix.plugin.conversation.task.utils;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.setting.WidgetView;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.impl.transform.FineDataTransformUtils;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.plugin.ai.base.model.intent.DateGroupingFormatter;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.dto.FieldDataDTO;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class FieldDataMarkdownUtils {
    /**
     * 对样例数据中的度量字段的指标做格式化处理
     *
     * @param fieldDataList    样例数据集合
     * @param tableWidgetBean 参与计算的图表
     */
    public static void formatData(@NotNull List<FieldDataDTO> fieldDataList, @NotNull TableWidgetBean tableWidgetBean,Locale locale) {
        //获取度量（指标）格式设置器
        List<Function<Object, String>> metricFormatter = getMetricFormatter(tableWidgetBean);
        // Counts only METRIC fields, so the n-th metric field uses the n-th formatter, which
        // follows the order of view ids. For fields [DATE, METRIC, TEXT, METRIC], the two metrics
        // use formatters 0 and 1, and the other field types do not advance the count.
        int index = 0;
        for (int i = 0; i < fieldDataList.size(); i++) {
            FieldDataDTO fieldDataDTO = fieldDataList.get(i);
            //日期字段需按时间粒度转成字符串
            if ("DATE".equalsIgnoreCase(fieldDataDTO.getFieldType())) {
                // Null items become "", and items that are not numeric epoch milliseconds are kept
                // as their toString text.
                List<Object> formattedData = fieldDataDTO.getData().stream().map(item -> formatDateValue(fieldDataDTO.getTimeUnit(), item, locale)).collect(Collectors.toList());
                fieldDataDTO.setData(formattedData);
            } else if ("METRIC".equalsIgnoreCase(fieldDataDTO.getFieldType())) {
                //如果没有找到可用的格式化器，则设置默认数值格式化
                Function<Object, String> formatFunction = FieldDataMarkdownUtils::defaultNumberFormatter;
                //度量字段需按照图表样式设置，做格式化处理
                if (index < metricFormatter.size()) {
                    // When there are more metric fields than formatters, the surplus fields keep
                    // the two-decimal default.
                    formatFunction = metricFormatter.get(index);
                }
                // Both the default formatter and the settings formatter call Double.parseDouble on
                // toString, so a non-numeric item in a METRIC column throws NumberFormatException
                // here.
                fieldDataDTO.setData(fieldDataDTO.getData().stream().map(formatFunction).collect(Collectors.toList()));
                index++;

            }
        }
    }

    /**
     * 获取度量字段格式符，度量字段格式化按照图表样式设置来。
     * 度量字段一般在VIEW里面
     *
     * @param tableWidgetBean 图表
     * @return 按照VIEW的顺序返回度量格式符
     */
    @NotNull
    private static List<Function<Object, String>> getMetricFormatter(@NotNull TableWidgetBean tableWidgetBean) {
        // Exactly one formatter is added per view id, with the default standing in when a lookup
        // fails, so positions stay aligned with the index used in formatData.
        List<Function<Object, String>> result = new ArrayList<>();
        WidgetView view = tableWidgetBean.getView();
        Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();
        // An empty result makes formatData fall back to the default formatter for every metric
        // field.
        if (null == view || CollectionUtils.isEmpty(view.getViews()) || CollectionUtils.isEmptyMap(dimensions)) {
            return result;
        }

        List<String> metricIds = view.getViews();
        List<WidgetMeasureBean> widgetMeasures = tableWidgetBean.getWidgetMeasures();
        // Collectors.toMap throws IllegalStateException if two measures share an id.
        Map<String, WidgetMeasureBean> widgetMeasureMap = CollectionUtils.ensureNotNull(widgetMeasures).stream().collect(Collectors.toMap(WidgetMeasureBean::getId, Function.identity()));
        for (String metricId : metricIds) {
            WidgetDimensionBean widgetDimensionBean = dimensions.get(metricId);
            // The view id has no dimension, or the dimension's field is not one of the chart's
            // measures.
            if (widgetDimensionBean == null || !widgetMeasureMap.containsKey(widgetDimensionBean.getFieldId())) {
                result.add(FieldDataMarkdownUtils::defaultNumberFormatter);
                continue;
            }
            WidgetMeasureBean widgetMeasureBean = widgetMeasureMap.get(widgetDimensionBean.getFieldId());
            Map<String, FieldGroupMeasuresValue> groupMap = widgetMeasureBean.getGroup();
            int groupType = widgetDimensionBean.getGroup().getType();
            String measureKey;
            // Counting fields are keyed by their counter dependency and all others by group type;
            // for example, group type 3 looks up "summary_3".
            if (MeasureUtils.isNewCountField(widgetMeasureBean.getId())) {
                measureKey = "counterDep_" + widgetDimensionBean.getCounterDep();
            } else {
                measureKey = "summary_" + groupType;
            }
            FieldGroupMeasuresValue fieldGroupMeasuresValue = groupMap.get(measureKey);
            if (fieldGroupMeasuresValue == null) {
                result.add(FieldDataMarkdownUtils::defaultNumberFormatter);
                continue;
            }
            Map<String, FieldGroupMeasuresValue> calMap = fieldGroupMeasuresValue.getCal();
            int calType = widgetDimensionBean.getCalculation().getType();
            // For example, calculation type 0 looks up "cal_0", and a missing key falls back to
            // the default formatter.
            String calKey = "cal_" + calType;
            if (!calMap.containsKey(calKey)) {
                result.add(FieldDataMarkdownUtils::defaultNumberFormatter);
                continue;
            }
            FieldGroupMeasuresValue calValue = calMap.get(calKey);
            // Settings may be null, and buildFormatterBySetting then returns the default
            // formatter.
            DimensionSettingsBean settings = calValue.getSettings();
            result.add(buildFormatterBySetting(settings));
        }
        return result;
    }
    /**
     * 构建格式化
     *
     * @param settings 样式设置
     * @return 格式化字符串
     */
    private static Function<Object, String> buildFormatterBySetting(DimensionSettingsBean settings) {
        if (settings == null) {
            return FieldDataMarkdownUtils::defaultNumberFormatter;
        } else {
            // The lambda captures settings, maps null to "", and otherwise parses the value as a
            // double and passes it to FineDataTransformUtils.formatNumber.
            return o -> {
                if (o == null) {
                    return "";
                }
                double value = Double.parseDouble(o.toString());
                return FineDataTransformUtils.formatNumber(value, settings);
            };
        }
    }

    /**
     * 默认数值格式化符，保留两位小数
     */
    private static String defaultNumberFormatter(Object o) {
        if (o == null) {
            return "";
        }
        // For example, "3.14159" gives "3.14" and "5" gives "5.00". String.format without a Locale
        // uses the JVM default locale, so the decimal separator can be a comma.
        return String.format("%.2f", Double.parseDouble(o.toString()));

    }

    /**
     * 将多个 FieldDataDTO 转换为 Markdown 表格字符串
     *
     * @param fieldDataList 字段数据列表
     * @return Markdown 表格字符串，如果数据为空或无效，返回空字符串
     */
    public static String convertToMarkdownTable(@NotNull List<FieldDataDTO> fieldDataList) {
        if (CollectionUtils.isEmpty(fieldDataList)) {
            return "";
        }

        // Columns with a null name or no data are dropped entirely, header included.
        List<FieldDataDTO> validFields = fieldDataList.stream()
                .filter(field -> field.getFieldName() != null && CollectionUtils.isNotEmpty(field.getData()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(validFields)) {
            return "";
        }

        List<String> headers = validFields.stream()
                .map(FieldDataDTO::getFieldName)
                .map(FieldDataMarkdownUtils::escapeCell)
                .collect(Collectors.toList());

        // The table is as tall as the longest column. With columns of 3 and 5 values there are 5
        // rows, and the first column's cells in rows 4 and 5 are blank.
        int maxRows = validFields.stream()
                .mapToInt(field -> field.getData().size())
                .max()
                .orElse(0);

        if (maxRows == 0) {
            return "";
        }
        StringBuilder markdown = new StringBuilder();
        // The header row comes first, then one "---" per column, which Markdown needs to recognise
        // a table.
        markdown.append("| ").append(String.join(" | ", headers)).append(" |\n");
        List<String> separators = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            separators.add("---");
        }
        markdown.append("| ").append(String.join(" | ", separators)).append(" |\n");
        for (int row = 0; row < maxRows; row++) {
            List<String> rowData = new ArrayList<>();
            for (FieldDataDTO field : validFields) {
                List<Object> data = field.getData();
                if (row < data.size()) {
                    Object value = data.get(row);
                    // Null values become empty cells, and other values are escaped so a pipe or
                    // line break cannot split the row.
                    rowData.add(value == null ? "" : escapeCell(value.toString()));
                } else {
                    rowData.add("");
                }
            }
            markdown.append("| ").append(String.join(" | ", rowData)).append(" |\n");
        }
        return markdown.toString();
    }

    /**
     * Makes text safe for one Markdown table cell: pipes are escaped and line breaks become spaces.
     */
    @NotNull
    private static String escapeCell(@NotNull String text) {
        // "\r\n" is replaced before the single characters so that a CRLF becomes one space, not
        // two; "a|b\r\nc" becomes "a\|b c".
        return text.replace("|", "\\|").replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Treats the value as epoch milliseconds and formats it for the time unit. Null gives "", and
     * non-numeric text is returned unchanged. TimeUnitType.valueOf throws IllegalArgumentException
     * for an unknown unit name and NullPointerException for a null one.
     */
    @NotNull
    private static String formatDateValue(String timeUnit, Object value, Locale locale) {
        if (value == null) {
            return "";
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return value.toString();
        }
        // ZoneOffset.systemDefault() is ZoneId.systemDefault(), so the shown date depends on the
        // server's time zone.
        LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.systemDefault());
        return DateGroupingFormatter.format(date, TimeUnitType.valueOf(timeUnit), locale);
    }


}
