/*
 * Chooses a chart type from an optional type name, the intention status and the parsed intention.
 * A given name is tried first as an enum constant. If it is absent or unknown, the choice goes in
 * this order: attribution analysis gives a series line, a null intention a group table, and a
 * known vis hint its mapped chart. After that come the rules for specific intents, and last a rule
 * based on the counts of metrics, dimensions and time units.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.VisHint;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.log.FineLoggerFactory;
import com.fr.third.apache.logging.log4j.util.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ChartTypeUtil {
    public static ChartType getChartType(@Nullable String chartTypeStr, IntentionStatus status, Intention intention) {
        ChartType chartType;
        if (chartTypeStr != null) {
            try {
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name. The catch logs the name and falls back to inference instead of failing.
                chartType = ChartType.valueOf(chartTypeStr);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("不支持的图表类型：" + chartTypeStr);
                chartType = getChartType(status, intention);
            }
        } else {
            chartType = getChartType(status, intention);
        }
        return chartType;
    }

    public static ChartType getChartType(IntentionStatus status, Intention intention) {
        if (status == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS) {
            return ChartType.SERIES_LINE;
        }
        if (intention == null) {
            return ChartType.GROUP_TABLE;
        }
        VisHint visHint = intention.getVis_hint();
        // A vis_type outside the cases below breaks out of the switch and goes on to the
        // recommendation rules.
        if (visHint != null && !Strings.isEmpty(visHint.getVis_type())) {
            String visType = visHint.getVis_type();
            switch (visType) {
                case "barchart":
                    return ChartType.SLICE_COLUMN;
                case "linechart":
                    return ChartType.SERIES_LINE;
                case "piechart":
                    return ChartType.PIE;
                case "kpicard":
                    return ChartType.KPI;
                case "group_table":
                    return ChartType.GROUP_TABLE;
                case "scatterplot":
                    return ChartType.POINT;
                case "detail_table":
                    return ChartType.DETAIL_TABLE;
                default:
                    // 不处理,走默认逻辑
                    break;
            }
        }
        // 特殊意图推荐
        ChartType specificIntent = recommendChartTypeForSpecificIntent(intention);
        if (specificIntent != null) {
            return specificIntent;
        }
        // 常规意图推荐
        return recommendChartTypeForRegularIntent(intention);
    }

    public static ChartType recommendChartTypeForRegularIntent(Intention intention) {
        int metricSize = intention.getCalculation_list().size();

        // Dimensions are put into a HashSet, so entries that DimensionModel's equals treats as
        // equal count once.
        Set<DimensionModel> dimensionModels = new HashSet<>(intention.getDimension_list());

        int dimensionSize = dimensionModels.size();

        int size = intention.getTime_unit_list().size();

        // For an AUM intention one time unit is not counted. Example: AUM with time units [month]
        // gives timeUnitSize 0.
        int timeUnitSize = IntentionUtils.isAUM(intention) ? size - 1 : size;

        // Only when there is no dimension and no time unit, each filter that needs a dimension
        // selected and is not an equals filter counts as a dimension. Example: two such filters
        // make dimensionSize 2, which gives a group table below.
        if (dimensionSize == 0 && timeUnitSize == 0) {
            List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
            for (DimensionFilter dimensionFilter : dimensionFilterList) {
                if (IntentionUtils.needSelectDimensionFromDimensionFilter(intention, dimensionFilter) && !IntentionUtils.isEqualsDimensionFilter(dimensionFilter)) {
                    dimensionSize++;
                }
            }
        }


        if (metricSize == 0) {
            return ChartType.GROUP_TABLE;// none return group table
        }
        // Example: one dimension plus one time unit sums to 2, so a group table even when metrics
        // exist.
        if (dimensionSize + timeUnitSize > 1) {
            return ChartType.GROUP_TABLE;// multiple dimensions return group table
        }
        if (timeUnitSize > 0) {// hasTimeDim
            List<DateRange> dateRangeList = intention.getDate_range_list();
            if (!dateRangeList.isEmpty()) {
                DateRange intentModel = dateRangeList.get(0);
                // Only the first date range is examined. Here timeUnitSize is 1 and dimensionSize
                // is 0, so when the span fits the last time unit, getColumnType returns KPI.
                long days = DateRangeUtil.calculateDateRangeDays(intentModel);
                List<TimeUnit> timeUnitList = intention.getTime_unit_list();
                TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
                if (DateRangeUtil.isDateUnitWithinRange(timeUnit, days)) {
                    return getColumnType(metricSize, dimensionSize);
                }
            }
            // With no date range, or a span that doesn't fit, more than 3 metrics give SLICE_LINE
            // and otherwise SERIES_LINE. Example: 4 metrics give SLICE_LINE.
            return metricSize > 3 ? ChartType.SLICE_LINE : ChartType.SERIES_LINE;
        }
        // Reached with no counted time unit, at most one dimension and at least one metric.
        ChartType columnType = getColumnType(metricSize, dimensionSize);
        if (columnType != null) {
            return columnType;
        }
        return ChartType.GROUP_TABLE;
    }

    @Nullable
    public static ChartType recommendChartTypeForSpecificIntent(Intention intention) {
        // A calculation with a total flag, together with a time unit, a dimension, or a filter
        // holding more than one value, calls for a group table.
        if (intention.getCalculation_list().stream().anyMatch(Calculation::getTotal_flag) &&
                (!intention.getTime_unit_list().isEmpty()
                        || !intention.getDimension_list().isEmpty()
                        || intention.getDimension_filter_list().stream().anyMatch(f -> f.getValues().size() > 1))) {
            return ChartType.GROUP_TABLE;
        } else if (IntentionClassifierHelper.isLimit(intention) || IntentionClassifierHelper.isFilterAndProportion(intention)) {
            return ChartType.KPI; // 概览
        } else if (IntentionClassifierHelper.isProportion(intention)) {
            return ChartType.PIE;//配比
        } else if (IntentionClassifierHelper.isSingleDimensionTimeUnitMultiMetrics(intention)
                && !IntentionClassifierHelper.isSingleDatePoint(intention, intention.getTime_unit_list())
                && !IntentionClassifierHelper.existLimit(intention) && !isDimensionAndAUM(intention)) {
            return ChartType.SERIES_LINE;//趋势
        } else if (IntentionClassifierHelper.existRank(intention)) {
            return ChartType.GROUP_TABLE;//排位
        } else {
            return null;
        }
    }

    private static ChartType getColumnType(int metricSize, int dimensionSize) {
        // Examples: 5 metrics and 1 dimension give SLICE_COLUMN; 2 metrics and 1 dimension give
        // SERIES_COLUMN; no dimension with at least 1 metric gives KPI. The last branch covers no
        // dimensions together with no metrics.
        if (metricSize > 3 && dimensionSize > 0) {
            return ChartType.SLICE_COLUMN;
        } else if (metricSize <= 3 && dimensionSize > 0) {
            return ChartType.SERIES_COLUMN;
        } else if (dimensionSize == 0 && metricSize >= 1) {
            return ChartType.KPI;
        } else {
            return ChartType.GROUP_TABLE;// can not return null
        }
    }

    public static boolean isDimensionAndAUM(Intention intention) {
        // True only for an AUM intention with exactly one time unit. The trend rule above uses
        // this to exclude such intents.
        return IntentionUtils.isAUM(intention) && intention.getTime_unit_list().size() == 1;
    }
}
