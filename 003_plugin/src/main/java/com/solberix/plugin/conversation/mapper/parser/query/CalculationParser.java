/*
 * Turns one Calculation from a parsed intent into analysis behaviours, usually a single SelectItem
 * that carries the metric, its compute and format settings, an alias and, where needed, a
 * calculated-column formula. parse picks a builder by the kind of metric (expression, plain field
 * metric or count) and then by special cases: detail tables, semi-additive metrics, AUM averages
 * and period comparisons. After the SelectItem is built, sort and limit behaviours are derived
 * from it and hung on dimensions or time units through the ParserContext, which gathers these
 * attachments across parsers. The sort and limit steps read back the single SelectItem that the
 * builders left in the list, so they must run after a builder.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.ai.base.mapper.FieldParseInfo;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.widget.CountMetric;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.base.AggregateType;
import com.solberix.plugin.ai.base.model.bi.widget.base.SummationType;
import com.solberix.plugin.ai.base.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculationOption;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.LimitMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SortItem;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.CalculationConditionFilter;
import com.solberix.plugin.conversation.model.intent.CalculationDateRange;
import com.solberix.plugin.ai.base.model.intent.Count;
import com.solberix.plugin.ai.base.model.intent.DateConditionFilter;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionEnumVersus;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Expression;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.Limit;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.exception.dc.DCQueryNotSupportedException;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionParserUtils;
import com.solberix.plugin.conversation.util.SemiAdditivityMetricUtil;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * 1. 仅处理指标本身为 MetricModel 或 Count 或 Expression 的情况
 * 2. 使用 SelectItem调用分析接口，handleMetric等方法直接返回Metric对象
 */
@Parser("Calculation")
public class CalculationParser implements QueryIntentModelParser<Calculation> {


    /**
     * Returns an empty list when the intent has condition filters that rule this parser out.
     * Returns only the selected column for detail intents, with no sort or limit. Otherwise it
     * builds the SelectItem and then adds sort and limit behaviours. Each builder appends exactly
     * one SelectItem to behaviours and returns the Metric it selected, so the later steps find it
     * at index 0.
     */
    @Override
    public List<GlobalBehaviour> parse(Calculation calculation, ParserContext context) {
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        MetricBase metricBase = calculation.getMetric();
        // A placeholder Metric is kept when metricBase matches none of the three handled types, so
        // handleLimit still gets a non-null metric.
        Metric metric = new Metric();

        // For example, an intent with a non-empty date condition filter that is not a date-vs-def
        // intent stops here and yields no behaviours.
        if (!shouldProcessCalculation(context)) {
            return Collections.emptyList();
        }

        // Detail intents return straight after the column is selected, so handleSortItem and
        // handleLimit never run for them.
        if (IntentionUtils.isDetailIntention(context)) {
            handleDetail(context, calculation, metricBase, behaviours);
            return behaviours;
        }

        // An expression with a calc date range becomes a period-comparison formula; without one it
        // becomes a plain calculated column.
        if (metricBase instanceof Expression) {
            if (calculation.getCalc_date_range() != null) {
                metric = handleExpressionPeriodComparison(calculation, context, (Expression) metricBase, behaviours);
            } else {
                metric = handleExpression(calculation, context, metricBase, behaviours);
            }
        } else if (metricBase instanceof MetricModel) {
            // The order of these checks sets priority: a semi-additive metric is handled that way
            // even when it is also AUM or carries a calc date range.
            if (SemiAdditivityMetricUtil.isSemiAdditiveMetric(calculation, context)) {
                metric = handleSemiAdditiveMetric(calculation, context, behaviours);
            } else if (IntentionUtils.isAUM(calculation, context.intention())) {
                metric = handleAUM(calculation, context, (MetricModel) metricBase, behaviours);
            } else if (calculation.getCalc_date_range() != null) {
                MetricModel metricModel = (MetricModel) metricBase;
                FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
                // A definition-formula field with a date range produces no behaviours at all, and
                // this return also skips sorting and limiting, which would fail on an empty list.
                if (fieldParseInfo.getFieldSymbols().isDefFormula()) {
                    return behaviours;
                }
                metric = handlePeriodComparison(calculation, context, metricModel, behaviours);
            } else {
                metric = handleMetric(calculation, context, (MetricModel) metricBase, behaviours);
            }
        } else if (metricBase instanceof Count) {
            if (calculation.getCalc_date_range() != null) {
                metric = handleCountPeriodComparison(calculation, context, (Count) metricBase, behaviours);
            } else {
                metric = handleCount(calculation, context, (Count) metricBase, behaviours);
            }

        }
        // Sorting runs before limiting, but both only read the SelectItem built above, so neither
        // depends on the other's output.
        String sortOrder = calculation.getSort_order();
        handleSortItem(calculation, context, sortOrder, behaviours);

        Limit limit = calculation.getLimit();
        // The metric passed on is the one returned by the builder, so LimitMetric refers to the
        // same object that the SelectItem selects.
        if (limit != null) {
            handleLimit(limit, behaviours, context, metric, sortOrder);
        }
        return behaviours;
    }

    /**
     * Selects the raw field for a detail (non-aggregated) table. Only MetricModel is accepted, and
     * any other metric type throws. When the column cannot be resolved, a warning is logged and
     * nothing is added, so behaviours stays empty for this calculation.
     */
    private void handleDetail(ParserContext context, Calculation calculation, MetricBase metricBase, List<GlobalBehaviour> behaviours) {
        Metric metric = new Metric();
        /*
         * 明细表中，聚合字段、公式字段及特定类型的字段不返回该指标
         */
        if (metricBase instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metricBase;
            String table = metricModel.getDefault_table();
            FieldParseInfo fieldParseInfo;
            try {
                fieldParseInfo = context.getFieldParseInfo(table, metricModel.getTable_field());
            } catch (ColumnNotFoundException ignore) {
                FineLoggerFactory.getLogger().warn("field not found in table, ignore in detail table!");
                return;
            }
            // Aggregate fields, def-add/def-sub formula fields and columns whose type code is 16
            // or 48 are left out of a detail table entirely.
            if (fieldParseInfo.getFieldSymbols().isAggregate() ||
                    fieldParseInfo.getFieldSymbols().isDefAddDefSubFormula() ||
                    fieldParseInfo.getTableFieldInfo().getType() == 16 || fieldParseInfo.getTableFieldInfo().getType() == 48) {
                return;
            }
            metric.setTableName(table);
            String transferName = context.getFieldInfo(table, metricModel.getTable_field()).getTransferName();
            metric.setName(transferName);
            SelectItem selectItem = new SelectItem();
            selectItem.setItem(metric);

            CalculateMetric calculateMetric = new CalculateMetric();
            // No compute type or aggregation is set here. A CalculateMetric is attached only when
            // handleDataFormat fills in a data format, so a detail SelectItem may have no analysis
            // behaviour.
            IntentionParserUtils.handleDataFormat(context, calculation, metricBase, calculation.getCalc_type(), calculateMetric);
            if (calculateMetric.getMetricDataFormat() != null) {
                selectItem.addAnalysisBehaviour(calculateMetric);
            }
            behaviours.add(selectItem);
        } else {
            throw new IllegalArgumentException("unexpected metric base type:" + metricBase.getClass().getName());
        }

    }

    /**
     * Builds a LimitMetric for a top-N request and attaches it in one of three places: the limit's
     * group-by dimension, its first group-by time unit, or the SelectItem itself. The first two
     * are used only when the CalculateMetric has no swift compute type.
     */
    private static void handleLimit(Limit limitModel, List<GlobalBehaviour> behaviours, ParserContext context, Metric metric, String sortOrder) {
        // Only limits starting at the first row are applied. For example, start 1 with 5 rows
        // continues, while start 2, or rows set to -1, adds no limit.
        if (limitModel.getStart_of_row() != 1 || limitModel.getNumber_of_rows() == -1) {
            return;
        }
        SelectItem selectItem = getSelectItem(behaviours);
        LimitMetric limitMetric = new LimitMetric();
        limitMetric.setLimit(limitModel.getNumber_of_rows());
        limitMetric.setMax(limitModel.is_max());
        List<DimensionModel> groupByDimensionList = limitModel.getGroup_by_dimension_list();
        // May be null even when the limit has group-by dimensions; see getLimitDimension for the
        // cases that drop the dimension.
        DimensionModel dimensionModel = getLimitDimension(groupByDimensionList, context.intention());


        // Every builder adds a CalculateMetric, so a missing one here only means the limit is
        // skipped quietly, unlike handleSortItem, which throws.
        Optional<AnalysisBehaviour> calculateMetricOptional = selectItem.getAnalysisBehaviours().stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
        if (!calculateMetricOptional.isPresent()) {
            return;
        }
        CalculateMetric calculateMetric = (CalculateMetric) calculateMetricOptional.get();

        List<TimeUnit> groupByTimeUnitList = limitModel.getGroup_by_time_unit_list();
        TimeUnit timeUnit;
        // Only the first group-by time unit is used, and only when no dimension applies.
        if (CollectionUtils.isNotEmpty(groupByTimeUnitList)) {
            timeUnit = groupByTimeUnitList.get(0);
        } else {
            timeUnit = null;
        }
        // Attaching to a dimension scopes the top-N within that dimension's groups, so the
        // LimitMetric also carries the CalculateMetric to rank by.
        if (dimensionModel != null && calculateMetric.getSwiftCompute() == null) {
            limitMetric.setMetric(metric);
            limitMetric.setCalculateMetric(calculateMetric);
            String attachTableName = dimensionModel.getDefault_table();
            context.addAttachDimensionBehaviours(attachTableName, dimensionModel.getTable_field(), Collections.singletonList(limitMetric));

        } else if (timeUnit != null && calculateMetric.getSwiftCompute() == null && !IntentionUtils.isFilterAndSingleTimeUnit(context.intention())) {
            // Skipped when the intent is a filter with a single time unit, in which case the limit
            // falls through to the SelectItem.
            limitMetric.setMetric(metric);
            limitMetric.setCalculateMetric(calculateMetric);
            DimensionModel timeUnitDimension = timeUnit.getDimension();
            context.addAttachTimeUnitBehaviour(timeUnitDimension.getDefault_table(), timeUnitDimension.getTable_field(), timeUnit.getTime_unit(), limitMetric);

        } else {
            // 当没有可以限制的维度的时候，直接将限制放到分析行为上。
            limitMetric.setMetric(metric);
            // In this branch the LimitMetric carries only the metric and no CalculateMetric, and
            // it is appended to the SelectItem's own analysis behaviours.
            selectItem.getAnalysisBehaviours().add(limitMetric);
        }
    }

    /**
     * Picks the first group-by dimension of a limit, or null. It returns null when the intent uses
     * only one distinct dimension across its dimension list, time-unit dimensions and filter
     * dimensions, since grouping by that single dimension adds nothing. It also returns null when
     * the group-by dimension is itself filtered, matched by table field and table.
     */
    private static DimensionModel getLimitDimension(List<DimensionModel> groupByDimensionList, Intention intention) {
        if (CollectionUtils.isEmpty(groupByDimensionList)) {
            return null;
        }
        DimensionModel groupByDimension = groupByDimensionList.get(0);
        // The set removes repeats by DimensionModel equality, so the same dimension used as both a
        // dimension and a filter counts once.
        Set<DimensionModel> dimensionList = new HashSet<>(intention.getDimension_list());
        intention.getTime_unit_list().stream().map(TimeUnit::getDimension).forEach(dimensionList::add);
        intention.getDimension_filter_list().stream().map(DimensionFilter::getDimension).forEach(dimensionList::add);
        if (dimensionList.size() == 1) {
            return null;
        }
        // For example, limit grouped by region with a filter on region from the same table returns
        // null; grouped by region with a filter on product returns region.
        return intention.getDimension_filter_list().stream().anyMatch(f ->
                f.getDimension().getTable_field().equals(groupByDimension.getTable_field()) && f.getDimension().getDefault_table().equals(groupByDimension.getDefault_table())
        ) ? null : groupByDimension;

    }

    /**
     * Builds a SortItem from the calculation's sort order and attaches it to dimensions or time
     * units of the intent. It does nothing when sortOrder is null. It throws when the SelectItem
     * holds no CalculateMetric. The choice of attachment point depends on the intent's limit: its
     * group-by dimension or time unit wins in the cases below, and otherwise the sort is spread
     * over every non-limit dimension.
     */
    private void handleSortItem(Calculation calculation, ParserContext context, String sortOrder, List<GlobalBehaviour> behaviours) {
        // When any calculation in the intent is a rank, only rank calculations may sort, so a
        // non-rank metric beside a rank leaves the ordering to the rank.
        boolean existRank = context.intention().getCalculation_list().stream().anyMatch(c -> Objects.equals(c.getCalc_type(), CalcType.RANK) || Objects.equals(c.getCalc_type(), CalcType.RANK_ASC));
        if (existRank) {
            if (!Objects.equals(calculation.getCalc_type(), CalcType.RANK) && !Objects.equals(calculation.getCalc_type(), CalcType.RANK_ASC)) {
                return;
            }
        }

        // Throws unless exactly one behaviour was built, which each builder in parse keeps.
        SelectItem selectItem = getSelectItem(behaviours);
        Metric metric = (Metric) selectItem.getItem();

        Optional<AnalysisBehaviour> calculateMetricOptinal = selectItem.getAnalysisBehaviours().stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
        if (calculateMetricOptinal.isPresent()) {
            CalculateMetric calculateMetric = (CalculateMetric) calculateMetricOptinal.get();
            if (sortOrder != null) {
                SortItem sortItem = new SortItem();
                // Only the exact string "DESC" sorts descending; any other value, such as "ASC" or
                // "desc", gives ascending.
                sortItem.setAsc(!sortOrder.equals("DESC"));
                sortItem.setMetric(metric);
                sortItem.setCalculateMetric(calculateMetric);

                /**
                 * 如果存在Limit Group By 操作，将其中第一个维度作为排序所依附的维度。
                 */
                DimensionModel limitDimensionModel = null;
                // 给当前这个排序需要增加维度的选择
                if (context.intention().getLimit() != null) {
                    // The limit read here is the intent-level limit, not calculation.getLimit(),
                    // so sorting follows the intent's overall top-N grouping.
                    Limit limit = context.intention().getLimit();
                    assert limit != null;
                    List<DimensionModel> groupByDimensionList = limit.getGroup_by_dimension_list();
                    if (CollectionUtils.isNotEmpty(groupByDimensionList)) {
                        limitDimensionModel = groupByDimensionList.get(0);
                    }

                    List<DimensionModel> dimensionList = context.intention().getDimension_list();
                    List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
                    if (limitDimensionModel != null) {
                        String tableField = limitDimensionModel.getTable_field();
                        // Finds any intent dimension whose table field name differs from the
                        // limit's; tables are not compared here.
                        Optional<DimensionModel> notExistDimension = dimensionList.stream().filter(dimension -> !StringUtils.equals(dimension.getTable_field(), tableField)).findFirst();
                        // Read as (no other dimension and no time units) or rows other than one.
                        // For example, dimensions [region] with a limit by region of 1 row and no
                        // time units attaches to region. Dimensions [region, product] with 1 row
                        // falls through. Any row count other than 1 always attaches to the limit
                        // dimension.
                        if (!notExistDimension.isPresent() && timeUnitList.isEmpty() || limit.getNumber_of_rows() != 1) {
                            attachDimension(context, limitDimensionModel, sortItem);
                            return;
                        }
                    }

                    List<TimeUnit> groupByTimeUnitList = limit.getGroup_by_time_unit_list();
                    TimeUnit timeUnit;
                    if (CollectionUtils.isNotEmpty(groupByTimeUnitList)) {
                        timeUnit = groupByTimeUnitList.get(0);
                    } else {
                        timeUnit = null;
                    }
                    // Attaches to the limit's first group-by time unit only for a plain metric (no
                    // calc type) when the intent has no dimensions or the limit is not a single
                    // row.
                    if (timeUnit != null && calculation.getCalc_type() == null && (dimensionList.isEmpty() || limit.getNumber_of_rows() != 1)) {
                        attachTimeUnit(context, timeUnit, sortItem);
                        return;
                    }
                }

                // 给当前排序的选择，增加维度的信息。
                List<DimensionModel> dimensionList = new ArrayList<>(context.intention().getDimension_list());
                List<DimensionFilter> dimensionFilterList = context.intention().getDimension_filter_list();
                List<DimensionModel> filterDimensionList = dimensionFilterList.stream().map(DimensionFilter::getDimension).collect(Collectors.toList());
                dimensionList.addAll(filterDimensionList);
                // Tracks whether any dimension took the sort, so the time-unit fallback below runs
                // only when none did.
                boolean isAttachedInDimension = false;
                if (!dimensionList.isEmpty()) {
                    for (DimensionModel dimensionModel : dimensionList) {
                        // The limit dimension is skipped, matched by field and table, so the sort
                        // is not attached twice to it. A dimension present both in the list and as
                        // a filter is attached once for each occurrence.
                        if (limitDimensionModel != null && StringUtils.equals(dimensionModel.getTable_field(), limitDimensionModel.getTable_field()) &&
                                StringUtils.equals(dimensionModel.getDefault_table(), limitDimensionModel.getDefault_table())) {
                            continue;
                        }
                        String attachDimensionTableName = dimensionModel.getDefault_table();
                        String attachDimensionFieldName = dimensionModel.getTable_field();

                        context.addAttachDimensionBehaviours(attachDimensionTableName, attachDimensionFieldName, Collections.singletonList(sortItem));
                        isAttachedInDimension = true;
                    }

                }
                // Fallback to the intent's first time unit. Unlike attachTimeUnit, the SortItem
                // gets no explicit dimensions here. With no time units either, the sort is not
                // attached anywhere.
                if (!isAttachedInDimension) {
                    List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
                    if (!timeUnitList.isEmpty()) {
                        TimeUnit timeUnit = timeUnitList.get(0);
                        DimensionModel dimensionModel = timeUnit.getDimension();
                        context.addAttachTimeUnitBehaviour(dimensionModel.getDefault_table(), dimensionModel.getTable_field(), timeUnit.getTime_unit(), sortItem);
                    }
                }


            }
        } else {
            // Every builder adds a CalculateMetric, so reaching this branch means the SelectItem
            // was built outside those builders.
            throw new IllegalArgumentException("unexpected item type");
        }
    }

    /**
     * Pins the sort to the time unit's date field by setting it as the SortItem's only dimension,
     * then registers the sort on that field at the given time unit.
     */
    private static void attachTimeUnit(ParserContext context, TimeUnit timeUnit, SortItem sortItem) {
        DimensionModel timeUnitDimension = timeUnit.getDimension();
        List<Dimension> dimensions = new ArrayList<>();
        Dimension dimension = new Dimension();
        dimension.setName(timeUnitDimension.getTable_field());
        dimension.setTableName(timeUnitDimension.getDefault_table());
        dimensions.add(dimension);
        sortItem.setDimensions(dimensions);
        context.addAttachTimeUnitBehaviour(timeUnitDimension.getDefault_table(), timeUnitDimension.getTable_field(), timeUnit.getTime_unit(), sortItem);
    }

    /**
     * Same as attachTimeUnit but for an ordinary dimension: the SortItem is scoped to exactly this
     * one field and registered on it.
     */
    private static void attachDimension(ParserContext context, DimensionModel dimensionModel, SortItem sortItem) {
        String attachDimensionTableName = dimensionModel.getDefault_table();
        String attachDimensionFieldName = dimensionModel.getTable_field();
        List<Dimension> dimensions = new ArrayList<>();
        Dimension dimension = new Dimension();
        dimension.setName(attachDimensionFieldName);
        dimension.setTableName(attachDimensionTableName);
        dimensions.add(dimension);
        sortItem.setDimensions(dimensions);
        context.addAttachDimensionBehaviours(attachDimensionTableName, attachDimensionFieldName, Collections.singletonList(sortItem));
    }

    /**
     * Sort and limit both rely on parse having built exactly one behaviour. A non-SelectItem at
     * index 0 makes the cast throw ClassCastException.
     */
    private static SelectItem getSelectItem(List<GlobalBehaviour> behaviours) {
        if (behaviours.size() != 1) {
            throw new IllegalArgumentException("GlobalBehaviours not expected in handleSortItem");
        }
        GlobalBehaviour globalBehaviour = behaviours.get(0);
        return (SelectItem) globalBehaviour;
    }

    /**
     * Selects a stored field by its transfer name and table, then adds its CalculateMetric
     * (compute type, aggregation, totals, format) and the display alias. Returns the Metric so
     * that the sort and limit steps can refer to it.
     */
    @NotNull
    private static Metric handleMetric(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        String field = metricBase.getTable_field();
        SelectItem selectItem = new SelectItem();
        Metric metric = new Metric();
        String transferName = context.getFieldInfo(metricBase.getDefault_table(), field).getTransferName();
        metric.setName(transferName);
        metric.setTableName(metricBase.getDefault_table());
        selectItem.setItem(metric);

        // Works from the raw MetricModel, so agg_func on the model decides the aggregate type.
        CalculateMetric calculateMetric = buildCalculateMetric(context, calculation, metricBase);

        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());

        selectItem.addAnalysisBehaviour(calculateMetric);
        selectItem.addAnalysisBehaviour(setAlias);
        behaviours.add(selectItem);
        return metric;
    }


    /**
     * Maps the calculation onto a CalculateMetric. The calc type becomes a swift compute type,
     * adjusted for ranks and proportions; agg_func gives the aggregate type; total_flag picks SUM
     * or HIDE for totals; and the data format is set last. A null calc type leaves the swift
     * compute unset, which is what lets limits and sorts attach to dimensions.
     */
    private static CalculateMetric buildCalculateMetric(ParserContext context, Calculation calculation, MetricBase metricBase) {
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();

        if (calcType != null) {
            SwiftComputeType swiftComputeType = IntentionParserUtils.parseSwiftComputeType(calcType, context.intention());
            calculateMetric.setSwiftCompute(swiftComputeType);
            // For example, a rank with no dimensions and no time units gets NO_REPEAT. With any
            // dimension or time unit it keeps the default option.
            if (swiftComputeType == SwiftComputeType.GROUP_BY_ASC_RANK || swiftComputeType == SwiftComputeType.GROUP_BY_DESC_RANK) {
                // 排名且既无维度也无时间单位时，不重复计算
                if (context.intention().getDimension_list().isEmpty() && context.intention().getTime_unit_list().isEmpty()) {
                    calculateMetric.setCalculationOption(CalculationOption.NO_REPEAT);
                }
            } else if (swiftComputeType.equals(SwiftComputeType.PROPORTION)) {
                // 至少两个维度且最后一个维度只有一个枚举值时，改为组内占比
                if (IntentionClassifierHelper.getDimensionAndDateCount(context.intention()) >= 2 && IntentionClassifierHelper.getLastDimensionEnumCount(context.intention()) == 1) {
                    // For example, two dimensions whose last one has a single enum value turn a
                    // plain proportion into a group proportion. Two dimensions with several enum
                    // values keep PROPORTION and no option. One dimension keeps PROPORTION with
                    // NO_REPEAT.
                    calculateMetric.setSwiftCompute(SwiftComputeType.GROUP_BY_PROPORTION);
                    calculateMetric.setCalculationOption(CalculationOption.NO_REPEAT);
                } else if (IntentionClassifierHelper.getDimensionAndDateCount(context.intention()) < 2) {
                    // 小于两个维度时，不重复计算
                    calculateMetric.setCalculationOption(CalculationOption.NO_REPEAT);
                }
            }
        }

        String aggFunc = metricBase.getAgg_func();

        // agg_func is read for every metric kind, including Count and Expression, through the
        // MetricBase accessor.
        AggregateType aggregateType = AggregateType.parseAggregateType(aggFunc);
        calculateMetric.setAggregateType(aggregateType);
        // When total_flag is set, the total row sums the metric; otherwise totals are hidden.
        calculateMetric.setSummationType(calculation.getTotal_flag() ? SummationType.SUM : SummationType.HIDE);

        IntentionParserUtils.handleDataFormat(context, calculation, metricBase, calcType, calculateMetric);

        return calculateMetric;
    }

    @NotNull
    private static Metric handleCount(Calculation calculation, ParserContext context, Count count, List<GlobalBehaviour> behaviours) {
        // Builds a count. For DC intents it is a distinct-count calculated column; otherwise it is
        // a CountMetric on the count's table. The DC path needs a dimension, taken from the count
        // or else from the first intent dimension, and throws DCQueryNotSupportedException when
        // neither exists.
        if (context.isDcIntention()) {
            DimensionModel dimensionModel;
            if (count.getDimension() == null) {
                if (CollectionUtils.isEmpty(context.intention().getDimension_list())) {
                    throw new DCQueryNotSupportedException();
                }
                dimensionModel = context.intention().getDimension_list().get(0);
            } else {
                dimensionModel = count.getDimension();
            }
            String fieldId = FormulaUtils.getFieldId(dimensionModel.getDefault_table(), dimensionModel.getTable_field(), context);
            // For example, a field id f1 gives the formula COUNTD_AGG(${f1}).
            String expression = String.format("COUNTD_AGG(${%s})", fieldId);
            // A random UUID suffix keeps the column name unique when several counts share a
            // display mention. The column is placed on the count's table even when the counted
            // dimension is looked up elsewhere.
            return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention() + "_" + RandomUtils.getUUID(), behaviours, expression, Collections.singletonList(fieldId), count.getDefault_table(), count);
        } else {
            // Without a dimension the CountMetric counts rows of its table; with one it counts
            // that dimension's field, named by its transfer name.
            SelectItem selectItem = new SelectItem();
            CountMetric countMetric = new CountMetric();
            countMetric.setTableName(count.getDefault_table());
            DimensionModel dimensionModel = count.getDimension();
            if (dimensionModel != null) {
                countMetric.setDimension(context.getFieldInfo(dimensionModel.getDefault_table(), dimensionModel.getTable_field()).getTransferName());
            }
            selectItem.setItem(countMetric);

            CalculateMetric calculateMetric = buildCalculateMetric(context, calculation, count);
            SetAlias setAlias = new SetAlias();
            setAlias.setAlias(calculation.getDisplay_mention());
            // Alias is added before the CalculateMetric here, the reverse of handleMetric. Sort
            // and limit look the CalculateMetric up by type, so the order does not affect them.
            selectItem.addAnalysisBehaviour(setAlias);
            selectItem.addAnalysisBehaviour(calculateMetric);

            behaviours.add(selectItem);
            return countMetric;
        }
    }


    /**
     * Compiles an expression tree into a formula, registers it as a calculated column named by the
     * display mention, and selects that column.
     */
    @NotNull
    private static Metric handleExpression(Calculation calculation, ParserContext context, MetricBase metricBase, List<GlobalBehaviour> behaviours) {
        /**
         * 如果表达式涉及的字段来自同一张表，计算字段就放到这个表中，否则放到公共表上
         */
        Expression expression = (Expression) metricBase;
        List<String> usedIdList = new ArrayList<>();
        // Fills usedIdList with the field ids the formula references, which the calculated column
        // declares as its inputs.
        String exp = FormulaUtils.parserExpression(expression, context, usedIdList);
        String expDisplayName = calculation.getDisplay_mention();
        // The column stays on the leftmost field's table unless the operands come from different
        // tables. For example a.x + b.y and (a.x + a.y) * b.z use public_fields, while (a.x + a.y)
        // * a.z uses a.
        boolean isPublicField = isPublicField(expression);
        String metricTableName = getMetricBaseName(expression.getLeft());
        String tableName = isPublicField ? "public_fields" : metricTableName;
        // The display mention is used as the column name without a UUID suffix, unlike the count
        // and period-comparison columns.
        return handleCalculatedColumn(calculation, context, expDisplayName, behaviours, exp, usedIdList, tableName, expression);
    }

    /**
     * Central builder for formula-based metrics. It adds an AddCalculatedColumn as a preprocessing
     * step and selects the new column by the same name on tableName, so the name passed in must
     * match in both places. The alias is always the display mention, even when the column name
     * carries a UUID suffix.
     */
    @NotNull
    private static Metric handleCalculatedColumn(Calculation calculation, ParserContext context, String expDisplayName, List<GlobalBehaviour> behaviours, String exp, List<String> usedIdList, String tableName, MetricBase expression) {
        AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
        addCalculatedColumn.setName(expDisplayName);
        addCalculatedColumn.setFormula(exp);
        addCalculatedColumn.setFieldIds(usedIdList);
        SelectItem selectItem = new SelectItem();
        Metric metric = new Metric();
        metric.setName(expDisplayName);
        metric.setTableName(tableName);
        selectItem.setItem(metric);

        CalculateMetric calculateMetric;
        // With a calc date range the comparison is already inside the formula, so no compute type,
        // aggregation or totals are set. Only the data format is applied, with a null calc type.
        if (calculation.getCalc_date_range() == null) {
            calculateMetric = buildCalculateMetric(context, calculation, expression);
        } else {
            calculateMetric = new CalculateMetric();
            IntentionParserUtils.handleDataFormat(context, calculation, expression, null, calculateMetric);
        }
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());
        selectItem.addAnalysisBehaviour(setAlias);
        // The column is added as preprocessing so it exists before the analysis behaviours on the
        // SelectItem use it.
        selectItem.addPreprocessingBehaviour(addCalculatedColumn);

        selectItem.addAnalysisBehaviour(calculateMetric);
        behaviours.add(selectItem);
        return metric;
    }

    /**
     * Builds an AUM (average daily) metric as a calculated column. The date field is taken from
     * the last time unit, or else the last date range. The second-to-last time unit, if any, is
     * passed to FormulaUtils.parseAUM as the counting unit, together with the intent dimensions.
     */
    private static Metric handleAUM(Calculation calculation, ParserContext context, MetricModel metricModel, List<GlobalBehaviour> behaviours) {
        String defaultTable = metricModel.getDefault_table();
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        List<DateRange> dateRangeList = context.intention().getDate_range_list();

        TimeUnit countTimeUnit = null;
        // For example, time units [year, month, day] make month the counting unit and day's
        // dimension the date field. With fewer than two time units the counting unit stays null.
        if (timeUnitList.size() >= 2) {
            countTimeUnit = timeUnitList.get(timeUnitList.size() - 2);
        }

        DimensionModel dimensionModel = getAUMDimensionModel(timeUnitList, dateRangeList);
        // Rebuilds the date dimension from just its field and table, with the field name used for
        // both name arguments and empty lists and maps for the rest.
        DimensionModel dateDimensionModel = new DimensionModel(dimensionModel.getTable_field(), dimensionModel.getTable_field(),
                dimensionModel.getDefault_table(), false, Collections.emptyList(), Collections.emptyMap(), Integer.MAX_VALUE);
        List<String> usedFieldIds = new ArrayList<>();
        List<DimensionModel> dimensionList = context.intention().getDimension_list();
        String AUMExpression = FormulaUtils.parseAUM(metricModel, countTimeUnit, dateDimensionModel, usedFieldIds, context, dimensionList);
        // The column stays on the metric's table only when the date field is in the same table;
        // otherwise it goes to public_fields.
        boolean sameTable = defaultTable.equals(dateDimensionModel.getDefault_table());
        String tableName = sameTable ? defaultTable : "public_fields";
        // The display name is the metric's mention with the fixed prefix shown; it becomes both
        // the column name and the metric name.
        String displayName = "日均" + metricModel.getDisplay_mention();
        return handleCalculatedColumn(calculation, context, displayName, behaviours, AUMExpression, usedFieldIds, tableName, metricModel);
    }

    /**
     * Prefers the last time unit's dimension over the last date range's, and throws when the
     * intent has neither.
     */
    private static DimensionModel getAUMDimensionModel(List<TimeUnit> timeUnitList, List<DateRange> dateRangeList) {
        if (CollectionUtils.isNotEmpty(timeUnitList)) {
            return timeUnitList.get(timeUnitList.size() - 1).getDimension();
        } else if (CollectionUtils.isNotEmpty(dateRangeList)) {
            return dateRangeList.get(dateRangeList.size() - 1).getDimension();
        }
        throw new IllegalStateException("timeUnitList and dateRangeList are both empty");
    }

    /**
     * Follows left children down to the leftmost leaf and returns its table. A Count leaf throws.
     */
    private static String getMetricBaseName(MetricBase metricBase) {
        if (metricBase instanceof Expression) {
            return getMetricBaseName(((Expression) metricBase).getLeft());
        }
        if (metricBase instanceof MetricModel) {
            return ((MetricModel) metricBase).getDefault_table();
        }
        throw new RuntimeException("unexpected metric base type:" + metricBase.getClass().getName());

    }

    /**
     * True when operands come from different tables; see the overload below.
     */
    private static boolean isPublicField(Expression expression) {
        MetricBase left = expression.getLeft();
        MetricBase right = expression.getRight();
        return isPublicField(left, right);
    }

    /**
     * Two MetricModel sides compare tables, and so do the tables of any other two sides, left
     * subtree checked first. Count leaves never make the expression public.
     */
    private static boolean isPublicField(MetricBase left, MetricBase right) {
        if (left instanceof MetricModel && right instanceof MetricModel) {
            MetricModel leftModel = (MetricModel) left;
            MetricModel rightModel = (MetricModel) right;
            return !leftModel.getDefault_table().equals(rightModel.getDefault_table());
        }
        if (left instanceof Expression && isPublicField((Expression) left)) {
            return true;
        }
        if (right instanceof Expression && isPublicField((Expression) right)) {
            return true;
        }
        String leftTable = getOperandTableName(left);
        String rightTable = getOperandTableName(right);
        return leftTable != null && rightTable != null && !leftTable.equals(rightTable);
    }

    /**
     * Returns the first MetricModel table found depth-first, left before right, or null when the
     * subtree holds only Count leaves.
     */
    private static String getOperandTableName(MetricBase metricBase) {
        if (metricBase instanceof Expression) {
            String leftTable = getOperandTableName(((Expression) metricBase).getLeft());
            return leftTable != null ? leftTable : getOperandTableName(((Expression) metricBase).getRight());
        }
        if (metricBase instanceof MetricModel) {
            return ((MetricModel) metricBase).getDefault_table();
        }
        return null;
    }

    /**
     * Uses a formula built by SemiAdditivityMetricUtil.translate, which also fills the used field
     * ids. The column lives on the metric's own table under a UUID-suffixed name.
     */
    private Metric handleSemiAdditiveMetric(Calculation calculation, ParserContext context, List<GlobalBehaviour> behaviours) {
        List<String> usedFieldId = new ArrayList<>();
        String formula = SemiAdditivityMetricUtil.translate(calculation, context, usedFieldId);

        MetricModel metric = (MetricModel) calculation.getMetric();
        // The cast is safe here because parse sends only MetricModel metrics down this path.
        return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention() + "_" + RandomUtils.getUUID(),
                behaviours, formula, usedFieldId, metric.getDefault_table(), metric);
    }

    /**
     * Builds a period comparison (year-on-year or month-on-month) for a field metric as a formula
     * over two date-range expressions. It then records the original compute type on the calculated
     * column.
     */
    private Metric handlePeriodComparison(Calculation calculation, ParserContext context, MetricModel metricModel, List<GlobalBehaviour> behaviours) {
        CalculationDateRange calculationDateRange = calculation.getCalc_date_range();
        if (calculationDateRange == null) {
            throw new IllegalStateException("calculationDateRange is null");
        }
        // The used field ids are the metric field then the date field. The date field comes from
        // the current range only.
        String metricFieldId = FormulaUtils.getFieldId(metricModel.getDefault_table(), metricModel.getTable_field(), context);
        DimensionModel dateDimension = calculationDateRange.getCurrent_date_range().getDimension();
        String dateFieldId = FormulaUtils.getFieldId(dateDimension.getDefault_table(), dateDimension.getTable_field(), context);
        String currentDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(metricModel, calculationDateRange.getCurrent_date_range(), context);
        String compareDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(metricModel, calculationDateRange.getCompare_date_range(), context);
        Metric metric = getPeriodComparisonMetric(calculation, metricModel, behaviours, Arrays.asList(metricFieldId, dateFieldId), context, currentDateRangeExpression, compareDateRangeExpression);

        // Must run after getPeriodComparisonMetric, since it reads the AddCalculatedColumn that
        // call appended.
        setOriginalCalcType(behaviours, calculation, context.intention());
        return metric;
    }

    /**
     * Count counterpart of handlePeriodComparison. The used field ids hold the date field first
     * and the counted dimension's field only when there is one.
     */
    private Metric handleCountPeriodComparison(Calculation calculation, ParserContext context, Count count, List<GlobalBehaviour> behaviours) {
        CalculationDateRange calculationDateRange = calculation.getCalc_date_range();
        if (calculationDateRange == null) {
            throw new IllegalStateException("calculationDateRange is null");
        }
        List<String> usedFieldIds = new ArrayList<>();
        DimensionModel dimension = count.getDimension();
        // "1" stands in when the count has no dimension and is kept out of the used field ids. A
        // dimension field is looked up in the dimension's own table.
        String metricFieldId = dimension == null ? "1" : FormulaUtils.getFieldId(dimension.getDefault_table(), dimension.getTable_field(), context);
        DimensionModel dateDimension = calculationDateRange.getCurrent_date_range().getDimension();
        String dateFieldId = FormulaUtils.getFieldId(dateDimension.getDefault_table(), dateDimension.getTable_field(), context);
        usedFieldIds.add(dateFieldId);
        if (!StringUtils.equals("1", metricFieldId)) {
            usedFieldIds.add(metricFieldId);
        }
        String currentDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(count, calculationDateRange.getCurrent_date_range(), context);
        String compareDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(count, calculationDateRange.getCompare_date_range(), context);
        Metric metric = getPeriodComparisonMetric(calculation, count, behaviours, usedFieldIds, context, currentDateRangeExpression, compareDateRangeExpression);

        setOriginalCalcType(behaviours, calculation, context.intention());
        return metric;
    }

    /**
     * Expression counterpart of handlePeriodComparison. The date field id comes first, then
     * parserExpression appends the expression's field ids.
     */
    private Metric handleExpressionPeriodComparison(Calculation calculation, ParserContext context, Expression exp, List<GlobalBehaviour> behaviours) {
        CalculationDateRange calculationDateRange = calculation.getCalc_date_range();
        if (calculationDateRange == null) {
            throw new IllegalStateException("calculationDateRange is null");
        }
        List<String> usedFieldIds = new ArrayList<>();
        DimensionModel dateDimension = calculationDateRange.getCurrent_date_range().getDimension();
        String dateFieldId = FormulaUtils.getFieldId(dateDimension.getDefault_table(), dateDimension.getTable_field(), context);
        usedFieldIds.add(dateFieldId);
        // The formula returned here is discarded; the call only fills usedFieldIds, and the
        // range-specific formulas are built below.
        FormulaUtils.parserExpression(exp, context, usedFieldIds);
        String currentDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(exp, calculationDateRange.getCurrent_date_range(), context);
        String compareDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(exp, calculationDateRange.getCompare_date_range(), context);
        Metric metric = getPeriodComparisonMetric(calculation, exp, behaviours, usedFieldIds, context, currentDateRangeExpression, compareDateRangeExpression);

        setOriginalCalcType(behaviours, calculation, context.intention());
        return metric;
    }

    /**
     * Chooses the column's table by metric kind, using the same leftmost-table and public_fields
     * rule as handleExpression for expressions. It then combines the current (C) and compare (P)
     * range expressions by calc type into one calculated column with a UUID-suffixed name.
     */
    private Metric getPeriodComparisonMetric(Calculation calculation, MetricBase metricBase, List<GlobalBehaviour> behaviours,
                                             List<String> usedFieldIds, ParserContext context, String currentDateRangeExpression, String compareDateRangeExpression) {
        String table = null;
        if (metricBase instanceof Count) {
            table = ((Count) metricBase).getDefault_table();
        } else if (metricBase instanceof MetricModel) {
            table = ((MetricModel) metricBase).getDefault_table();
        } else if (metricBase instanceof Expression) {
            String metricTableName = getMetricBaseName(((Expression) metricBase).getLeft());
            table = isPublicField((Expression) metricBase) ? "public_fields" : metricTableName;
        }

        // Rate example: C and P give "(C - P) / ABS(P)", so a change from 80 to 100 yields 0.25,
        // and a negative base keeps the sign of the change.
        if (calculation.getCalc_type() == CalcType.YOY_RATE || calculation.getCalc_type() == CalcType.MOM_RATE) {
            String rateExpression = String.format("(%s - %s) / ABS(%s)", currentDateRangeExpression, compareDateRangeExpression, compareDateRangeExpression);
            return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention() + "_" + RandomUtils.getUUID(),
                    behaviours, rateExpression, usedFieldIds, table, metricBase);
        } else if (calculation.getCalc_type() == CalcType.YOY_GROWTH || calculation.getCalc_type() == CalcType.MOM_GROWTH) {
            // Growth is the plain difference C - P, for example 100 - 80 = 20.
            String growthExpression = String.format("%s - %s", currentDateRangeExpression, compareDateRangeExpression);
            return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention() + "_" + RandomUtils.getUUID(),
                    behaviours, growthExpression, usedFieldIds, table, metricBase);
        } else if (calculation.getCalc_type() == CalcType.YOY_VALUE || calculation.getCalc_type() == CalcType.MOM_VALUE) {
            // The value types select the compare-period amount P on its own, without the current
            // one.
            return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention() + "_" + RandomUtils.getUUID(),
                    behaviours, compareDateRangeExpression, usedFieldIds, table, metricBase);
        }

        // Any other calc type, or a null one, with a calc date range throws here.
        throw new IllegalStateException(String.format("calculation [%s] is not supported for period comparison", calculation.getCalc_type()));
    }

    /**
     * Copies the calc type's swift compute type onto the calculated column as its original type.
     * The CalculateMetric built for a date range carries no compute type, so this is where it is
     * kept. Only a SelectItem whose first preprocessing step is an AddCalculatedColumn is changed.
     */
    private void setOriginalCalcType(List<GlobalBehaviour> behaviours, Calculation calculation, Intention intention) {
        if (behaviours.get(0) instanceof SelectItem) {
            SelectItem selectItem = (SelectItem) behaviours.get(0);
            // Each period-comparison path ends in handleCalculatedColumn, which adds the column as
            // the first preprocessing step.
            if (!selectItem.getPreprocessingBehaviours().isEmpty() && selectItem.getPreprocessingBehaviours().get(0) instanceof AddCalculatedColumn) {
                SwiftComputeType swiftComputeType = IntentionParserUtils.parseSwiftComputeType(calculation.getCalc_type(), intention);
                ((AddCalculatedColumn) selectItem.getPreprocessingBehaviours().get(0)).setOriginalComputeType(swiftComputeType);
            }
        }
    }

    /**
     * True for date-vs-def intents. Otherwise true only when the date condition filter, the
     * calculation condition filter and the dimension enum comparison are each null or empty.
     */
    private boolean shouldProcessCalculation(ParserContext context) {
        DateConditionFilter dateConditionFilter = context.intention().getDate_condition_filter();
        CalculationConditionFilter calculationConditionFilter = context.intention().getCalculation_condition_filter();
        DimensionEnumVersus dimensionEnumVs = context.intention().getDimension_enum_vs();
        return IntentionUtils.isDateVsDefIntention(context) || ((dateConditionFilter == null || dateConditionFilter.isEmpty()) && (calculationConditionFilter == null || calculationConditionFilter.isEmpty()) && (dimensionEnumVs == null || dimensionEnumVs.isEmpty()));
    }

}
