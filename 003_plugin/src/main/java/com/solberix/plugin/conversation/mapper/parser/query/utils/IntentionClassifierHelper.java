/*
 * Static checks and counters that read a parsed query intention (its calculations, calculation
 * filters, dimensions, dimension filters, date ranges, time units and limit) and decide which
 * answer shape it fits, such as a proportion, a one-row limit, a line series or an isolated date.
 * The methods hold no state and build on each other: isFilterAndProportion calls
 * isFilterProportionDate, isLimit calls isYoyOrMom, and the counters call isIsolatedDate. Date
 * checks turn a range into a day count or a time-unit type through DateRangeUtil and compare it
 * with the intention's time unit. Most checks call size or isEmpty on the lists directly, so they
 * expect non-null lists.
 */
package com.solberix.plugin.conversation.mapper.parser.query.utils;

import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.CalculationFilter;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.ai.base.utils.DateRangeUtil;
import com.solberix.utils.CollectionUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IntentionClassifierHelper {
    public static boolean isFilterAndProportion(Intention intention){
        if (intention.getCalculation_list().size() != 1){
            return false;
        }
        Calculation calculation = intention.getCalculation_list().get(0);
        if (calculation.getCalc_type() != CalcType.PROPORTION){
            return false;
        }
        // The filter-or-date test runs first, so isFilterProportionDate is only consulted when
        // some restriction exists.
        if ((!intention.getDimension_filter_list().isEmpty() || !intention.getDate_range_list().isEmpty()) && isFilterProportionDate(intention)) return true;
        if (intention.getDimension_list().isEmpty() && intention.getTime_unit_list().isEmpty()){
            return !intention.getDimension_filter_list().isEmpty() || !intention.getDate_range_list().isEmpty();
        }
        return false;
    }

    /**
     * 判断是否是占比类型的问题，即只有一个指标且计算方式为占比
     */
    public static boolean isProportion(Intention intention){
        if (intention.getCalculation_list().size() != 1){
            return false;
        }
        Calculation calculation = intention.getCalculation_list().get(0);
        return calculation.getCalc_type() == CalcType.PROPORTION;
    }
    /**
     * Unlike isProportion, this accepts any number of calculations and needs just one of them to
     * be PROPORTION.
     */
    public static boolean containsProportion(Intention intention){
        return intention.getCalculation_list().stream().anyMatch(c -> c.getCalc_type() == CalcType.PROPORTION);
    }

    /**
     * 判断是否是单维度时间序列多指标的问题
     */
    public static boolean isSingleDimensionTimeUnitMultiMetrics(Intention intention){
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        List<Calculation> calculationList = intention.getCalculation_list();
        List<DimensionModel> dimensionList = intention.getDimension_list();
        // When IntentionUtils.isAUM holds, exactly two time units are required, otherwise exactly
        // one. At least one calculation and exactly one dimension are also required.
        boolean timeUnitSize = IntentionUtils.isAUM(intention)? timeUnitList.size() == 2 : timeUnitList.size() == 1;
        return timeUnitSize && !calculationList.isEmpty() && dimensionList.size() == 1;
    }

    /**
     * 处理 limit 限制的拐角问题
     */
    public static boolean isLimit(Intention intention){
        // The set keeps only one of any dimension models that are equal, so a repeated dimension
        // counts once.
        Set<DimensionModel> dimensionModels = new HashSet<>(intention.getDimension_list());

        int dimensionSize = dimensionModels.size();
        int timeUnitSize = intention.getTime_unit_list().size();
        // With a calculation whose type name starts with YOY or MOM, one time unit is not counted.
        // Example: limit of 1 row, one dimension, one time unit and a YOY calculation gives 1 + 0
        // = 1, which passes. Without the YOY calculation it gives 2 and fails.
        if (isYoyOrMom(intention) && timeUnitSize > 0){
            timeUnitSize = timeUnitSize - 1;
        }
        // The null check on the limit must come first, because getNumber_of_rows is called on it
        // next.
        return intention.getLimit() !=null
                && intention.getLimit().getNumber_of_rows() == 1
                && dimensionSize + timeUnitSize <= 1;
    }

    /**
     * 判断计算方式带 YOY 和 MOM
     */
    public static boolean isYoyOrMom(Intention intention){
        // Collect calculations from the main list and filter list
        List<Calculation> calculationList = new ArrayList<>(intention.getCalculation_list());
        // Calculations held inside calculation filters count as well, so a YOY or MOM type used
        // only in a filter still makes this true.
        List<CalculationFilter> calculationFilterList = new ArrayList<>(intention.getCalculation_filter_list());
        List<Calculation> calculationInFilterList = calculationFilterList.stream()
                .map(CalculationFilter::getCalculation)
                .collect(Collectors.toList());
        calculationList.addAll(calculationInFilterList);
        // Check if any calculation is of type YOY or MOM
        Optional<Calculation> any = calculationList.stream().filter(
                c -> {
                    // Calculations without a type are skipped. The name is upper-cased before the
                    // prefix test, so the match ignores case.
                    if (c.getCalc_type() == null) {
                        return false;
                    }
                    CalcType calcType = c.getCalc_type();
                    String calType = calcType.toString().toUpperCase();
                    return calType.startsWith("YOY") || calType.startsWith("MOM");
                }
        ).findAny();
        return any.isPresent();
    }
    public static boolean existTimeUnit(Intention intention){
        return CollectionUtils.isNotEmpty(intention.getTime_unit_list());
    }

    /**
     * Returns false whenever grouping dimensions exist. It returns true when there is no date
     * range or no time unit. Otherwise the first date range's bounds become start and end times,
     * DateRangeUtil derives a time-unit type from that span, and the result is whether the first
     * time unit has that type. getTime_unit must not be null here, since equals is called on it.
     */
    public static boolean isFilterProportionDate(Intention intention) {
        if(!intention.getDimension_list().isEmpty()) {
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
        LocalDateTime startDate = DateRangeUtil.getStartDate(fromDate);
        LocalDateTime endDate = DateRangeUtil.getEndDate(toDate);
        TimeUnitType timeUnitType = DateRangeUtil.parseTimeUnit(startDate, endDate);
        TimeUnit timeUnit = timeUnitList.get(0);
        return timeUnit.getTime_unit().equals(timeUnitType);
    }
    public static boolean isDimensionFilterAndTimeUnit(Intention intention){
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        List<DimensionModel> dimensionList = intention.getDimension_list();
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // A null dimension list counts as empty through CollectionUtils, but the filter and
        // time-unit lists are dereferenced directly.
        return CollectionUtils.isEmpty(dimensionList)
                && !dimensionFilterList.isEmpty()
                && !timeUnitList.isEmpty();
    }

    /**
     * 判断是否是单独的日期也就是对应 aggregation 取值
     */
    public static boolean isIsolatedDate(Intention intention){
        List<DateRange> dateRangeList = intention.getDate_range_list();
        if (!dateRangeList.isEmpty()){
            DateRange dateRange = dateRangeList.get(0);
            // Only the first date range is measured. It is compared with the last time unit, not
            // the first. The result is false when either list is empty.
            long days = DateRangeUtil.calculateDateRangeDays(dateRange);
            List<TimeUnit> timeUnitList = intention.getTime_unit_list();
            if (!timeUnitList.isEmpty()){
                TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
                return DateRangeUtil.isDateUnitWithinRange(timeUnit,days);
            }
        }
        return false;
    }
    /**
     * 获取条件筛选中计算中维度和日期的数量
     */
    public static int getDimensionAndDateCount(Intention intention) {
        // 使用HashSet来存储唯一的维度和日期字段名
        Set<String> fields = new HashSet<>();
        // 获取维度和维度筛选列表
        List<DimensionModel> dimensionList = intention.getDimension_list();
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        // 遍历维度列表，将表名和字段名拼接后加入HashSet
        dimensionList.forEach(d -> fields.add(String.format("%s-%s", d.getDefault_table(), d.getTable_field())));
        // A filter is keyed by the table and field of its dimension, so a filter on a field that
        // is also grouped adds nothing. Example: dimension t-region, a filter on t-region, a date
        // range on t-date and one time unit give the set {t-region, t-date}. That is 2 + 1 = 3, or
        // 2 when isIsolatedDate holds.
        dimensionFilterList.forEach(d -> fields.add(String.format("%s-%s", d.getDimension().getDefault_table(), d.getDimension().getTable_field())));
        // 遍历日期范围列表，将表名和字段名拼接后加入HashSet
        intention.getDate_range_list().forEach(d -> fields.add(String.format("%s-%s", d.getDimension().getDefault_table(), d.getDimension().getTable_field())));
        // 如果是单独的日期，时间单位就不参与计算
        return  isIsolatedDate(intention) ? fields.size() : fields.size() + intention.getTime_unit_list().size();
    }

    /**
     * 获取最后一个出现的维度的枚举值数量，无法确定时返回 -1
     */

    public static int getLastDimensionEnumCount(Intention intention){
        // The filters, dimensions and time units are merged, and the element with the highest
        // index is picked. Stream.max keeps the earlier element on a tie, so filters win over
        // dimensions and dimensions win over time units. When all three lists are empty, the
        // result is null.
        Object maxElement = Stream.of(intention.getDimension_filter_list().stream(), intention.getDimension_list().stream(), intention.getTime_unit_list().stream()).flatMap(stream -> stream).max(Comparator.comparingInt(
                element -> {
                    if(element instanceof  DimensionFilter){
                        return ((DimensionFilter) element).getIndex();
                    }else if (element instanceof DimensionModel){
                        return ((DimensionModel) element).getIndex();
                    }else if (element instanceof TimeUnit){
                        return ((TimeUnit) element).getIndex();
                    }
                    return Integer.MIN_VALUE;
                }
        )).orElse(null);
        // A winning filter gives the number of its values. A winning time unit gives 1 for an
        // isolated date and -1 otherwise. A winning dimension model or no element gives -1.
        // Example: a filter at index 3 with values [A, B] and a dimension at index 1 give 2.
        if (maxElement instanceof DimensionFilter){
            return ((DimensionFilter) maxElement).getValues().size();
        }else if (maxElement instanceof TimeUnit){
            return isIsolatedDate(intention) ? 1: -1;
        }
        return -1;
    }

    public static boolean existSort(Intention intention){
        // True as soon as any calculation carries a sort order.
        return intention.getCalculation_list().stream().anyMatch(c -> c.getSort_order() != null);
    }

    /**
     * 判断是否是折线图问题
     */
    public static boolean isSerialLine(Intention intention){
        List<Calculation> calculationList = intention.getCalculation_list();
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // A single date point, an AUM intention or any calculation with a limit rules out a line
        // at once.
        if (!isSingleDatePoint(intention,timeUnitList)
                && !IntentionUtils.isAUM(intention)
                && !existLimit(intention)){
            List<DimensionModel> dimensionList = intention.getDimension_list();
            List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
            // Only filters with more than one value add their dimension. After the grouped
            // dimensions are merged in, exactly one distinct dimension must remain. Example: one
            // calculation, one time unit, no date range, no grouped dimension and a region filter
            // with values [North, South] give a set of size 1, so the result is true.
            Set<DimensionModel> dimensionModels = dimensionFilterList
                    .stream()
                    .filter(dimensionFilter -> dimensionFilter.getValues().size() > 1)
                    .map(DimensionFilter::getDimension)
                    .collect(Collectors.toSet());
            dimensionModels.addAll(dimensionList);
            return calculationList.size() == 1 &&
                    timeUnitList.size() == 1 &&
                    dimensionModels.size() == 1 &&
                    calculationList.get(0).getLimit() == null;
        }
        return false;
    }

    public static boolean isSingleDatePoint(Intention intention, List<TimeUnit> timeUnitList) {
        // Both lists must hold exactly one entry. The range's day count is then checked against
        // that unit by isDateUnitWithinRange.
        if  (timeUnitList.size() == 1
                && intention.getDate_range_list().size() == 1
               ){
            TimeUnit timeUnit = timeUnitList.get(0);
            DateRange dateRange = intention.getDate_range_list().get(0);
            long days = DateRangeUtil.calculateDateRangeDays(dateRange);
            return DateRangeUtil.isDateUnitWithinRange(timeUnit,days);
        }
        return false;
    }
    /**
     * 判断是否排名
     */

    public static boolean existRank(Intention intention){
        // Objects.equals lets calculations without a type pass through without error. Either RANK
        // or RANK_ASC counts.
        return intention.getCalculation_list().stream().anyMatch(c -> Objects.equals(c.getCalc_type(), CalcType.RANK) || Objects.equals(c.getCalc_type(), CalcType.RANK_ASC) );
    }
    public static boolean existLimit(Intention intention){
        return intention.getCalculation_list().stream().anyMatch(calculation -> calculation.getLimit() != null);
    }

    /*
     * The overloads below take the conversation model's intention, which the parsers and widget
     * assemblies under com.solberix.plugin.conversation still pass. They classify it the same way.
     */
    public static boolean existRank(com.solberix.plugin.conversation.model.intent.Intention intention) {
        // Same test as above, against the conversation model's CalcType constants.
        return intention.getCalculation_list().stream()
                .anyMatch(c -> Objects.equals(c.getCalc_type(), com.solberix.plugin.conversation.model.intent.base.CalcType.RANK)
                        || Objects.equals(c.getCalc_type(), com.solberix.plugin.conversation.model.intent.base.CalcType.RANK_ASC));
    }

    public static boolean existLimit(com.solberix.plugin.conversation.model.intent.Intention intention) {
        return intention.getCalculation_list().stream().anyMatch(calculation -> calculation.getLimit() != null);
    }

    public static boolean isDimensionFilterAndTimeUnit(com.solberix.plugin.conversation.model.intent.Intention intention) {
        return CollectionUtils.isEmpty(intention.getDimension_list()) && !intention.getDimension_filter_list().isEmpty()
                && !intention.getTime_unit_list().isEmpty();
    }

    /**
     * Uses the conversation package's DateRangeUtil. As above, the first date range is paired with
     * the last time unit.
     */
    public static boolean isIsolatedDate(com.solberix.plugin.conversation.model.intent.Intention intention) {
        List<com.solberix.plugin.conversation.model.intent.DateRange> dateRangeList = intention.getDate_range_list();
        if (!dateRangeList.isEmpty()) {
            long days = com.solberix.plugin.conversation.util.DateRangeUtil.calculateDateRangeDays(dateRangeList.get(0));
            List<com.solberix.plugin.conversation.model.intent.TimeUnit> timeUnitList = intention.getTime_unit_list();
            if (!timeUnitList.isEmpty()) {
                return com.solberix.plugin.conversation.util.DateRangeUtil.isDateUnitWithinRange(timeUnitList.get(timeUnitList.size() - 1), days);
            }
        }
        return false;
    }

    public static boolean isSerialLine(com.solberix.plugin.conversation.model.intent.Intention intention) {
        List<com.solberix.plugin.conversation.model.intent.TimeUnit> timeUnitList = intention.getTime_unit_list();
        // The exclusions are the same as in the other overload, written as an early return.
        if (isSingleDatePoint(intention, timeUnitList) || com.solberix.plugin.conversation.model.intent.IntentionUtils.isAUM(intention)
                || existLimit(intention)) {
            return false;
        }
        Set<com.solberix.plugin.conversation.model.intent.DimensionModel> dimensionModels = intention.getDimension_filter_list().stream()
                .filter(dimensionFilter -> dimensionFilter.getValues().size() > 1)
                .map(com.solberix.plugin.conversation.model.intent.DimensionFilter::getDimension).collect(Collectors.toSet());
        dimensionModels.addAll(intention.getDimension_list());
        List<com.solberix.plugin.conversation.model.intent.Calculation> calculationList = intention.getCalculation_list();
        return calculationList.size() == 1 && timeUnitList.size() == 1 && dimensionModels.size() == 1
                && calculationList.get(0).getLimit() == null;
    }

    /**
     * The conversation-model counterpart of the method above: exactly one time unit and one date
     * range, and the day count is checked through the conversation DateRangeUtil.
     */
    public static boolean isSingleDatePoint(com.solberix.plugin.conversation.model.intent.Intention intention,
                                            List<com.solberix.plugin.conversation.model.intent.TimeUnit> timeUnitList) {
        if (timeUnitList.size() == 1 && intention.getDate_range_list().size() == 1) {
            long days = com.solberix.plugin.conversation.util.DateRangeUtil.calculateDateRangeDays(intention.getDate_range_list().get(0));
            return com.solberix.plugin.conversation.util.DateRangeUtil.isDateUnitWithinRange(timeUnitList.get(0), days);
        }
        return false;
    }
}
