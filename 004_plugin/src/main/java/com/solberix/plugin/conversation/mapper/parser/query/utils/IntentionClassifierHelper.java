/*
 * Static predicates and counters that sort a parsed Intention into query shapes by reading its
 * calculation, dimension, filter, date-range and time-unit lists and its limit, without changing
 * them. Several build on one another: isFilterAndProportion uses isFilterProportionDate, isLimit
 * uses isYoyOrMom, both counters consult isIsolatedDate, and isSerialLine rules out single date
 * points, AUM intentions and calculation limits before counting its axes. Date spans are measured
 * by DateRangeUtil and compared with time units. Most list getters are dereferenced directly, so
 * those lists are expected to be non-null.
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

public class IntentionClassifierHelper {

    /**
     * 判断「ABC占比」类型的intention
     *
     * @param intention 原始意图模型
     * @return <code>true</code> 如果满足占比过滤条件;
     *         <code>false</code> 关注点不在数据占比上
     */
    public static boolean isFilterAndProportion(Intention intention) {
        // 1. 检查是否只有一个计算指标
        if (intention.getCalculation_list().size() != 1) {
            return false;
        }
        Calculation calculation = intention.getCalculation_list().get(0);
        // 2. 检查计算类型是否为占比类型
        if (calculation.getCalc_type() != CalcType.PROPORTION) {
            return false;
        }
        // This check runs before steps 3 and 4, and only with a filter or a date range. With no
        // dimensions, it returns true when there is no date range or no time unit, or when the span
        // of the first date range matches the first time unit.
        if ((!intention.getDimension_filter_list().isEmpty() || !intention.getDate_range_list().isEmpty()) && isFilterProportionDate(intention)) {
            return true;
        }
        // 3. 检查维度、时间单位是否存在
        if (!intention.getDimension_list().isEmpty() || !intention.getTime_unit_list().isEmpty()) {
            return false;
        }
        // 4. 检查是否存在过滤条件或固定日期范围
        return !intention.getDimension_filter_list().isEmpty() || !intention.getDate_range_list().isEmpty();
    }

    public static boolean isProportion(Intention intention) {
        // 1. 检查是否只有一个计算指标
        if (intention.getCalculation_list().size() != 1) {
            return false;
        }
        Calculation calculation = intention.getCalculation_list().get(0);
        // Same single-calculation PROPORTION test as the start of isFilterAndProportion, with no
        // conditions on dimensions, filters or dates.
        return calculation.getCalc_type() == CalcType.PROPORTION;
    }

    public static boolean isSingleDimensionTimeUnitMultiMetrics(Intention intention) {
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        List<Calculation> calculationList = intention.getCalculation_list();
        List<DimensionModel> dimensionList = intention.getDimension_list();
        // AUM intentions need exactly two time units and all others exactly one; e.g. one
        // dimension, one calculation and two time units passes only when IntentionUtils.isAUM is
        // true.
        boolean timeUnitSize = IntentionUtils.isAUM(intention) ? timeUnitList.size() == 2 : timeUnitList.size() == 1;
        return timeUnitSize && !calculationList.isEmpty() && dimensionList.size() == 1;
    }

    public static boolean isLimit(Intention intention) {
        // Duplicate dimension models, by equals, count once here.
        Set<DimensionModel> dimensionModels = new HashSet<>(intention.getDimension_list());
        int dimensionSize = dimensionModels.size();
        int timeUnitSize = intention.getTime_unit_list().size();
        // When a YOY or MOM calculation is present, one time unit is left out of the count, never
        // going below zero; e.g. one dimension, one time unit and a YOY calculation gives 1 + 0 =
        // 1, which passes with a one-row limit.
        if (isYoyOrMom(intention) && timeUnitSize > 0) {
            timeUnitSize--;
        }
        // True only for a one-row limit on at most one grouping axis; a null limit short-circuits
        // before getNumber_of_rows is read.
        return intention.getLimit() != null && intention.getLimit().getNumber_of_rows() == 1
                && dimensionSize + timeUnitSize <= 1;
    }

    /**
     * 同比或环比
     */
    public static boolean isYoyOrMom(Intention intention) {
        // Copies are made so the calculations nested in calculation filters can be merged in
        // without changing the intention's own lists.
        List<Calculation> calculationList = new ArrayList<>(intention.getCalculation_list());
        List<CalculationFilter> calculationFilterList = new ArrayList<>(intention.getCalculation_filter_list());
        List<Calculation> calculationInFilterList = calculationFilterList.stream().map(CalculationFilter::getCalculation)
                .collect(Collectors.toList());
        calculationList.addAll(calculationInFilterList);
        Optional<Calculation> any = calculationList.stream().filter(c -> {
            if (c.getCalc_type() == null) {
                return false;
            }
            CalcType calcType = c.getCalc_type();
            // Matches on the upper-cased toString text of the type, so every calc type whose text
            // starts with YOY or MOM counts; calculations with a null type are skipped above.
            String calType = calcType.toString().toUpperCase();
            if (calType.startsWith("YOY") || calType.startsWith("MOM")) {
                return true;
            }
            return false;
        }).findAny();
        return any.isPresent();

    }

    public static boolean isFilterProportionDate(Intention intention) {
        // 维度存在则判断不满足「ABC占比」
        if (!intention.getDimension_list().isEmpty()) {
            return false;
        }
        List<DateRange> dateRangeList = intention.getDate_range_list();
        // 没有时间范围, 可以占比不带时间范围
        if (dateRangeList.isEmpty()) {
            return true;
        }
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // 没有时间维度, 可以占比不带时间维度
        if (timeUnitList.isEmpty()) {
            return true;
        }
        // Only the first date range and the first time unit are compared: the range's span is
        // turned into a TimeUnitType by DateRangeUtil.parseTimeUnit and must equal the first
        // unit's type, and further ranges and units are ignored.
        DateRange dateRange = dateRangeList.get(0);
        String fromDate = dateRange.getFrom_date();
        String toDate = dateRange.getTo_date();
        LocalDate startDate = DateRangeUtil.getStartDate(fromDate);
        LocalDate endDate = DateRangeUtil.getEndDate(toDate);
        TimeUnitType timeUnitType = DateRangeUtil.parseTimeUnit(startDate, endDate);
        TimeUnit timeUnit = timeUnitList.get(0);
        return timeUnit.getTime_unit().equals(timeUnitType);
    }

    public static boolean isDimensionFilterAndTimeUnit(Intention intention) {
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        List<DimensionModel> dimensionList = intention.getDimension_list();
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // True only when there are no grouping dimensions, at least one dimension filter and at
        // least one time unit.
        return CollectionUtils.isEmpty(dimensionList) && !dimensionFilterList.isEmpty() && !timeUnitList.isEmpty();
    }

    // 孤立日期意图判断逻辑
    public static boolean isIsolatedDate(Intention intention) {
        List<DateRange> dateRangeList = intention.getDate_range_list();
        // 判断日期范围存在
        if (!dateRangeList.isEmpty()) {
            // The first date range is paired with the last time unit; the result is true only when
            // DateRangeUtil finds that unit fits the range's day count, and false whenever either
            // list is empty.
            DateRange intentModel = dateRangeList.get(0);
            // 计算日期范围天数
            long days = DateRangeUtil.calculateDateRangeDays(intentModel);
            List<TimeUnit> timeUnitList = intention.getTime_unit_list();
            // 判断时间单位存在
            if (!timeUnitList.isEmpty()) {
                TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
                // 判断日期单位在范围内
                return DateRangeUtil.isDateUnitWithinRange(timeUnit, days);
            }
        }
        // 直接返回 false 表示非孤立日期
        return false;
    }

    public static int getDimensionAndDateCount(Intention intention) {
        // Fields are keyed as "table-field", so a column used as a dimension, in a filter and as a
        // date-range dimension counts once; e.g. grouping by region, filtering on region and a
        // date range on an order-date column gives 2 keys.
        Set<String> fields = new HashSet<>();
        List<DimensionModel> dimensionList = intention.getDimension_list();
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();

        dimensionList.forEach(d -> {
            fields.add(String.format("%s-%s", d.getDefault_table(), d.getTable_field()));
        });
        dimensionFilterList.forEach(d -> {
            fields.add(String.format("%s-%s", d.getDimension().getDefault_table(),
                    d.getDimension().getTable_field()));
        });
        intention.getDate_range_list().forEach(d -> {
            fields.add(String.format("%s-%s", d.getDimension().getDefault_table(),
                    d.getDimension().getTable_field()));
        });

        // Each time unit adds one unless the date is isolated; in the example above, two time
        // units and a non-isolated date give 2 + 2 = 4.
        return isIsolatedDate(intention) ? fields.size() : fields.size() + intention.getTime_unit_list().size();
    }

    public static int getLastDimensionEnumCount(Intention intention) {
        // Picks the element with the highest getIndex() across dimension filters, dimensions and
        // time units; an intention with none of them yields null.
        Object maxElement = Stream.<Stream<?>>of(intention.getDimension_filter_list().stream(),
                intention.getDimension_list().stream(),
                intention.getTime_unit_list().stream())
                .flatMap(stream -> stream)
                .max(Comparator.comparingInt(element -> {
                    if (element instanceof DimensionFilter) {
                        return ((DimensionFilter) element).getIndex();
                    } else if (element instanceof DimensionModel) {
                        return ((DimensionModel) element).getIndex();
                    } else if (element instanceof TimeUnit) {
                        return ((TimeUnit) element).getIndex();
                    }
                    return Integer.MIN_VALUE;
                }))
                .orElse(null);

        // A filter with the highest index yields its number of values, a time unit yields 1 for an
        // isolated date and -1 otherwise, and a dimension or no element at all yields -1.
        if (maxElement instanceof DimensionFilter) {
            return ((DimensionFilter) maxElement).getValues().size();
        } else if (maxElement instanceof TimeUnit) {
            return isIsolatedDate(intention) ? 1 : -1;
        }
        return -1;
    }

    public static boolean existSort(Intention intention) {
        return intention.getCalculation_list().stream()
                .anyMatch(c -> c.getSort_order() != null);
    }

    public static boolean isSerialLine(Intention intention) {
        List<Calculation> calculationList = intention.getCalculation_list();
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // Series lines are ruled out for a single date point, AUM intentions and any calculation
        // with a limit.
        if (isSingleDatePoint(intention, timeUnitList) || IntentionUtils.isAUM(intention) || existLimit(intention)) {
            return false;
        }
        List<DimensionModel> dimensionList = intention.getDimension_list();
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        // A filter with more than one value is counted as a grouping axis like a dimension, and
        // the set merges it with a dimension on the same model; e.g. one calculation, one time
        // unit, no dimensions and a region filter with two values qualifies.
        Set<DimensionModel> dimensionModels = dimensionFilterList.stream()
                .filter(dimensionFilter -> dimensionFilter.getValues().size() > 1)
                .map(DimensionFilter::getDimension).collect(Collectors.toSet());
        dimensionModels.addAll(dimensionList);

        return calculationList.size() == 1 && timeUnitList.size() == 1 && dimensionModels.size() == 1
                && calculationList.get(0).getLimit() == null;
    }

    public static boolean isSingleDatePoint(Intention intention, List<TimeUnit> timeUnitList) {
        // Needs exactly one time unit and exactly one date range; any other count returns false.
        if (timeUnitList.size() == 1 && intention.getDate_range_list().size() == 1) {
            TimeUnit timeUnit = timeUnitList.get(0);
            DateRange dateRange = intention.getDate_range_list().get(0);
            long days = DateRangeUtil.calculateDateRangeDays(dateRange);
            return DateRangeUtil.isDateUnitWithinRange(timeUnit, days);
        }

        return false;
    }

    public static boolean existRank(Intention intention) {
        // Objects.equals lets calculations with a null type count as non-rank.
        return intention.getCalculation_list().stream()
                .anyMatch(
                        c -> Objects.equals(c.getCalc_type(), CalcType.RANK) || Objects.equals(c.getCalc_type(), CalcType.RANK_ASC));
    }

    public static boolean existLimit(Intention intention) {
        return intention.getCalculation_list().stream()
                .anyMatch(calculation -> calculation.getLimit() != null);
    }
}
