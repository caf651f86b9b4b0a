/*
 * Classifies an Intention by checking the sizes and contents of its calculation, dimension,
 * dimension-filter, date-range and time-unit lists and its limit, returning flags or counts.
 * Several checks build on others: isFilterAndProportion uses isFilterProportionDate, isLimit uses
 * isYoyOrMom, isSerialLine uses isSingleDatePoint and existLimit, and both counting methods use
 * isIsolatedDate. Date checks convert range strings through DateRangeUtil and look only at the
 * first date range. Most list getters are dereferenced directly, so a null list throws
 * NullPointerException.
 */
package com.solberix.plugin.conversation.mapper.parser.query.utils;

import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.CalculationFilter;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.util.DateRangeUtil;
import com.solberix.utils.CollectionUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 分析意图的帮助类
 * 意图各种标签的判定等功能
 */
public class IntentionClassifierHelper {

    public static boolean isFilterAndProportion(Intention intention) {
        // Exactly one calculation, of type PROPORTION, is required before any filter or date test.
        if (intention.getCalculation_list().size() != 1) {
            return false;
        }
        Calculation calculation = intention.getCalculation_list().get(0);
        if (calculation.getCalc_type() != CalcType.PROPORTION) {
            return false;
        }
        // With no dimensions this holds as soon as a filter or range exists and either no date
        // range or no time unit is present; for example one filter, no dimensions and no date
        // ranges returns true.
        if ((!intention.getDimension_filter_list().isEmpty() || !intention.getDate_range_list().isEmpty()) && isFilterProportionDate(intention)) {
            return true;
        }
        // 不存在维度、时间粒度
        if (intention.getDimension_list().isEmpty() && intention.getTime_unit_list().isEmpty()) {
            return !intention.getDimension_filter_list().isEmpty() || !intention.getDate_range_list().isEmpty();
        }
        return false;
    }

    public static boolean isProportion(Intention intention) {
        // Same gate as isFilterAndProportion, without looking at filters, dimensions or dates.
        if (intention.getCalculation_list().size() != 1) {
            return false;
        }
        Calculation calculation = intention.getCalculation_list().get(0);
        if (calculation.getCalc_type() != CalcType.PROPORTION) {
            return false;
        }
        return true;
    }

    public static boolean isSingleDimensionTimeUnitMultiMetrics(Intention intention) {
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        List<Calculation> calculationList = intention.getCalculation_list();
        List<DimensionModel> dimensionList = intention.getDimension_list();
        // AUM intentions need two time units, all others exactly one; the dimension list must hold
        // exactly one entry, duplicates included.
        boolean timeUnitSize = (IntentionUtils.isAUM(intention)) ? timeUnitList.size() == 2 : timeUnitList.size() == 1;
        return timeUnitSize && !calculationList.isEmpty() && dimensionList.size() == 1;
    }

    public static boolean isLimit(Intention intention) {
        // The HashSet counts equal DimensionModel entries once, by their equals and hashCode.
        Set<DimensionModel> dimensionModels = new HashSet<>(intention.getDimension_list());
        int dimensionSize = dimensionModels.size();
        int timeUnitSize = intention.getTime_unit_list().size();

        // For year-on-year or month-on-month one time unit is not counted. A one-row limit with
        // one time unit and a YoY calculation gives 0 + 0, so true; one dimension plus one time
        // unit without YoY gives 2, so false.
        if (isYoyOrMom(intention) && timeUnitSize > 0) {
            timeUnitSize--;
        }

        return intention.getLimit() != null && intention.getLimit().getNumber_of_rows() == 1 && dimensionSize + timeUnitSize <= 1;
    }

    public static boolean isYoyOrMom(Intention intention) {
        // Copies keep addAll from altering the intention's own calculation list.
        List<Calculation> calculationList = new ArrayList<>(intention.getCalculation_list());
        List<CalculationFilter> calculationFilterList = new ArrayList<>(intention.getCalculation_filter_list());

        // 合并计算列表与计算过滤中出现的计算
        List<Calculation> calculationInFilterList = calculationFilterList.stream()
                .map(CalculationFilter::getCalculation)
                .collect(Collectors.toList());
        calculationList.addAll(calculationInFilterList);

        Optional<Calculation> any = calculationList.stream()
                .filter(c -> {
                    if (c.getCalc_type() == null) return false;
                    CalcType calcType = c.getCalc_type();
                    // Any CalcType whose name starts with YOY or MOM matches, including
                    // calculations held inside calculation filters; null types are skipped.
                    String calType = calcType.toString().toUpperCase();
                    if (calType.startsWith("YOY") || calType.startsWith("MOM")) {
                        return true;
                    } else {
                        return false;
                    }
                }).findAny();

        return any.isPresent();
    }


    public static boolean existTimeUnit(Intention intention) {
        return CollectionUtils.isNotEmpty(intention.getTime_unit_list());
    }

    /**
     * 有维度时返回false；没有日期范围或没有时间粒度时返回true；
     * 否则检查首个时间粒度是否与首个日期范围对应的时间粒度一致
     */
    public static boolean isFilterProportionDate(Intention intention) {
        if (!intention.getDimension_list().isEmpty()) {
            return false;
        }
        List<DateRange> dateRangeList = intention.getDate_range_list();
        if (dateRangeList.isEmpty()) {
            return true;
        }
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        if (timeUnitList.isEmpty()) {
            return true;
        }
        DateRange dateRange = dateRangeList.get(0);
        String fromDate = dateRange.getFrom_date();
        String toDate = dateRange.getTo_date();
        LocalDate startDate = DateRangeUtil.getStartDate(fromDate);
        LocalDate endDate = DateRangeUtil.getEndDate(toDate);
        // Only the first range's time unit is derived, and it is compared with the first time unit
        // by equals.
        TimeUnitType timeUnitType = DateRangeUtil.parseTimeUnit(startDate, endDate);

        TimeUnit timeUnit = timeUnitList.get(0);
        return timeUnit.getTime_unit().equals(timeUnitType);
    }


    public static boolean isDimensionFilterAndTimeUnit(Intention intention) {
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        List<DimensionModel> dimensionList = intention.getDimension_list();
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // True only with no dimensions, at least one filter and at least one time unit.
        return CollectionUtils.isEmpty(dimensionList) && !dimensionFilterList.isEmpty() && !timeUnitList.isEmpty();
    }

    public static boolean isIsolatedDate(Intention intention) {
        List<DateRange> dateRangeList = intention.getDate_range_list();
        if (!dateRangeList.isEmpty()) {
            // The first date range is paired with the last time unit; with no range or no time
            // unit the result is false.
            DateRange intentModel = dateRangeList.get(0);
            long days = DateRangeUtil.calculateDateRangeDays(intentModel);
            List<TimeUnit> timeUnitList = intention.getTime_unit_list();
            if (!timeUnitList.isEmpty()) {
                TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
                return DateRangeUtil.isDateUnitWithinRange(timeUnit, days);
            }
        }
        return false;
    }

    /**
     * 维度与日期数量，维度、维度过滤、日期范围的字段去重后计数，
     * 再加上时间粒度数
     */
    public static int getDimensionAndDateCount(Intention intention) {
        Set<String> fields = new HashSet<>();
        List<DimensionModel> dimensionList = intention.getDimension_list();
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        // Keys are "table-field", so a field used as dimension, filter and date range counts once.
        // Dimension city, a filter on city and a range on an order date give 2, plus one
        // non-isolated time unit, 3.
        dimensionList.forEach(d -> fields.add(String.format("%s-%s", d.getDefault_table(), d.getTable_field())));
        dimensionFilterList.forEach(d -> fields.add(String.format("%s-%s", d.getDimension().getDefault_table(), d.getDimension().getTable_field())));
        intention.getDate_range_list().forEach(d -> fields.add(String.format("%s-%s", d.getDimension().getDefault_table(), d.getDimension().getTable_field())));
        /**
         * 如果时间粒度落在日期范围内，则不计算时间粒度数
         */
        return isIsolatedDate(intention) ? fields.size() : fields.size() + intention.getTime_unit_list().size();
    }

    /**
     * 获得索引最大的维度元素的枚举值数量
     */
    public static int getLastDimensionEnumCount(Intention intention) {
        // Filters, dimensions and time units are merged and the largest index wins; Stream.max
        // keeps the earlier element on ties, so filters beat dimensions and dimensions beat time
        // units.
        Object maxElement = Stream.of(intention.getDimension_filter_list().stream(), intention.getDimension_list().stream(), intention.getTime_unit_list().stream())
                .flatMap(stream -> stream)
                .max(Comparator.comparingInt(
                        element -> {
                            if (element instanceof DimensionFilter) {
                                return ((DimensionFilter) element).getIndex();
                            } else if (element instanceof DimensionModel) {
                                return ((DimensionModel) element).getIndex();
                            } else if (element instanceof TimeUnit) {
                                return ((TimeUnit) element).getIndex();
                            }
                            return Integer.MIN_VALUE;
                        }
                ))
                .orElse(null);

        // A winning filter returns its value count; a time unit returns 1 only when isolated, else
        // -1; a dimension or an empty intention returns -1.
        if (maxElement instanceof DimensionFilter) {
            return ((DimensionFilter) maxElement).getValues().size();
        } else if (maxElement instanceof TimeUnit) {
            return isIsolatedDate(intention) ? 1 : -1;
        }
        return -1;
    }

    public static boolean existSort(Intention intention) {
        return intention.getCalculation_list().stream().anyMatch(c -> c.getSort_order() != null);
    }

    public static boolean isSerialLine(Intention intention) {
        List<Calculation> calculationList = intention.getCalculation_list();
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // Single date points, AUM intentions and any calculation limit rule out a series line.
        if (isSingleDatePoint(intention, timeUnitList) ||
                IntentionUtils.isAUM(intention) || existLimit(intention)) {
            return false;
        }
        List<DimensionModel> dimensionList = intention.getDimension_list();
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        // Filters with more than one value count as dimensions and merge with the dimension list.
        // One calculation, one time unit, dimension region and a two-value filter on region give a
        // set of size 1, so true.
        Set<DimensionModel> dimensionModels = dimensionFilterList.stream().filter(dimensionFilter -> dimensionFilter.getValues().size() > 1).map(DimensionFilter::getDimension).collect(Collectors.toSet());
        dimensionModels.addAll(dimensionList);
        return calculationList.size() == 1 && timeUnitList.size() == 1 && dimensionModels.size() == 1 && calculationList.get(0).getLimit() == null;
    }

    public static boolean isSingleDatePoint(Intention intention, List<TimeUnit> timeUnitList) {
        // Requires exactly one time unit and one date range, and uses the passed list rather than
        // the intention's own time units.
        if (timeUnitList.size() == 1 && intention.getDate_range_list().size() == 1) {
            TimeUnit timeUnit = timeUnitList.get(0);
            DateRange dateRange = intention.getDate_range_list().get(0);
            long days = DateRangeUtil.calculateDateRangeDays(dateRange);
            if (DateRangeUtil.isDateUnitWithinRange(timeUnit, days)) {
                return true;
            }
        }
        return false;
    }

    public static boolean existRank(Intention intention) {
        // Objects.equals lets calculations with a null type simply not match.
        return intention.getCalculation_list().stream().anyMatch(c -> Objects.equals(c.getCalc_type(), CalcType.RANK) || Objects.equals(c.getCalc_type(), CalcType.RANK_ASC));
    }

    public static boolean existLimit(Intention intention) {
        return intention.getCalculation_list().stream().anyMatch(calculation -> calculation.getLimit() != null);
    }
}
