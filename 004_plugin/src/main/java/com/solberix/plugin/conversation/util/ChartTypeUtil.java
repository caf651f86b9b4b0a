/*
 * Chooses a chart type from the counts in a parsed intention: metrics, distinct dimensions and
 * time units. The specific-intent rules are checked through pattern helpers and return null when
 * none applies. The regular rules always end in a type, falling back to a grouped table.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ChartTypeUtil {

    /**
     * 推荐常规意图的图表类型
     *
     * @param intention 意图
     * @return 图表类型
     */
    public static ChartType recommendChartTypeForRegularIntent(Intention intention) {
        int metricSize = intention.getCalculation_list().size();
        // Duplicate dimensions are counted once.
        Set<DimensionModel> dimensionModels = new HashSet<>(intention.getDimension_list());
        int dimensionSize = dimensionModels.size();
        int size = intention.getTime_unit_list().size();
        // For an AUM intention one time unit is not counted, so an AUM intention with one time
        // unit has a time unit size of 0.
        int timeUnitSize = IntentionUtils.isAUM(intention) ? size - 1 : size;
        if (metricSize == 0) {
            return ChartType.GROUP_TABLE;
        }
        // More than one grouping axis in total, such as one dimension plus one time unit, yields a
        // grouped table.
        if (dimensionSize + timeUnitSize > 1) {
            return ChartType.GROUP_TABLE;
        }
        // This branch means exactly one time unit and no dimension. If the first date range spans
        // few enough days for the last time unit, the metric count picks a column-style type, and
        // one metric gives KPI. Otherwise, or with no date range, more than three metrics give a
        // slice line and up to three give a series line.
        if (timeUnitSize > 0) {
            List<DateRange> dateRangeList = intention.getDate_range_list();
            if (!dateRangeList.isEmpty()) {
                DateRange intentModel = dateRangeList.get(0);
                long days = DateRangeUtil.calculateDateRangeDays(intentModel);
                List<TimeUnit> timeUnitList = intention.getTime_unit_list();
                TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
                if (DateRangeUtil.isDateUnitWithinRange(timeUnit, days)) {
                    return getColumnType(metricSize, dimensionSize);
                }
            }
            return metricSize > 3 ? ChartType.SLICE_LINE : ChartType.SERIES_LINE;
        }
        ChartType columnType = getColumnType(metricSize, dimensionSize);
        if (columnType != null) {
            return columnType;
        }
        return ChartType.GROUP_TABLE;
    }

    /**
     * 推荐特殊意图的图表类型
     *
     * @param intention 意图
     * @return 图表类型
     */
    @Nullable
    public static ChartType recommendChartTypeForSpecificIntent(Intention intention) {
        // A total flag on any metric, combined with a time unit, a dimension, or a filter listing
        // more than one value, forces a grouped table before any other rule.
        if (intention.getCalculation_list().stream().anyMatch(Calculation::getTotal_flag) &&
                (!intention.getTime_unit_list().isEmpty() ||
                        !intention.getDimension_list().isEmpty() ||
                        intention.getDimension_filter_list().stream().anyMatch(f -> f.getValues().size() > 1))) {
            return ChartType.GROUP_TABLE;
        }
        if (IntentionClassifierHelper.isLimit(intention) ||
                IntentionClassifierHelper.isFilterAndProportion(intention)) {
            return ChartType.KPI;
        }
        if (IntentionClassifierHelper.isProportion(intention)) {
            return ChartType.PIE;
        }
        if (IntentionClassifierHelper.isSingleDimensionTimeUnitMultiMetrics(intention) &&
                !IntentionClassifierHelper.isSingleDatePoint(intention, intention.getTime_unit_list()) &&
                !IntentionClassifierHelper.existLimit(intention) &&
                !isDimensionAndAUM(intention)) {
            return ChartType.SERIES_LINE;
        }
        return null;
    }

    /**
     * For example, 4 metrics and 1 dimension give SLICE_COLUMN, 2 metrics and 1 dimension give
     * SERIES_COLUMN, and 2 metrics with no dimension give KPI. No metrics and no dimension fall
     * through to GROUP_TABLE.
     */
    private static ChartType getColumnType(int metricSize, int dimensionSize) {
        if (metricSize > 3 && dimensionSize > 0) {
            return ChartType.SLICE_COLUMN;
        } else if (metricSize <= 3 && dimensionSize > 0) {
            return ChartType.SERIES_COLUMN;
        } else if (dimensionSize == 0 && metricSize >= 1) {
            return ChartType.KPI;
        }
        return ChartType.GROUP_TABLE;
    }


    /**
     * 包含维度和时间维度
     *
     * @param intention 意图
     */
    public static boolean isDimensionAndAUM(Intention intention) {
        return IntentionUtils.isAUM(intention) && intention.getTime_unit_list().size() == 1;
    }
}
