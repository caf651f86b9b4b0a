/*
 * Chooses a chart type for a conversational query from an optional type name, the intention status
 * and the parsed intention. The first getChartType parses the name and falls back to the second
 * when the name is null or unknown. The second tries attribution analysis, then a missing
 * intention, then the model's visual hint, then the specific-intent rules, and finally rules on
 * metric, dimension and time-unit counts. The count-based recommender hands the column, KPI or
 * table decision to getColumnType.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.VisHint;
import com.solberix.plugin.ai.base.utils.DateRangeUtil;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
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
                // valueOf needs the exact enum constant name, so an unknown or differently cased
                // name is logged and the type is resolved from status and intention instead.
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
        // Attribution analysis always gives a series line chart, ahead of every other rule and
        // even when the intention is null.
        if (status == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS) {
            return ChartType.SERIES_LINE;
        }
        // Without an intention there is nothing to count, so a group table is used.
        if (intention == null) {
            return ChartType.GROUP_TABLE;
        }
        VisHint visHint = intention.getVis_hint();
        if (visHint != null && !Strings.isEmpty(visHint.getVis_type())) {
            String visType = visHint.getVis_type();
            // Only these hint values are mapped. Any other hint falls through to the recommenders
            // below instead of failing.
            switch (visType) {
                case "linechart":
                    return ChartType.SERIES_LINE;
                case "barchart":
                    return ChartType.SLICE_COLUMN;
                case "detail_table":
                    return ChartType.DETAIL_TABLE;
                case "group_table":
                    return ChartType.GROUP_TABLE;
                case "scatterplot":
                    return ChartType.POINT;
                case "piechart":
                    return ChartType.PIE;
                case "kpicard":
                    return ChartType.KPI;
            }
        }
        // Specific-intent rules take precedence, and a null result means none applied.
        ChartType specificIntent = recommendChartTypeForSpecificIntent(intention);
        if (specificIntent != null) {
            return specificIntent;
        }
        return recommendChartTypeForRegularIntent(intention);
    }

    /**
     * 根据意图中的指标、维度和时间单位个数推荐图表类型
     *
     * @param intention 意图
     * @return 图表类型
     */
    public static ChartType recommendChartTypeForRegularIntent(Intention intention) {
        int metricSize = intention.getCalculation_list().size();
        // Repeated dimensions collapse into one entry through the set, based on DimensionModel
        // equality.
        Set<DimensionModel> dimensionModels = new HashSet<>(intention.getDimension_list());
        int dimensionSize = dimensionModels.size();
        int size = intention.getTime_unit_list().size();
        // One time unit is discounted when the intention is AUM, so two time units under AUM count
        // as one.
        int timeUnitSize = IntentionUtils.isAUM(intention) ? size - 1 : size;
        //没有显式维度和时间单位时, 从过滤条件中补充维度个数
        if (dimensionSize == 0 && timeUnitSize == 0) {
            List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
            // Equality filters never add a dimension here. Every other filter that IntentionUtils
            // says needs a dimension adds one.
            for (DimensionFilter dimensionFilter : dimensionFilterList) {
                if (IntentionUtils.needSelectDimensionFromDimensionFilter(intention, dimensionFilter) &&
                        !IntentionUtils.isEqualsDimensionFilter(dimensionFilter)) {
                    dimensionSize++;
                }
            }
        }
        // A query without metrics becomes a group table before any dimension checks.
        if (metricSize == 0) {
            return ChartType.GROUP_TABLE;
        }
        // 有2个以上维度
        if (dimensionSize + timeUnitSize > 1) {
            return ChartType.GROUP_TABLE;
        }
        // 有日期，判断是否是单日
        if (timeUnitSize > 0) {
            // Only the first date range and the last time unit are checked. When
            // isDateUnitWithinRange accepts that unit and day count, column or KPI rules apply
            // instead of a line chart. With no date range, the line choice below is made.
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
            // Four or more metrics give SLICE_LINE, and three or fewer give SERIES_LINE.
            return metricSize > 3 ? ChartType.SLICE_LINE : ChartType.SERIES_LINE;
        }
        // With no time unit, the choice rests only on the metric and dimension counts.
        ChartType columnType = getColumnType(metricSize, dimensionSize);
        if (columnType != null) {
            return columnType;
        }
        return ChartType.GROUP_TABLE;
    }

    /**
     * 针对特定意图推荐图表类型, 无法确定时返回null
     *
     * @param intention 意图
     * @return 图表类型
     */
    @Nullable
    public static ChartType recommendChartTypeForSpecificIntent(Intention intention) {
        //有合计指标且存在时间单位、维度或多值过滤时推荐分组表
        if (intention.getCalculation_list().stream().anyMatch(Calculation::getTotal_flag)
                && (!intention.getTime_unit_list().isEmpty()
                || !intention.getDimension_list().isEmpty()
                || intention.getDimension_filter_list().stream().anyMatch(f -> f.getValues().size() > 1))) {
            return ChartType.GROUP_TABLE;
        }
        // Rules are tried in order and the first match wins. For instance, an intention with both
        // a limit and a rank gets KPI, because the limit check comes before the rank check.
        if (IntentionClassifierHelper.isLimit(intention) || IntentionClassifierHelper.isFilterAndProportion(intention)) {
            return ChartType.KPI;
        }
        if (IntentionClassifierHelper.isProportion(intention)) {
            return ChartType.PIE;
        }
        // 排除单个时间点、有limit条件以及维度+AUM的情况
        if (IntentionClassifierHelper.isSingleDimensionTimeUnitMultiMetrics(intention)
                && !IntentionClassifierHelper.isSingleDatePoint(intention, intention.getTime_unit_list())
                && !IntentionClassifierHelper.existLimit(intention)
                && !isDimensionAndAUM(intention)) {
            return ChartType.SERIES_LINE;
        }
        if (IntentionClassifierHelper.existRank(intention)) {
            //有排名时推荐分组表
            return ChartType.GROUP_TABLE;
        }
        // Null tells getChartType to fall back to the count-based rules.
        return null;
    }

    /**
     * When dimensions exist, more than 5 metrics give a group table, 4 or 5 a sliced column and up
     * to 3 a series column. With no dimension, at least one metric gives a KPI card. For example,
     * 4 metrics with 1 dimension give SLICE_COLUMN.
     */
    private static ChartType getColumnType(int metricSize, int dimensionSize) {
        if (metricSize > 5 && dimensionSize > 0) {
            return ChartType.GROUP_TABLE;
        } else if (metricSize > 3 && dimensionSize > 0) {
            return ChartType.SLICE_COLUMN;
        } else if (metricSize <= 3 && dimensionSize > 0) {
            return ChartType.SERIES_COLUMN;
        } else if (dimensionSize == 0 && metricSize >= 1) {
            return ChartType.KPI;
        }
        return ChartType.GROUP_TABLE;
    }

    /**
     * True for an AUM intention with exactly one time unit, which the count-based recommender
     * reduces to zero time units.
     */
    public static boolean isDimensionAndAUM(Intention intention) {
        return IntentionUtils.isAUM(intention) && intention.getTime_unit_list().size() == 1;
    }
}
