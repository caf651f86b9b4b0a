/*
 * Static helpers over the Intention model, with no fields and no shared state. One group converts
 * between arbitrary intent objects, Intention, IntentModel subclasses and JSON by round-tripping
 * through the shared ModelUtils mapper; a lenient pair at the end parses context JSON and returns
 * null on failure. A second group classifies an intention (detail query, date comparison, AUM,
 * attribution type, YOY/MOM calculations) by inspecting its calculations, dimensions, filters and
 * vis hint. A third group walks the same structures to collect field names, table names and
 * group-by dimensions into fresh lists, keeping duplicates. The copy and refresh helpers call
 * Intention.copy positionally, passing the original's values for every slot except the one being
 * replaced.
 */
package com.solberix.plugin.ai.base.model.intent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solberix.plugin.ai.base.mapper.FieldParseInfo;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.ai.base.model.intent.base.DataType;
import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.model.intent.DimensionEnumVersus;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.SemiAdditivityMetricUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and declares no fields, so the methods can be called in any order and
 * from any thread without affecting each other.
 */
public class IntentionUtils {
    /**
     * Intent 转为 Intention
     *
     * @param intent Intent
     * @return Intention
     */
    public static Intention getIntention(Object intent) {
        // Converts by serialising the object to a JSON string and reading that string back as an
        // Intention. Any object whose JSON shape fits Intention's properties therefore converts;
        // the result is a new instance, not the argument.
        try {
            String intentString = ModelUtils.mapper.writeValueAsString(intent);
            return ModelUtils.mapper.readValue(intentString, Intention.class);
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is wrapped unchecked with its cause kept, so callers
            // need no throws clause but still see the mapping error.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same round trip as getIntention, but the caller's class decides which IntentModel subtype is
     * built from the serialised JSON.
     */
    public static <R extends IntentModel> R getIntentModel(Object intent, Class<R> clazz) {
        try {
            String intentString = ModelUtils.mapper.writeValueAsString(intent);
            return ModelUtils.mapper.readValue(intentString, clazz);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * IntentModel 转为 text json
     *
     * @param intention IntentModel
     * @return text json
     */
    public static String writeIntention(Intention intention) {
        try {
            // Uses the same ModelUtils mapper as the readers above, so the text can be read back
            // by getIntention or getIntentModel.
            return ModelUtils.mapper.writeValueAsString(intention);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks only the vis hint; unlike the ParserContext overload below, it ignores non-additive
     * metrics. A null vis_hint gives false, and comparing from the literal side keeps a null
     * vis_type from throwing.
     */
    public static boolean isDetailIntention(Intention intention) {
        return intention.getVis_hint() != null
                && "detail_table".equals(intention.getVis_hint().getVis_type());
    }

    /**
     * 判断是否是明细查询意图
     * <p>
     * 1. calculation_list 或 calculation_filter_list 中存在不可加指标
     * 2. vis_hint 指定为 detail_table
     * 若上述条件满足其中任一，则认为是明细查询意图
     * 其他情况下返回 false
     *
     * @param context 包含 Intention 信息
     * @return 是否为明细查询意图
     */
    public static boolean isDetailIntention(ParserContext context) {
        Intention intention = context.intention();

        // 从 calculation_list 和 calculation_filter_list 中收集需要检查的指标
        List<Calculation> calculationList = new ArrayList<>(intention.getCalculation_list());
        // Each calculation filter contributes the calculation it wraps, so metrics that appear
        // only as filters also count toward the detail decision.
        intention.getCalculation_filter_list()
                .forEach(c -> calculationList.add(c.getCalculation()));

        // 若 calculationList 中任一 calculation 的指标为不可加指标，则判定为明细查询
        if (calculationList.stream().anyMatch(c -> SemiAdditivityMetricUtil.getSemiAdditiveMetricType(c, context) == AdditiveType.NonAdditive)) {
            return true;
        }
        // 若 vis_hint 已明确指定为 detail_table，则直接返回 true
        return intention.getVis_hint() != null
                && "detail_table".equals(intention.getVis_hint().getVis_type());
    }

    /**
     * 是否只有一个时间单位，并且存在过滤，没有分组维度
     */
    public static boolean isFilterAndSingleTimeUnit(Intention intention) {
        // Requires exactly one time unit; a null list, an empty list, or two time units all give
        // false.
        boolean existTimeUnit = CollectionUtils.isNotEmpty(intention.getTime_unit_list()) && intention.getTime_unit_list().size() == 1;
        boolean notExistDimensions = CollectionUtils.isEmpty(intention.getDimension_list());
        // A filter here means either a dimension filter or a date range; either one is enough.
        boolean existFilter = CollectionUtils.isNotEmpty(intention.getDimension_filter_list()) || CollectionUtils.isNotEmpty(intention.getDate_range_list());
        // Example: time units [month], no dimensions and one date range give true; adding any
        // dimension gives false.
        return existTimeUnit && notExistDimensions && existFilter;
    }

    /**
     * 获取 Intention 中所有 field name ，取出当前 Intention 中所有的指标和维度
     */
    public static List<String> getFieldNames(Intention intention) {
        // Names are appended in section order and duplicates are kept, so one column used in
        // several places appears several times.
        List<String> fieldNames = new ArrayList<>();
        // The main lists are iterated directly, so calculation_list, dimension_list,
        // date_range_list, dimension_filter_list and calculation_filter_list must be non-null; the
        // optional sections below are null-checked.
        intention.getCalculation_list().forEach(c -> fieldNames.addAll(getMetricFieldName(c.getMetric())));
        intention.getDimension_list().forEach(d -> fieldNames.addAll(getDimensionFieldName(d)));
        // Date ranges and dimension filters contribute through their dimension;
        // getDimensionFieldName returns nothing for a null dimension.
        intention.getDate_range_list().forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
        intention.getDimension_filter_list().forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
        intention.getCalculation_filter_list().forEach(c -> fieldNames.addAll((getMetricFieldName(c.getCalculation().getMetric()))));

        // 计量值筛选条件

        CalculationConditionFilter calculationConditionFilter = intention.getCalculation_condition_filter();
        // Value-condition filter: each compared calculation contributes its metric's fields, just
        // as the main calculations do.
        if (calculationConditionFilter != null) {
            List<Calculation> compareCalculationList = calculationConditionFilter.getCompare_calculation_list();
            if (compareCalculationList != null) {
                compareCalculationList.forEach(c -> fieldNames.addAll((getMetricFieldName(c.getMetric()))));
            }
        }

        // 时间筛选条件
        DateConditionFilter dateConditionFilter = intention.getDate_condition_filter();
        // Date-condition filter: each compared dimension contributes its own field and its similar
        // fields.
        if (dateConditionFilter != null) {
            List<DimensionModel> compareDimensionList = dateConditionFilter.getCompare_dimension_list();
            if (compareDimensionList != null) {
                compareDimensionList.forEach(d -> fieldNames.addAll((getDimensionFieldName(d))));
            }
        }

        // vs for dimension enum
        DimensionEnumVersus dimensionEnumVs = intention.getDimension_enum_vs();
        // Both the dimension filters and the date ranges of the enum comparison are walked; either
        // list may be null.
        if (dimensionEnumVs != null) {
            List<DimensionFilter> dimensionFilterList = dimensionEnumVs.getDimension_filter_list();
            if (dimensionFilterList != null) {
                dimensionFilterList.forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
            }

            List<DateRange> dateRangeList = dimensionEnumVs.getDate_range_list();
            if (dateRangeList != null) {
                dateRangeList.forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
            }
        }
        return fieldNames;
    }

    /**
     * 获取 metric 的 field name
     * 取出所有的 metric 直接计算和 similar_list
     */
    private static List<String> getMetricFieldName(MetricBase metric) {
        // Resolves recursively. A MetricModel adds its table_field and then recurses into every
        // similar entry. An Expression recurses into its left and right sides, so nested
        // expressions flatten. A Count contributes its dimension. Any other metric type, or null,
        // contributes nothing. Example: Expression(left = MetricModel a with similar [b], right =
        // Count on dimension d) yields [a, b, d].
        List<String> fieldNames = new ArrayList<>();
        if (metric instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metric;
            // 取出直接指标
            fieldNames.add(metricModel.getTable_field());
            // 取出 similar_list
            metricModel.getSimilar_list().forEach(s -> fieldNames.addAll(getMetricFieldName(s)));
        } else if (metric instanceof Expression) {
            // 指标运算取出左右两算
            Expression expression = (Expression) metric;
            fieldNames.addAll(getMetricFieldName(expression.getLeft()));
            fieldNames.addAll(getMetricFieldName(expression.getRight()));
        } else if (metric instanceof Count) {
            // 指标是 COUNT 取出对应维度和 similar_list
            Count count = (Count) metric;
            DimensionModel dimension =  count.getDimension();
            // The dimension's own similar fields are added by getDimensionFieldName, covering the
            // "similar_list" in the comment above.
            fieldNames.addAll(getDimensionFieldName(dimension));
        }
        return fieldNames;
    }

    /**
     * 取出维度和 similar_list
     */
    private static List<String> getDimensionFieldName(DimensionModel dimension) {
        // A null dimension yields an empty list, and a null similar list is treated as empty; only
        // table_field values are collected.
        List<String> fieldNames = new ArrayList<>();
        if (dimension != null) {
            fieldNames.add(dimension.getTable_field());
            ListUtils.emptyIfNull(dimension.getSimilar_list()).forEach(d -> fieldNames.add(d.getTable_field()));
        }
        return fieldNames;
    }

    /**
     * True only when an enum comparison exists and it carries at least one date range; comparisons
     * on dimension filters alone give false.
     */
    public static boolean isDateVs(Intention intention) {
        return intention.getDimension_enum_vs() != null
                && com.solberix.utils.CollectionUtils.isNotEmpty(intention.getDimension_enum_vs().getDate_range_list());
    }

    /**
     * 判断是否为 AUM 指标
     */
    public static boolean isAUM(Calculation calculation, Intention intention) {
        // The decision rests solely on the metric's aggregation function being exactly "DAY_AVG".
        String aggFunc = calculation.getMetric().getAgg_func();
        return StringUtils.equals(aggFunc, "DAY_AVG");
    }

    /**
     * 判断是否为 AUM 指标
     */
    public static boolean isAUM(Intention intention) {
        // True if any calculation in calculation_list is AUM; calculation filters are not
        // inspected.
        return intention.getCalculation_list().stream().anyMatch(c -> isAUM(c, intention));
    }

    /**
     * 获取子查询中使用到的分组维度
     */
    public static List<DimensionModel> getSubQueryGroupByDimension(Intention intention) {
        List<CalculationFilter> calculationFilterList = intention.getCalculation_filter_list();
        List<Calculation> calculationList = intention.getCalculation_list();
        List<DimensionModel> groupByDimensionList = new ArrayList<>();
        // Only calculation filters with a non-null group-by list are used. For each one, its own
        // group-by dimensions and those of its calculation's limit are both added.
        calculationFilterList.stream()
                .filter(c -> c.getGroup_by_dimension_list() != null)
                .forEach(c -> {
                    groupByDimensionList.addAll(c.getGroup_by_dimension_list());
                    Limit limit = c.getCalculation().getLimit();
                    if (limit != null) {
                        groupByDimensionList.addAll(ListUtils.emptyIfNull(limit.getGroup_by_dimension_list()));
                    }
                });
        // Every main calculation adds the group-by dimensions of its limit, if it has one.
        calculationList.forEach(c -> {
            Limit limit = c.getLimit();
            if (limit != null) {
                groupByDimensionList.addAll(ListUtils.emptyIfNull(limit.getGroup_by_dimension_list()));
            }
        });
        // 如果不存在分组维度，又只有一个维度，那么就一定是要分组的
        if (CollectionUtils.isEmpty(groupByDimensionList)) {
            List<DimensionModel> dimensionList = new ArrayList<>(intention.getDimension_list());
            ListUtils.emptyIfNull(intention.getDimension_filter_list()).stream().map(DimensionFilter::getDimension).forEach(dimensionList::add);
            if (dimensionList.size() == 1) {
                groupByDimensionList.add(dimensionList.get(0));
            }
        }
        // The list may hold duplicates and may be empty.
        return groupByDimensionList;
    }

    /**
     * 获取 Intention 中按时间单位分组的时间维度
     * @param intention Intention
     * @return 分组时间维度 List
     */
    public static List<DimensionModel> getGroupByDate(Intention intention) {
        List<CalculationFilter> calculationFilterList = intention.getCalculation_filter_list();
        List<Calculation> calculationList = intention.getCalculation_list();
        List<DimensionModel> groupByDateList = new ArrayList<>();
        // A filter is used only when its group_by_dimension_list is non-null, the same gate as in
        // getSubQueryGroupByDimension. Its time units, which may be null, are then mapped to their
        // dimensions.
        calculationFilterList.stream()
                .filter(c -> c.getGroup_by_dimension_list() != null)
                .forEach(c -> {
                    List<TimeUnit> groupByTimeUnitList = c.getGroup_by_time_unit_list();
                    groupByDateList.addAll(
                            ListUtils.emptyIfNull(groupByTimeUnitList).stream().map(TimeUnit::getDimension).collect(Collectors.toList())
                    );
                    Limit limit = c.getCalculation().getLimit();
                    if (limit != null) {
                        groupByDateList.addAll(
                                ListUtils.emptyIfNull(limit.getGroup_by_time_unit_list()).stream().map(TimeUnit::getDimension).collect(Collectors.toList())
                        );
                    }
                });
        // Main calculations add the dimensions of their limit's group-by time units. Unlike the
        // sub-query version, there is no single-dimension fallback, so the result can be empty.
        calculationList.forEach(c -> {
            Limit limit = c.getLimit();
            if (limit != null) {
                groupByDateList.addAll(
                        ListUtils.emptyIfNull(limit.getGroup_by_time_unit_list()).stream().map(TimeUnit::getDimension).collect(Collectors.toList())
                );
            }
        });
        return groupByDateList;
    }

    public static List<String> getTableNames(Intention intention) {
        List<String> tableNames = new ArrayList<>();
        // Only MetricModel and Count metrics name a table; expressions add nothing. Only
        // calculation_list is null-guarded, so the date range, time unit and dimension lists must
        // be non-null. Duplicates are kept.
        ListUtils.emptyIfNull(intention.getCalculation_list()).forEach(c -> {
            MetricBase metric = c.getMetric();
            if (metric instanceof MetricModel) {
                tableNames.add(((MetricModel) metric).getDefault_table());
            } else if (metric instanceof Count) {
                tableNames.add(((Count) metric).getDefault_table());
            }
        });
        intention.getDate_range_list().forEach(d -> tableNames.add(d.getDimension().getDefault_table()));
        intention.getTime_unit_list().forEach(tu -> tableNames.add(tu.getDimension().getDefault_table()));
        intention.getDimension_list().forEach(d -> tableNames.add(d.getDefault_table()));
        return tableNames;
    }

    @Nullable
    public static AttributionType getAttributionType(Intention intention, IntentionStatus status) {
        // Any status other than attribution analysis yields null before the intention is read.
        if (status != IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS) {
            return null;
        }

        List<DatePoint> dateList = intention.getDate_list();
        List<DatePoint> datePoints = ListUtils.emptyIfNull(dateList);
        // The date point count picks the type: 2 gives FLUCTUATION, 1 gives SINGLE_DATE, 0
        // (including a null list) gives SINGLE_DIMENSION, and 3 or more gives null.
        if(datePoints.size() == 2) {
            return AttributionType.FLUCTUATION;
        } else if(datePoints.size() == 1) {
            return AttributionType.SINGLE_DATE;
        } else if (datePoints.isEmpty()) {
            return AttributionType.SINGLE_DIMENSION;
        } else {
            return null;
        }
    }


     public static boolean needSelectDimensionFromDimensionFilter(Intention intention, DimensionFilter dimensionFilter) {
        // 百分比指标需要走
        // 当前维度不存在并且不存在 COUNT
        // 或者不存在任何计算
        boolean isPercentage = intention.getCalculation_list().stream()
                .anyMatch(calculation -> calculation.getCalc_type() == CalcType.PROPORTION);
        // Any PROPORTION calculation forces selection, whatever the dimensions and other
        // calculations are.
        if (isPercentage) {
            // 明确指定了百分比指标
            return true;
        }
        // Since && binds tighter than ||, this reads (dimension absent AND no COUNT) OR no
        // calculations. Example: one SUM calculation and a filter dimension not in dimension_list
        // gives true; once that dimension is listed it gives false, unless calculation_list is
        // empty.
        return !existDimension(intention, dimensionFilter.getDimension()) && !isCountPresent(intention)
                || intention.getCalculation_list().isEmpty();
    }


     public static boolean isEqualsDimensionFilter(DimensionFilter dimensionFilter) {
        // An IN filter with exactly one value is treated as an equality filter; null values count
        // as zero values.
        return ListUtils.emptyIfNull(dimensionFilter.getValues()).size() == 1
                && StringUtils.equals(dimensionFilter.getOperator(), "IN");
    }

    public static boolean isCountPresent(Intention intention) {
        // True when any main calculation's metric is a Count; filter calculations are not
        // inspected.
        return intention.getCalculation_list().stream()
                .anyMatch(calculation -> calculation.getMetric() instanceof Count);
    }

    private static boolean existDimension(Intention intention, DimensionModel dimensionModel) {
        // A dimension matches only when both table_field and default_table agree, so equal field
        // names from different tables do not match. The dimensionModel argument must be non-null.
        return intention.getDimension_list().stream()
                .anyMatch(d -> StringUtils.equals(d.getTable_field(), dimensionModel.getTable_field())
                        && StringUtils.equals(d.getDefault_table(), dimensionModel.getDefault_table()));
    }

    public static boolean existYOYOrMOMCalType(Intention intention) {
        // Calculations that carry their own calc_date_range are excluded, so an explicit
        // comparison range stops a YOY/MOM calculation from counting.
        if (intention.getCalculation_list().isEmpty()) {
            return false;
        }
        return intention.getCalculation_list()
                .stream().anyMatch(calculation ->
                        calculation.getCalc_date_range() == null &&
                        (calculation.getCalc_type() == CalcType.MOM_RATE
                                || calculation.getCalc_type() == CalcType.MOM_GROWTH
                                || calculation.getCalc_type() == CalcType.MOM_VALUE
                                || calculation.getCalc_type() == CalcType.YOY_RATE
                                || calculation.getCalc_type() == CalcType.YOY_GROWTH
                                || calculation.getCalc_type() == CalcType.YOY_VALUE));
    }

    public static boolean existExpression(Intention intention) {
        // Only top-level metrics of main calculations are checked.
        return intention.getCalculation_list()
                .stream()
                .anyMatch(calculation -> calculation.getMetric() instanceof Expression);
    }

    /**
     * is date vs def intention
     *
     * @param context context
     * @return yes or no
     */
    public static boolean isDateVsDefIntention(ParserContext context) {
        Intention intention = context.intention();
        DimensionEnumVersus dimensionEnumVs = intention.getDimension_enum_vs();
        List<Calculation> calculationList = intention.getCalculation_list();
        // A calculation qualifies when its metric is a MetricModel whose parse info for
        // (default_table, table_field) marks a def formula. The context must return non-null parse
        // info for every such metric.
        boolean existDefField = calculationList.stream().anyMatch(c -> {
            MetricBase metric = c.getMetric();
            if (metric instanceof MetricModel) {
                MetricModel metricModel = (MetricModel) metric;
                FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
                return fieldParseInfo.getFieldSymbols().isDefFormula();
            } else {
                return false;
            }
        });
        // Without an enum comparison the answer is false, whatever the metrics are.
        if (dimensionEnumVs != null) {
            // Date dimensions are de-duplicated by a "table_field" key, so several ranges on one
            // date column count once. Example: two ranges on orders.dt give 1 (true when a def
            // metric exists); ranges on orders.dt and orders.ship_dt give 2, which is false.
            long dateDimensionCount = ListUtils.emptyIfNull(dimensionEnumVs.getDate_range_list()).stream()
                    .map(r -> r.getDimension().getDefault_table() + "_" + r.getDimension().getTable_field())
                    .distinct().count();
            return existDefField && dateDimensionCount == 1;
        } else {
            return false;
        }
    }

    @NotNull
    public static Intention copyIntentWithNewDimensionFiltersAndDimensions(Intention originIntention, List<DimensionFilter> dimensionFilter, List<DimensionModel> dimensionModelList) {
        // Intention.copy is positional, so every argument slot must match its parameter order.
        // Here the dimension list and dimension filters are replaced, and the slot the other
        // helpers fill with getMetric_list receives an empty list.
        return originIntention.copy(
                originIntention.getTable(),
                originIntention.getDate_range_list(),
                originIntention.getDate_list(),
                originIntention.getTime_unit_list(),
                dimensionModelList,
                Collections.emptyList(),
                dimensionFilter,
                originIntention.getCalculation_filter_list(),
                originIntention.getExpression_list(),
                originIntention.getCalculation_list(),
                originIntention.getCalculation_condition_filter(),
                originIntention.getDate_condition_filter(),
                originIntention.getDimension_enum_vs(),
                originIntention.getLimit(),
                originIntention.getDate_filter_expression_list(),
                originIntention.getVis_hint(),
                originIntention.getUnused_term_list(),
                originIntention.getPotential_semantic_mention_list(),
                originIntention.getMultiple_turn(),
                originIntention.getTokens()
        );
    }

    @NotNull
    public static Intention copyIntentWithNewDateRange(Intention originIntention) {
        List<DateRange> dateRangeList = originIntention.getDate_range_list();
        // With no date range to widen, the same instance is returned rather than a copy.
        if (CollectionUtils.isEmpty(dateRangeList)) {
            return originIntention;
        }

        // Only the first range is widened, and the copy below keeps only that range, so any
        // further ranges are dropped.
        DateRange dateRange = dateRangeList.get(0);
        String fromDate = dateRange.getFrom_date();
        String toDate = dateRange.getTo_date();

        // Strings of at most 10 characters, such as a yyyy-MM-dd value, get the start-of-day time,
        // and the end value gets the end-of-day time, so the range covers whole days. Longer
        // strings and nulls pass through unchanged.
        if (fromDate != null && fromDate.length() <= 10) {
            fromDate += " 00:00:00";
        }
        if (toDate != null && toDate.length() <= 10) {
            toDate += " 23:59:59";
        }

        // The mention, dimension, limit and date format are carried over; only the two bounds
        // change.
        DateRange newDateRange = new DateRange(

                fromDate,
                toDate,
                dateRange.getDisplay_mention(),
                dateRange.getDimension(),
                dateRange.getLimit(),
                dateRange.getDate_format()
        );

        return originIntention.copy(
                originIntention.getTable(),
                Collections.singletonList(newDateRange),
                originIntention.getDate_list(),
                originIntention.getTime_unit_list(),
                originIntention.getDimension_list(),
                originIntention.getMetric_list(),
                originIntention.getDimension_filter_list(),
                originIntention.getCalculation_filter_list(),
                originIntention.getExpression_list(),
                originIntention.getCalculation_list(),
                originIntention.getCalculation_condition_filter(),
                originIntention.getDate_condition_filter(),
                originIntention.getDimension_enum_vs(),
                originIntention.getLimit(),
                originIntention.getDate_filter_expression_list(),
                originIntention.getVis_hint(),
                originIntention.getUnused_term_list(),
                originIntention.getPotential_semantic_mention_list(),
                originIntention.getMultiple_turn(),
                originIntention.getTokens()
        );
    }

    @NotNull
    public static Intention copyIntentWithNewMetric(Intention originIntention, Calculation calculation, MetricModel subjectMetricModel) {
        // The calculation keeps its type, sort, limit, format, total flag and date range, but
        // takes the subject metric and uses its table_field as the final argument.
        Calculation subMetricCalculation = calculation.copy(
                calculation.getCalc_type(),
                subjectMetricModel,
                calculation.getSort_order(),
                calculation.getLimit(),
                calculation.getData_format(),
                calculation.getTotal_flag(),
                calculation.getCalc_date_range(),
                subjectMetricModel.getTable_field()
        );

        // Both the metric list and the calculation list become single-element lists, so any other
        // calculations of the original are dropped from the copy.
        return originIntention.copy(
                originIntention.getTable(),
                originIntention.getDate_range_list(),
                originIntention.getDate_list(),
                originIntention.getTime_unit_list(),
                originIntention.getDimension_list(),
                Collections.singletonList(subjectMetricModel),
                originIntention.getDimension_filter_list(),
                originIntention.getCalculation_filter_list(),
                originIntention.getExpression_list(),
                Collections.singletonList(subMetricCalculation),
                originIntention.getCalculation_condition_filter(),
                originIntention.getDate_condition_filter(),
                originIntention.getDimension_enum_vs(),
                originIntention.getLimit(),
                originIntention.getDate_filter_expression_list(),
                originIntention.getVis_hint(),
                originIntention.getUnused_term_list(),
                originIntention.getPotential_semantic_mention_list(),
                originIntention.getMultiple_turn(),
                originIntention.getTokens()
        );
    }

    @NotNull
    public static Intention copyIntentWithNewVisHint(Intention originIntention, VisHint visHint) {
        // Only the vis hint slot is replaced; a null visHint clears it, as
        // refreshIntentionWithNullVisHint does.
        return originIntention.copy(
                originIntention.getTable(),
                originIntention.getDate_range_list(),
                originIntention.getDate_list(),
                originIntention.getTime_unit_list(),
                originIntention.getDimension_list(),
                originIntention.getMetric_list(),
                originIntention.getDimension_filter_list(),
                originIntention.getCalculation_filter_list(),
                originIntention.getExpression_list(),
                originIntention.getCalculation_list(),
                originIntention.getCalculation_condition_filter(),
                originIntention.getDate_condition_filter(),
                originIntention.getDimension_enum_vs(),
                originIntention.getLimit(),
                originIntention.getDate_filter_expression_list(),
                visHint,
                originIntention.getUnused_term_list(),
                originIntention.getPotential_semantic_mention_list(),
                originIntention.getMultiple_turn(),
                originIntention.getTokens()
        );
    }

    @NotNull
    public static Intention updateDimensionFilterToContainOperator(Intention originIntention) {
        // Each filter is rebuilt with the CONTAIN operator and the STRING data type, keeping its
        // dimension, mention and values. The original operator and data type are discarded, and
        // the final constructor argument is set to 0.
        List<DimensionFilter> orginDimensionFilterList = originIntention.getDimension_filter_list();
        List<DimensionFilter> updatedDimensionFilterList = new ArrayList<>();
        // A null or empty filter list returns the original instance unchanged.
        if (com.solberix.utils.CollectionUtils.isNotEmpty(orginDimensionFilterList)) {
            orginDimensionFilterList.forEach(dimensionFilter -> {
                DimensionFilter dimensionFilterWithContainOperator = new DimensionFilter(
                        dimensionFilter.getDimension(),
                        "CONTAIN",
                        dimensionFilter.getDisplay_mention(),
                        DataType.STRING,
                        dimensionFilter.getValues(),
                        0
                );
                updatedDimensionFilterList.add(dimensionFilterWithContainOperator);
            });

            return refreshIntentionWithNewDimensionFilter(originIntention, updatedDimensionFilterList);
        }

        return originIntention;
    }

    @NotNull
    public static Intention refreshIntentionWithNewCalculationFilter(Intention originIntention, List<CalculationFilter> calculationFilterList) {
        // Only the calculation filter slot is replaced with the given list.
        return originIntention.copy(
                originIntention.getTable(),
                originIntention.getDate_range_list(),
                originIntention.getDate_list(),
                originIntention.getTime_unit_list(),
                originIntention.getDimension_list(),
                originIntention.getMetric_list(),
                originIntention.getDimension_filter_list(),
                calculationFilterList,
                originIntention.getExpression_list(),
                originIntention.getCalculation_list(),
                originIntention.getCalculation_condition_filter(),
                originIntention.getDate_condition_filter(),
                originIntention.getDimension_enum_vs(),
                originIntention.getLimit(),
                originIntention.getDate_filter_expression_list(),
                originIntention.getVis_hint(),
                originIntention.getUnused_term_list(),
                originIntention.getPotential_semantic_mention_list(),
                originIntention.getMultiple_turn(),
                originIntention.getTokens()
        );
    }

    @NotNull
    public static Intention refreshIntentionWithNewDimension(Intention originIntention, List<DimensionModel> dimensionList) {
        // Only the dimension slot is replaced; the dimension filters are kept.
        return originIntention.copy(
                originIntention.getTable(),
                originIntention.getDate_range_list(),
                originIntention.getDate_list(),
                originIntention.getTime_unit_list(),
                dimensionList,
                originIntention.getMetric_list(),
                originIntention.getDimension_filter_list(),
                originIntention.getCalculation_filter_list(),
                originIntention.getExpression_list(),
                originIntention.getCalculation_list(),
                originIntention.getCalculation_condition_filter(),
                originIntention.getDate_condition_filter(),
                originIntention.getDimension_enum_vs(),
                originIntention.getLimit(),
                originIntention.getDate_filter_expression_list(),
                originIntention.getVis_hint(),
                originIntention.getUnused_term_list(),
                originIntention.getPotential_semantic_mention_list(),
                originIntention.getMultiple_turn(),
                originIntention.getTokens()
        );
    }

    @NotNull
    public static Intention refreshIntentionWithNewDimensionFilter(Intention originIntention, List<DimensionFilter> dimensionFilter) {
        // Only the dimension filter slot is replaced; updateDimensionFilterToContainOperator
        // relies on this.
        return originIntention.copy(
                originIntention.getTable(),
                originIntention.getDate_range_list(),
                originIntention.getDate_list(),
                originIntention.getTime_unit_list(),
                originIntention.getDimension_list(),
                originIntention.getMetric_list(),
                dimensionFilter,
                originIntention.getCalculation_filter_list(),
                originIntention.getExpression_list(),
                originIntention.getCalculation_list(),
                originIntention.getCalculation_condition_filter(),
                originIntention.getDate_condition_filter(),
                originIntention.getDimension_enum_vs(),
                originIntention.getLimit(),
                originIntention.getDate_filter_expression_list(),
                originIntention.getVis_hint(),
                originIntention.getUnused_term_list(),
                originIntention.getPotential_semantic_mention_list(),
                originIntention.getMultiple_turn(),
                originIntention.getTokens()
        );
    }

    @NotNull
    public static Intention refreshIntentionWithNullVisHint(Intention originIntention) {
        // Passing null in the vis hint slot makes isDetailIntention(Intention) return false for
        // the copy.
        return originIntention.copy(
                originIntention.getTable(),
                originIntention.getDate_range_list(),
                originIntention.getDate_list(),
                originIntention.getTime_unit_list(),
                originIntention.getDimension_list(),
                originIntention.getMetric_list(),
                originIntention.getDimension_filter_list(),
                originIntention.getCalculation_filter_list(),
                originIntention.getExpression_list(),
                originIntention.getCalculation_list(),
                originIntention.getCalculation_condition_filter(),
                originIntention.getDate_condition_filter(),
                originIntention.getDimension_enum_vs(),
                originIntention.getLimit(),
                originIntention.getDate_filter_expression_list(),
                null,
                originIntention.getUnused_term_list(),
                originIntention.getPotential_semantic_mention_list(),
                originIntention.getMultiple_turn(),
                originIntention.getTokens()
        );
    }

    public static boolean isStandardIntention(Intention intention) {
        // A null intention is not standard. Otherwise a non-empty dimension, metric, calculation
        // or dimension filter list is enough, and all four lists must be non-null.
        if(intention == null) {
            return false;
        }
        return !intention.getDimension_list().isEmpty() || !intention.getMetric_list().isEmpty() || !intention.getCalculation_list().isEmpty() || !intention.getDimension_filter_list().isEmpty();
    }

    /**
     * 安全地解析上下文意图列表 JSON 字符串为 Intention 对象列表。
     *
     * <p>如果 JSON 字符串格式错误，则返回 null，并记录日志；单个 Intention 解析失败时，列表中对应位置为 null。</p>
     *
     * @param intentionListJson 包含多个 Intention 的 JSON 字符串
     * @return 解析得到的 Intention 对象列表，或解析失败时返回 null
     */
    public static List<Intention> safeReadIntentionList(String intentionListJson) {
        try {
            // A root that is valid JSON but not an array yields an empty list, while malformed
            // JSON yields null, so callers can tell the two cases apart.
            List<Intention> intentionList = new ArrayList<>();
            JsonNode rootNode = ConversationMapper.readTree(intentionListJson);

            // 检查是否是数组
            if (rootNode.isArray()) {
                for (JsonNode node : rootNode) {
                    // Each element is re-serialised and passed to safeReadIntention, so it gets
                    // the model_type default, and a bad element becomes null at its position
                    // instead of failing the whole list.
                    String patchedJson = ConversationMapper.write(node);
                    intentionList.add(safeReadIntention(patchedJson));
                }
            }
            return intentionList;
        } catch (Exception e) {
            // The raw input is logged at info level along with the exception.
            FineLoggerFactory.getLogger().info("[IntentionUtils] readIntentionList json parse error, json: {}, error: {} ", intentionListJson, e);
            return null;
        }
    }

    /**
     * 安全地解析单个 Intention 对象的 JSON 字符串为 Intention 对象。
     *
     * <p>如果 JSON 字符串缺少 <code>model_type</code> 字段，则自动补充默认值 <code>"Intent"</code>。</p>
     *
     * <p>解析失败时返回 null，并记录日志。</p>
     *
     * @param intentionJson 单个 Intention 对象的 JSON 字符串
     * @return 解析后的 Intention 对象，若解析失败则返回 null
     */
    public static Intention safeReadIntention(String intentionJson) {
        try {
            JsonNode rootNode = ConversationMapper.readTree(intentionJson);
            // Only object roots get the default; an existing model_type is never overwritten, and
            // non-object roots pass through unpatched.
            if (rootNode.isObject() && !rootNode.has("model_type")) {
                ((ObjectNode) rootNode).put("model_type", "Intent");
            }
            String patchedJson = ConversationMapper.write(rootNode);
            // The patched text, carrying model_type when the root is an object, is what
            // ModelUtils.read deserialises.
            return ModelUtils.read(patchedJson, Intention.class);
        } catch (Exception e) {
            // Any exception from parsing, patching or reading is caught, so callers receive null
            // instead of an exception.
            FineLoggerFactory.getLogger().info("[IntentionUtils] readIntention json parse error, json: {}, error: {}", intentionJson, e);
            return null;
        }
    }
}
