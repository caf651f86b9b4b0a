/*
 * Static helpers for the Intention query model, with no state of their own. The copy helpers call
 * Intention.copy, replace one or two parts (dimensions, metrics, filters, vis hint) and pass every
 * other getter through in the same position. The conversion helpers round-trip objects through
 * JSON with the shared ModelUtils.mapper, and the lenient readers log parse failures and return
 * null instead of throwing. The remaining methods are predicates and collectors that read the
 * intention's lists to classify a query or to gather its dimensions, tables and field names.
 */
package com.solberix.plugin.conversation.model.intent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.mapper.FieldParseInfo;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.plugin.conversation.model.intent.base.DataType;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.util.ConversationMapper;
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
 * Every method is static and reads only its arguments, so the helpers can be called in any order
 * and from any thread that owns the intention passed in.
 */
public class IntentionUtils {

    /**
     * Returns a copy with new dimensions and dimension filters; the sixth copy argument, which the
     * other helpers fill with getMetric_list, gets an empty list here, so the copy carries no
     * metrics while calculations and all other parts are kept.
     */
    @NotNull
    public static Intention copyIntentWithNewDimensionFiltersAndDimensions(
        @NotNull Intention originIntention,
        @NotNull List<DimensionFilter> dimensionFilter,
        @NotNull List<DimensionModel> dimensionModelList
    ) {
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
            originIntention.getVis_hint(),
            originIntention.getUnused_term_list(),
            originIntention.getPotential_semantic_mention_list(),
            originIntention.getMultiple_turn(),
            originIntention.getTokens()
        );
    }

    /**
     * Narrows an intention to one metric: both the metric list and the calculation list of the
     * copy become single-element lists built around subjectMetricModel, dropping any other metrics
     * or calculations the original held.
     */
    @NotNull
    public static Intention copyIntentWithNewMetric(
        @NotNull Intention originIntention,
        @NotNull Calculation calculation,
        @NotNull MetricModel subjectMetricModel
    ) {
        // Rebuilds the calculation with the same calc type, sort order, limit, format, total flag
        // and date range but with subjectMetricModel as its metric and that metric's table field
        // as the last argument.
        Calculation subMetricCalculation =
            calculation.copy(calculation.getCalc_type(), subjectMetricModel, calculation.getSort_order(),
                calculation.getLimit(), calculation.getData_format(), calculation.getTotal_flag(),
                calculation.getCalc_date_range(), subjectMetricModel.getTable_field());
        return originIntention.copy(
            originIntention.getTable(),
            originIntention.getDate_range_list(),
            originIntention.getDate_list(),
            originIntention.getTime_unit_list(),
            originIntention.getDimension_list(),
            // 使用被拆解的度量字段替换原始度量
            Collections.singletonList(subjectMetricModel),
            originIntention.getDimension_filter_list(),
            originIntention.getCalculation_filter_list(),
            originIntention.getExpression_list(),
            Collections.singletonList(subMetricCalculation),
            originIntention.getCalculation_condition_filter(),
            originIntention.getDate_condition_filter(),
            originIntention.getDimension_enum_vs(),
            originIntention.getLimit(),
            originIntention.getVis_hint(),
            originIntention.getUnused_term_list(),
            originIntention.getPotential_semantic_mention_list(),
            originIntention.getMultiple_turn(),
            originIntention.getTokens()
        );
    }

    /**
     * Rewrites every dimension filter to operator "CONTAIN" with DataType.STRING, keeping
     * dimension, display mention and values, and passing 0 as the last argument; for example an IN
     * filter on region with values [East] becomes a CONTAIN filter on region with values [East].
     */
    @NotNull
    public static Intention updateDimensionFilterToContainOperator(@NotNull Intention originIntention) {
        List<DimensionFilter> orginDimensionFilterList = originIntention.getDimension_filter_list();
        List<DimensionFilter> updatedDimensionFilterList = new ArrayList<>();
        // When the original has no filters, the method skips the rebuild and returns the same
        // instance rather than a copy.
        if (com.solberix.utils.CollectionUtils.isNotEmpty(orginDimensionFilterList)) {
            orginDimensionFilterList.forEach(
                dimensionFilter -> {
                    DimensionFilter dimensionFilterWithContainOperator = new DimensionFilter(
                        dimensionFilter.getDimension(),
                        "CONTAIN",
                        dimensionFilter.getDisplay_mention(),
                        DataType.STRING,
                        dimensionFilter.getValues(),
                        0
                    );
                    updatedDimensionFilterList.add(dimensionFilterWithContainOperator);
                }
            );
            // The rebuilt list replaces the filters wholesale through the shared refresh helper,
            // so filter order matches the original list.
            return refreshIntentionWithNewDimensionFilter(originIntention, updatedDimensionFilterList);
        }
        return originIntention;
    }

    /**
     * Returns a copy whose calculation filter list is the given list; every other part, including
     * metrics and calculations, is carried over unchanged.
     */
    @NotNull
    public static Intention refreshIntentionWithNewCalculationFilter(
        @NotNull Intention originIntention,
        @NotNull List<CalculationFilter> calculationFilterList
    ) {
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
            originIntention.getVis_hint(),
            originIntention.getUnused_term_list(),
            originIntention.getPotential_semantic_mention_list(),
            originIntention.getMultiple_turn(),
            originIntention.getTokens()
        );
    }

    /**
     * Returns a copy with the given dimension list; unlike
     * copyIntentWithNewDimensionFiltersAndDimensions, the metric list is kept.
     */
    @NotNull
    public static Intention refreshIntentionWithNewDimension(
        @NotNull Intention originIntention,
        @NotNull List<DimensionModel> dimensionList
    ) {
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
            originIntention.getVis_hint(),
            originIntention.getUnused_term_list(),
            originIntention.getPotential_semantic_mention_list(),
            originIntention.getMultiple_turn(),
            originIntention.getTokens()
        );
    }

    /**
     * Returns a copy with the given dimension filter list and all other parts unchanged;
     * updateDimensionFilterToContainOperator builds on this.
     */
    @NotNull
    public static Intention refreshIntentionWithNewDimensionFilter(
        @NotNull Intention originIntention,
        @NotNull List<DimensionFilter> dimensionFilter
    ) {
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
            originIntention.getVis_hint(),
            originIntention.getUnused_term_list(),
            originIntention.getPotential_semantic_mention_list(),
            originIntention.getMultiple_turn(),
            originIntention.getTokens()
        );
    }

    /**
     * Returns a copy with the vis hint set to null; since isDetailIntention requires a non-null
     * vis hint, the copy is never classed as a detail query.
     */
    public static@NotNull Intention refreshIntentionWithNullVisHint(@NotNull Intention originIntention) {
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
            null,
            originIntention.getUnused_term_list(),
            originIntention.getPotential_semantic_mention_list(),
            originIntention.getMultiple_turn(),
            originIntention.getTokens()
        );
    }

    /**
     * Converts any object the shared mapper can serialize, such as a map or another model, into an
     * Intention by writing it to JSON and reading it back; a JsonProcessingException from either
     * step is rethrown unchecked.
     */
    public static Intention getIntention(Object intent) {
        try {
            String intentString = ModelUtils.mapper.writeValueAsString(intent);
            return ModelUtils.mapper.readValue(intentString, Intention.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Generic form of getIntention: the same JSON round trip, but into the caller's IntentModel
     * subtype.
     */
    public static <R  extends IntentModel> R getIntentModel(Object intent, Class<R> clazz) {
        try {
            String intentString = ModelUtils.mapper.writeValueAsString(intent);
            return ModelUtils.mapper.readValue(intentString, clazz);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serializes an intention with the same shared mapper, so the output can be read back by
     * getIntention; failures are rethrown unchecked.
     */
    public static String writeIntention(Intention intention) {
        try {
            return ModelUtils.mapper.writeValueAsString(intention);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null intention is never standard; otherwise it is standard when any of dimensions,
     * metrics, calculations or dimension filters is non-empty, so an intention holding only a date
     * range or time unit returns false.
     */
    public static boolean isStandardIntention(Intention intention) {
        if (intention == null) {
            return false;
        }
        return !intention.getDimension_list().isEmpty() || !intention.getMetric_list().isEmpty() ||
                !intention.getCalculation_list().isEmpty() || !intention.getDimension_filter_list().isEmpty();
    }

    public static boolean isDetailIntention(Intention intention) {
        // Both a non-null vis hint and vis type "detail_table" are needed; the constant-first
        // equals also gives false when the vis type itself is null.
        return (intention.getVis_hint() != null) && ("detail_table".equals(intention.getVis_hint().getVis_type()));
    }

    /**
     * True only for exactly one time unit, no dimensions, and at least one dimension filter or
     * date range; for example time units [MONTH], no dimensions and one date range give true,
     * while two time units give false.
     */
    public static boolean isFilterAndSingleTimeUnit(Intention intention) {
        boolean existTimeUnit = CollectionUtils.isNotEmpty(intention.getTime_unit_list()) &&
                intention.getTime_unit_list().size() == 1;
        boolean notExistDimensions = CollectionUtils.isEmpty(intention.getDimension_list());
        boolean existFilter = CollectionUtils.isNotEmpty(intention.getDimension_filter_list()) ||
                CollectionUtils.isNotEmpty(intention.getDate_range_list());

        return existTimeUnit && notExistDimensions && existFilter;
    }

    /**
     * Looks only at the last time unit in the list: with time units [MONTH, DAY] and an AVG metric
     * the result is true, with [DAY, MONTH] it is false, and an empty list gives false.
     */
    public static boolean isAUM(Calculation calculation, Intention intention) {
        String aggFunc = calculation.getMetric().getAgg_func();
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        if (!timeUnitList.isEmpty()) {
            TimeUnit timeUnit = timeUnitList.get(timeUnitList.size() - 1);
            return timeUnit.getTime_unit() == TimeUnitType.DAY && StringUtils.equals(aggFunc, "AVG");
        }
        return false;
    }

    /**
     * True when any calculation of the intention passes the per-calculation check.
     */
    public static boolean isAUM(Intention intention) {
        return intention.getCalculation_list().stream().anyMatch(c -> IntentionUtils.isAUM(c, intention));
    }

    /**
     * Collects dimensions to group a sub-query by, from calculation filters that have a group-by
     * dimension list (their own list plus their calculation's limit list) and from each
     * calculation's limit; duplicates are kept.
     */
    public static List<DimensionModel> getSubQueryGroupByDimension(Intention intention) {
        List<CalculationFilter> calculationFilterList = intention.getCalculation_filter_list();
        List<Calculation> calculationList = intention.getCalculation_list();
        List<DimensionModel> groupByDimensionList = new ArrayList<>();
        calculationFilterList.stream().filter(c -> c.getGroup_by_dimension_list() != null)
                .forEach(c -> {
                            groupByDimensionList.addAll(c.getGroup_by_dimension_list());
                            Limit limit = c.getCalculation().getLimit();
                            if (limit != null) {
                                groupByDimensionList.addAll(ListUtils.emptyIfNull(limit.getGroup_by_dimension_list()));
                            }
                        }
                );
        calculationList.forEach(c -> {
                    Limit limit = c.getLimit();
                    if (limit != null) {
                        groupByDimensionList.addAll(ListUtils.emptyIfNull(limit.getGroup_by_dimension_list()));
                    }
                }
        );
        // Fallback when nothing was collected: a sole query dimension is used, so dimensions
        // [region] give [region], while [region, city] leave the result empty.
        if (CollectionUtils.isEmpty(groupByDimensionList)){
            List<DimensionModel> dimensionList = intention.getDimension_list();
            if (dimensionList.size() == 1){
                groupByDimensionList.add(dimensionList.get(0));
            }
        }
        return groupByDimensionList;
    }

    /**
     * Collects the dimensions behind group-by time units, mapping each TimeUnit to its dimension;
     * unlike getSubQueryGroupByDimension there is no fallback, so an intention with no such time
     * units yields an empty list.
     */
    public static List<DimensionModel> getGroupByDate(Intention intention) {
        List<CalculationFilter> calculationFilterList = intention.getCalculation_filter_list();
        List<Calculation> calculationList = intention.getCalculation_list();
        List<DimensionModel> groupByDateList = new ArrayList<>();
        // Only calculation filters whose group-by dimension list is non-null take part here, even
        // though this loop then reads their time-unit lists.
        calculationFilterList.stream().filter(c -> c.getGroup_by_dimension_list() != null)
                .forEach(c -> {
                            List<@NotNull TimeUnit> groupByTimeUnitList = c.getGroup_by_time_unit_list();
                            groupByDateList.addAll(ListUtils.emptyIfNull(groupByTimeUnitList).stream().map(TimeUnit::getDimension).collect(Collectors.toList()));
                            Limit limit = c.getCalculation().getLimit();
                            if (limit != null) {
                                groupByDateList.addAll(ListUtils.emptyIfNull(limit.getGroup_by_time_unit_list()).stream().map(TimeUnit::getDimension).collect(Collectors.toList()));
                            }
                        }
                );
        calculationList.forEach(c -> {
                    Limit limit = c.getLimit();
                    if (limit != null) {
                        groupByDateList.addAll(ListUtils.emptyIfNull(limit.getGroup_by_time_unit_list()).stream().map(TimeUnit::getDimension).collect(Collectors.toList()));
                    }
                }
        );
        return groupByDateList;
    }


    /**
     * Gathers the default table of each source in order: calculation metrics, date ranges, time
     * units, then dimensions; duplicates are kept, so two metrics on the same table add that name
     * twice.
     */
    public static List<String> getTableNames(Intention intention) {
        List<String> tableNames = new ArrayList<>();
        ListUtils.emptyIfNull(intention.getCalculation_list()).forEach(
                c -> {
                    MetricBase metric = c.getMetric();
                    // Only MetricModel and Count metrics carry a default table here; any other
                    // metric type, such as an Expression, adds nothing.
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

    /**
     * Returns null for any status other than attribution analysis; otherwise the attribution type
     * follows the number of date points.
     */
    @Nullable
    public static AttributionType getAttributionType(
            @NotNull Intention intention,
            @NotNull IntentionStatus status
    ) {
        if (status != IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS) {
            return null;
        }

        List<DatePoint> dateList = intention.getDate_list();
        // A null date list counts as empty, so it selects SINGLE_DIMENSION.
        List<DatePoint> datePoints = ListUtils.emptyIfNull(dateList);

        // Two points compare periods (FLUCTUATION), one point gives SINGLE_DATE, none gives
        // SINGLE_DIMENSION, and three or more fall through to null.
        if (datePoints.size() == 2) {
            return AttributionType.FLUCTUATION;
        }
        if (datePoints.size() == 1) {
            return AttributionType.SINGLE_DATE;
        }
        if (datePoints.isEmpty()) {
            return AttributionType.SINGLE_DIMENSION;
        }
        return null;
    }

    /**
     * With any PROPORTION calculation the answer is true at once; otherwise && binds tighter than
     * ||, so the result is true when the filter's dimension is not already queried and no Count
     * metric exists, or when there are no calculations.
     */
    public static boolean needSelectDimensionFromDimensionFilter(@NotNull Intention intention, @NotNull DimensionFilter dimensionFilter) {
        // distribution 语义下不选择维度值
        boolean isPercentage = intention.getCalculation_list().stream().anyMatch(calculation -> calculation.getCalc_type() == CalcType.PROPORTION);
        if (isPercentage){
            return true;
        }
        // For example dimensions [region], a filter on region and a SUM calculation give false,
        // while a filter on city with the same calculation gives true.
        return !existDimension(intention, dimensionFilter.getDimension()) && !IntentionUtils.isCountPresent(intention) ||
                intention.getCalculation_list().isEmpty();
    }

    /**
     * A filter counts as an equality test only when it holds exactly one value with operator "IN";
     * a null value list counts as empty and gives false.
     */
    public static boolean isEqualsDimensionFilter(@NotNull DimensionFilter dimensionFilter) {
        return ListUtils.emptyIfNull(dimensionFilter.getValues()).size() == 1 &&
                StringUtils.equals(dimensionFilter.getOperator(), "IN");
    }

    /**
     * True when any calculation's metric is a Count, which needSelectDimensionFromDimensionFilter
     * uses to keep the filter dimension out of selection.
     */
    public static boolean isCountPresent(@NotNull Intention intention) {
        return intention.getCalculation_list().stream().anyMatch(calculation -> calculation.getMetric() instanceof Count);
    }

    /**
     * A dimension matches only when both table field and default table are equal, so the same
     * field name on another table does not count.
     */
    private static boolean existDimension(@NotNull Intention intention, @NotNull DimensionModel dimensionModel) {
        return intention.getDimension_list().stream().anyMatch(d -> StringUtils.equals(d.getTable_field(), dimensionModel.getTable_field()) &&
                StringUtils.equals(d.getDefault_table(), dimensionModel.getDefault_table()));
    }

    /**
     * True when a calculation has a month-on-month or year-on-year type (rate, growth or value)
     * and no date range of its own; a calculation that already carries a calc date range is
     * ignored.
     */
    public static boolean existYOYOrMOMCalType(@NotNull Intention intention) {
        if (intention.getCalculation_list().isEmpty()) {
            return false;
        }

        return intention.getCalculation_list().stream()
                .anyMatch(calculation -> calculation.getCalc_date_range() == null &&
                        (calculation.getCalc_type() == CalcType.MOM_RATE ||
                                calculation.getCalc_type() == CalcType.MOM_GROWTH ||
                                calculation.getCalc_type() == CalcType.MOM_VALUE ||
                                calculation.getCalc_type() == CalcType.YOY_RATE ||
                                calculation.getCalc_type() == CalcType.YOY_GROWTH ||
                                calculation.getCalc_type() == CalcType.YOY_VALUE));
    }

    /**
     * Gathers every field name the intention touches, including similar fields, from calculations,
     * dimensions, date ranges, filters, the compare lists of both condition filters and the
     * filters and ranges of the vs part; duplicates are kept.
     */
    public static List<String> getFieldNames(Intention intention) {
        List<String> fieldNames = new ArrayList<>();

        intention.getCalculation_list().forEach(c -> fieldNames.addAll(getMetricFieldName(c.getMetric())));
        intention.getDimension_list().forEach(d -> fieldNames.addAll(getDimensionFieldName(d)));
        intention.getDate_range_list().forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
        intention.getDimension_filter_list().forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
        intention.getCalculation_filter_list().forEach(c -> fieldNames.addAll(getMetricFieldName(c.getCalculation().getMetric())));
        CalculationConditionFilter calculationConditionFilter = intention.getCalculation_condition_filter();
        // The condition filters, their compare lists and the vs part may be absent, so each is
        // checked for null before it is walked.
        if (calculationConditionFilter != null) {
            List<Calculation> compareCalculationList = calculationConditionFilter.getCompare_calculation_list();
            if (compareCalculationList != null) {
                compareCalculationList.forEach(c -> fieldNames.addAll(getMetricFieldName(c.getMetric())));
            }
        }
        DateConditionFilter dateConditionFilter = intention.getDate_condition_filter();
        if (dateConditionFilter != null) {
            List<DimensionModel> compareDimensionList = dateConditionFilter.getCompare_dimension_list();
            if (compareDimensionList != null) {
                compareDimensionList.forEach(d -> fieldNames.addAll(getDimensionFieldName(d)));
            }
        }
        DimensionEnumVersus dimensionEnumVs = intention.getDimension_enum_vs();

        if (dimensionEnumVs != null) {
            List<com.solberix.plugin.ai.base.model.intent.DimensionFilter> dimensionFilterList = dimensionEnumVs.getDimension_filter_list();
            if (dimensionFilterList != null) {
                dimensionFilterList.forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
            }
            List<com.solberix.plugin.ai.base.model.intent.DateRange> dateRangeList = dimensionEnumVs.getDate_range_list();
            if (dateRangeList != null) {
                dateRangeList.forEach(d -> fieldNames.addAll(getDimensionFieldName(d.getDimension())));
            }
        }
        return fieldNames;
    }

    /**
     * Recurses through the metric tree: a MetricModel adds its field and those of its similar
     * metrics, an Expression adds both operands so nested expressions flatten, a Count adds its
     * dimension's fields, and other types add nothing.
     */
    private static List<String> getMetricFieldName(MetricBase metric) {
        List<String> fieldNames = new ArrayList<>();
        if (metric instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metric;
            fieldNames.add(metricModel.getTable_field());
            metricModel.getSimilar_list().forEach(s -> fieldNames.addAll(getMetricFieldName(s)));
        } else if (metric instanceof Expression) {
            Expression expression = (Expression) metric;
            fieldNames.addAll(getMetricFieldName(expression.getLeft()));
            fieldNames.addAll(getMetricFieldName(expression.getRight()));
        } else if (metric instanceof Count) {
            Count count = (Count) metric;
            DimensionModel dimension = count.getDimension();
            fieldNames.addAll(getDimensionFieldName(dimension));
        }
        return fieldNames;
    }

    /**
     * A null dimension yields an empty list; a null similar list is treated as empty, so only the
     * dimension's own field is added.
     */
    private static List<String> getDimensionFieldName(DimensionModel dimension) {
        List<String> fieldNames = new ArrayList<>();
        if (dimension != null) {
            fieldNames.add(dimension.getTable_field());
            ListUtils.emptyIfNull(dimension.getSimilar_list()).forEach(d -> fieldNames.add(d.getTable_field()));
        }
        return fieldNames;
    }

    /**
     * The same for a dimension of the vs part, whose filters and ranges use the ai.base intent model.
     */
    private static List<String> getDimensionFieldName(com.solberix.plugin.ai.base.model.intent.DimensionModel dimension) {
        // Same logic as the other overload: null gives an empty list and similar fields follow the
        // main field.
        List<String> fieldNames = new ArrayList<>();
        if (dimension != null) {
            fieldNames.add(dimension.getTable_field());
            ListUtils.emptyIfNull(dimension.getSimilar_list()).forEach(d -> fieldNames.add(d.getTable_field()));
        }
        return fieldNames;
    }

    /**
     * A date comparison is a vs part that holds at least one date range.
     */
    public static boolean isDateVs(Intention intention){
        return intention.getDimension_enum_vs() != null && com.solberix.utils.CollectionUtils.isNotEmpty(intention.getDimension_enum_vs().getDate_range_list());
    }

    /**
     * True when any calculation's metric is an Expression, that is, a combination of other
     * metrics.
     */
    public static boolean existExpression(@NotNull Intention intention) {
        return intention.getCalculation_list().stream()
                .anyMatch(calculation -> calculation.getMetric() instanceof Expression);
    }

    /**
     * 根据字段符号判断是否是底层字段比较
     * @param context 上下文信息
     * @return 是否是底层字段比较
     */
    public static boolean isDateVsDefIntention(ParserContext context){
        Intention intention = context.intention();
        DimensionEnumVersus dimensionEnumVs = intention.getDimension_enum_vs();
        List<Calculation> calculationList = intention.getCalculation_list();
        // A calculation counts only if its metric is a MetricModel whose parse info, looked up by
        // default table and table field, marks it as a def formula.
        boolean existDefField = calculationList.stream().anyMatch(c -> {
            MetricBase metric = c.getMetric();
            if (metric instanceof MetricModel) {
                MetricModel metricModel = (MetricModel) metric;
                FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
                return fieldParseInfo.getFieldSymbols().isDefFormula();
            }
            return false;
        });
        // Without a vs part the answer is false even when a def field exists.
        if (dimensionEnumVs != null){
            // 按照每次只会出现一对表字段的假设
            long dateDimensionCount = ListUtils.emptyIfNull(dimensionEnumVs.getDate_range_list())
                    .stream()
                    .map(r -> r.getDimension().getDefault_table() + "_" + r.getDimension().getTable_field())
                    .distinct()
                    .count();
            // Ranges are keyed as table plus "_" plus field and deduplicated, so two ranges on the
            // same date field give a count of 1 and pass, while ranges on two different fields
            // give 2 and fail.
            return existDefField && (dateDimensionCount == 1);
        }
        return false;
    }

    /**
     * Reads a JSON array of intentions element by element; a non-array root gives an empty list,
     * and a parse error on the whole text is logged and yields null.
     */
    public static List<Intention> safeReadIntentionList(String intentionListJson) {
        try {
            List<Intention> intentionList = new ArrayList<>();
            JsonNode rootNode = ConversationMapper.readTree(intentionListJson);
            if (rootNode.isArray()) {
                for (JsonNode node : rootNode) {
                    // Each element is written back to text so it goes through safeReadIntention's
                    // model type patch; since that method returns null instead of throwing, one
                    // bad element leaves a null entry rather than failing the list.
                    String patchedJson = ConversationMapper.write(node);
                    intentionList.add(safeReadIntention(patchedJson));
                }
            }
            return intentionList;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[IntentionUtils] readIntentionList json parse error, json: {}, error: {} ",
                    intentionListJson, e);
            return null;
        }
    }

    /**
     * Parses to a tree first so the model type can be added before typed reading; any failure,
     * including a bad patched document, is logged at info level and returns null.
     */
    public static Intention safeReadIntention(String intentionJson) {
        try {
            JsonNode rootNode = ConversationMapper.readTree(intentionJson);
            // 缺少类型标识时补充默认类型
            if (rootNode.isObject() && !rootNode.has("model_type")) {
                ((ObjectNode) rootNode).put("model_type", "Intent");
            }
            // A non-object root, such as an array, is written back unpatched and left for
            // ModelUtils.read to accept or reject.
            String patchedJson = ConversationMapper.write(rootNode);
            return ModelUtils.read(patchedJson, Intention.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[IntentionUtils] readIntention json parse error, json: {}, error: {}",
                    intentionJson, e);
            return null;
        }
    }

}
