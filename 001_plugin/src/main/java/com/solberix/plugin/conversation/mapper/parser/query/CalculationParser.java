/*
 * Turns one Calculation from a parsed query intention into widget behaviours: normally a single
 * SelectItem whose item is the metric (a plain field, a count, or a calculated formula column) and
 * whose analysis behaviours carry a CalculateMetric and an alias. parse picks a handler by the
 * metric's runtime type and by whether AUM or a comparison date range applies, then derives
 * sorting and a row limit from that one SelectItem. Sort items are never returned; they are
 * registered on the shared ParserContext against a dimension or time unit. Limits are registered
 * there too, unless no dimension or time unit fits, in which case they stay on the SelectItem. The
 * sort and limit steps rely on the handler having added exactly one SelectItem that holds a
 * CalculateMetric.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.exception.dc.DCQueryNotSupportedException;
import com.solberix.plugin.conversation.mapper.FieldParseInfo;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionParserUtils;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.base.AggregateType;
import com.solberix.plugin.conversation.model.bi.widget.base.SummationType;
import com.solberix.plugin.conversation.model.bi.widget.base.SwiftComputeType;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculationOption;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.LimitMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SortItem;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.CalculationConditionFilter;
import com.solberix.plugin.conversation.model.intent.CalculationDateRange;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DateConditionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionEnumVersus;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.Limit;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The class has no fields, so each call works only on its arguments and on the ParserContext it is
 * given.
 */
@Parser("Calculation")
public class CalculationParser implements QueryIntentModelParser<Calculation> {
    /**
     * Returns an empty list when shouldProcessCalculation rejects the intention, and only the
     * handleDetail output for detail intentions. Otherwise it returns one SelectItem, plus sort
     * and limit attachments made on the context. A metric base of none of the three handled types
     * adds nothing, and handleSortItem then throws unless it returns early for a non-rank
     * calculation beside a rank.
     */
    @Override
    public List<GlobalBehaviour> parse(Calculation calculation, ParserContext context) {
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        MetricBase metricBase = calculation.getMetric();
        // This default reaches handleLimit only when no branch below replaces it, that is for a
        // metric base of an unhandled type.
        Metric metric = new Metric();
        // When the intention carries a date condition, a calculation condition or a dimension-enum
        // comparison, and is not a date-vs-def intention, this calculation yields no behaviours at
        // all.
        if (!shouldProcessCalculation(context)) {
            return Collections.emptyList();
        }
        // Detail intentions return right after the column is added, so they never get sort or
        // limit behaviours.
        if (IntentionUtils.isDetailIntention(context.intention())) {
            handleDetail(context, calculation, metricBase, behaviours);
            return behaviours;
        }

        // A comparison date range sends every metric type to a period-comparison path, which
        // builds its own formula column.
        if (metricBase instanceof Expression) {
            if (calculation.getCalc_date_range() != null) {
                metric = handleExpressionPeriodComparison(calculation, context, (Expression) metricBase, behaviours);
            } else {
                metric = handleExpression(calculation, context, metricBase, behaviours);
            }

        } else if (metricBase instanceof MetricModel) {
            // AUM is checked before the date range, so an AUM calculation that also has a
            // comparison range still goes through handleAUM.
            if (IntentionUtils.isAUM(calculation, context.intention())) {
                metric = handleAUM(calculation, context, (MetricModel) metricBase, behaviours);
            } else if (calculation.getCalc_date_range() != null) {
                MetricModel metricModel = (MetricModel) metricBase;
                FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
                // A field defined by a formula gets no period comparison: the still-empty list is
                // returned, and sort and limit handling are skipped as well.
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
        // Sorting runs even without a sort order, and it still needs exactly one SelectItem
        // holding a CalculateMetric. handleSortItem throws otherwise, except when it returns early
        // for a non-rank calculation beside a rank.
        String sortOrder = calculation.getSort_order();
        handleSortItem(calculation, context, sortOrder, behaviours);

        Limit limit = calculation.getLimit();
        // The metric from the chosen handler is passed on so that an attached LimitMetric names
        // the column it limits.
        if (limit != null) {
            handleLimit(limit, behaviours, context, metric);
        }
        return behaviours;
    }

    /**
     * Adds one plain-column SelectItem for a detail intention, or nothing when the field can't be
     * shown as a raw column. Only MetricModel bases are accepted; any other type throws
     * IllegalArgumentException.
     */
    private void handleDetail(ParserContext context, Calculation calculation, MetricBase metricBase, List<GlobalBehaviour> behaviours) {
        Metric metric = new Metric();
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
            // Aggregate fields, def add/sub formula fields and fields of type code 16 or 48 are
            // not added to a detail table; the method returns without a behaviour.
            if (fieldParseInfo.getFieldSymbols().isAggregate()
                    || fieldParseInfo.getFieldSymbols().isDefAddDefSubFormula()
                    || fieldParseInfo.getTableFieldInfo().getType() == 16
                    || fieldParseInfo.getTableFieldInfo().getType() == 48) {
                return;
            }
            metric.setTableName(table);
            // The column is named by its transfer name from the context, not by the raw
            // table_field.
            String transferName = context.getFieldInfo(table, metricModel.getTable_field()).getTransferName();
            metric.setName(transferName);
            SelectItem selectItem = new SelectItem();
            selectItem.setItem(metric);


            // Only a data format is taken from the calculation here. The CalculateMetric is
            // attached only when that format was set, so detail columns get no aggregation or
            // swift compute.
            final CalculateMetric calculateMetric = new CalculateMetric();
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
     * Only limits that start at row 1 with a real row count are handled. For example, start 1 with
     * 5 rows gives a LimitMetric of 5, while start 3 or number_of_rows == -1 adds nothing. Only
     * the first group-by dimension and the first group-by time unit are used.
     */
    private static void handleLimit(Limit limitModel, List<GlobalBehaviour> behaviours, ParserContext context, Metric metric) {
        if (limitModel.getStart_of_row() != 1 || limitModel.getNumber_of_rows() == -1) {
            return;
        }
        SelectItem selectItem = getSelectItem(behaviours);
        LimitMetric limitMetric = new LimitMetric();
        limitMetric.setLimit(limitModel.getNumber_of_rows());
        limitMetric.setMax(limitModel.is_max());

        List<DimensionModel> groupByDimensionList = limitModel.getGroup_by_dimension_list();
        DimensionModel dimensionModel;
        if (CollectionUtils.isNotEmpty(groupByDimensionList)) {
            dimensionModel = groupByDimensionList.get(0);
        } else {
            dimensionModel = null;
        }
        // Without a CalculateMetric on the select item, the limit is dropped.
        Optional<AnalysisBehaviour> calculateMetricOptional = selectItem.getAnalysisBehaviours().stream()
                .filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
        if (!calculateMetricOptional.isPresent()) {
            return;
        }
        CalculateMetric calculateMetric = (CalculateMetric) calculateMetricOptional.get();
        List<TimeUnit> groupByTimeUnitList = limitModel.getGroup_by_time_unit_list();
        TimeUnit timeUnit;
        if (CollectionUtils.isNotEmpty(groupByTimeUnitList)) {
            timeUnit = groupByTimeUnitList.get(0);
        } else {
            timeUnit = null;
        }
        // A limit goes onto a grouping dimension or time unit only for a metric with no swift
        // compute; a ranked or otherwise computed metric keeps the limit on its own select item.
        // The dimension wins when both a dimension and a time unit are given.
        if (dimensionModel != null && calculateMetric.getSwiftCompute() == null) {
            limitMetric.setMetric(metric);
            limitMetric.setCalculateMetric(calculateMetric);
            String attachTableName = dimensionModel.getDefault_table();
            context.addAttachDimensionBehaviours(attachTableName, dimensionModel.getTable_field(), Collections.singletonList(limitMetric));
        } else if (timeUnit != null && calculateMetric.getSwiftCompute() == null &&
                !IntentionUtils.isFilterAndSingleTimeUnit(context.intention())) {
            limitMetric.setMetric(metric);
            limitMetric.setCalculateMetric(calculateMetric);
            DimensionModel timeUnitDimension = timeUnit.getDimension();
            context.addAttachTimeUnitBehaviour(timeUnitDimension.getDefault_table(), timeUnitDimension.getTable_field(), timeUnit.getTime_unit(), limitMetric);
        } else {
            // Fallback, also taken for a filter-and-single-time-unit intention, where the
            // time-unit attachment is skipped.
            selectItem.getAnalysisBehaviours().add(limitMetric);
        }
    }

    /**
     * Registers at most one SortItem on the context and adds nothing to the behaviour list. Where
     * it attaches depends on the intention's limit, then its dimensions minus the filtered ones,
     * then its first time unit.
     */
    private void handleSortItem(Calculation calculation, ParserContext context, String sortOrder, List<GlobalBehaviour> behaviours) {
        // When any calculation of the intention is a rank, only rank calculations sort; the others
        // return here before any check can throw.
        boolean existRank = context.intention().getCalculation_list().stream()
                .anyMatch(c -> Objects.equals(c.getCalc_type(), CalcType.RANK) || Objects.equals(c.getCalc_type(), CalcType.RANK_ASC));
        if (existRank && !Objects.equals(calculation.getCalc_type(), CalcType.RANK) && !Objects.equals(calculation.getCalc_type(), CalcType.RANK_ASC)) {
            return;
        }
        SelectItem selectItem = getSelectItem(behaviours);
        // The cast also covers the CountMetric that handleCount returns as a Metric.
        Metric metric = (Metric) selectItem.getItem();
        Optional<AnalysisBehaviour> calculateMetricOptinal = selectItem.getAnalysisBehaviours().stream().
                filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
        // handleMetric, handleCount and handleCalculatedColumn each add a CalculateMetric, so this
        // only throws for a select item built elsewhere.
        if (!calculateMetricOptinal.isPresent()) {
            throw new IllegalArgumentException("unexpected item type");
        }
        CalculateMetric calculateMetric = (CalculateMetric) calculateMetricOptinal.get();
        if (sortOrder != null) {
            SortItem sortItem = new SortItem();
            // Only the exact string "DESC" sorts descending; any other value, "desc" included,
            // sorts ascending.
            sortItem.setAsc(!sortOrder.equals("DESC"));
            sortItem.setMetric(metric);
            sortItem.setCalculateMetric(calculateMetric);
            DimensionModel limitDimensionModel = null;
            if (context.intention().getLimit() != null) {
                Limit limit = context.intention().getLimit();
                assert limit != null;
                List<DimensionModel> groupByDimensionList = limit.getGroup_by_dimension_list();
                if (CollectionUtils.isNotEmpty(groupByDimensionList)) {
                    limitDimensionModel = groupByDimensionList.get(0);
                }
                List<DimensionModel> dimensionList = context.intention().getDimension_list();
                List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
                // When the limit has a group-by dimension and the calc type is null, the sort goes
                // onto that dimension if the intention has no other dimension and no time unit, or
                // if more than one row is requested. For example, a limit by region with 5 rows
                // attaches to region, while 1 row with dimensions [region, city] falls through.
                if (limitDimensionModel != null && calculation.getCalc_type() == null) {
                    String tableField = limitDimensionModel.getTable_field();
                    Optional<DimensionModel> notExistDimension = dimensionList.stream()
                            .filter(dimension -> !StringUtils.equals(dimension.getTable_field(), tableField))
                            .findFirst();
                    if ((!notExistDimension.isPresent() && timeUnitList.isEmpty()) || limit.getNumber_of_rows() != 1) {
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
                // The same rule applies to a group-by time unit: it is attached when the intention
                // has no dimensions or the limit asks for more than one row.
                if (timeUnit != null && calculation.getCalc_type() == null &&
                        ((dimensionList.isEmpty() || limit.getNumber_of_rows() != 1))) {
                    attachTimeUnit(context, timeUnit, sortItem);
                    return;
                }
            }
            List<DimensionModel> dimensionList = context.intention().getDimension_list();
            List<DimensionFilter> dimensionFilterList = context.intention().getDimension_filter_list();
            // Dimensions already used by a dimension filter are skipped below, as is the limit's
            // own dimension; both checks match on table and field together.
            List<DimensionModel> filterDimensionList =
                    dimensionFilterList.stream().map(DimensionFilter::getDimension).collect(Collectors.toList());
            boolean isAttachedInDimension = false;
            if (!dimensionList.isEmpty()) {
                // The same SortItem instance is attached to every remaining dimension, and its
                // dimensions list is not set, unlike in attachDimension.
                for (DimensionModel dimensionModel : dimensionList) {
                    if ((limitDimensionModel != null && StringUtils.equals(dimensionModel.getTable_field(), limitDimensionModel.getTable_field()) &&
                            StringUtils.equals(dimensionModel.getDefault_table(), limitDimensionModel.getDefault_table())) ||
                            filterDimensionList.stream().anyMatch(filterDimension ->
                                    StringUtils.equals(filterDimension.getTable_field(), dimensionModel.getTable_field()) &&
                                            StringUtils.equals(filterDimension.getDefault_table(), dimensionModel.getDefault_table()))) {
                        continue;
                    }
                    String attachDimensionTableName = dimensionModel.getDefault_table();
                    String attachDimensionFieldName = dimensionModel.getTable_field();
                    context.addAttachDimensionBehaviours(attachDimensionTableName, attachDimensionFieldName, Collections.singletonList(sortItem));
                    isAttachedInDimension = true;
                }
            }
            // When no dimension took the sort, it falls back to the intention's first time unit;
            // when there are no time units, the sort item is not registered anywhere.
            if (!isAttachedInDimension) {
                List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
                if (!timeUnitList.isEmpty()) {
                    TimeUnit timeUnit = timeUnitList.get(0);
                    DimensionModel dimensionModel = timeUnit.getDimension();
                    context.addAttachTimeUnitBehaviour(dimensionModel.getDefault_table(), dimensionModel.getTable_field(),
                            timeUnit.getTime_unit(), sortItem);
                }
            }

        }
    }

    /**
     * Replaces the sort's dimensions with a one-element list naming the time unit's date field and
     * table, then registers the sort for that field at the given time unit.
     */
    private static void attachTimeUnit(ParserContext context, TimeUnit timeUnit, SortItem sortItem) {
        DimensionModel timeUnitDimension = timeUnit.getDimension();
        List<Dimension> dimensions = new ArrayList<>();
        Dimension dimension = new Dimension();
        dimension.setName(timeUnitDimension.getTable_field());
        dimension.setTableName(timeUnitDimension.getDefault_table());
        dimensions.add(dimension);
        sortItem.setDimensions(dimensions);
        context.addAttachTimeUnitBehaviour(timeUnitDimension.getDefault_table(),
                timeUnitDimension.getTable_field(), timeUnit.getTime_unit(), sortItem);
    }

    /**
     * Same as attachTimeUnit, but for a plain dimension: the sort's dimensions become that single
     * field, and it is registered under that table and field.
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
        context.addAttachDimensionBehaviours(attachDimensionTableName, attachDimensionFieldName,
                Collections.singletonList(sortItem));
    }

    /**
     * Callers rely on the list holding exactly one behaviour. Any other size throws, and a
     * non-SelectItem fails the cast with ClassCastException.
     */
    private static SelectItem getSelectItem(List<GlobalBehaviour> behaviours) {
        if (behaviours.size() != 1) {
            throw new IllegalArgumentException("GlobalBehaviours not expected in handleSortItem");
        }
        GlobalBehaviour globalBehaviour = behaviours.get(0);
        return (SelectItem) globalBehaviour;
    }

    /**
     * Builds the SelectItem for a plain metric field. The item names the field by its transfer
     * name, the CalculateMetric carries the aggregation and swift compute, and the alias is the
     * calculation's display mention.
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
        CalculateMetric calculateMetric = buildCalculateMetric(context, calculation, metricBase);
        calculation.getDisplay_mention();
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());
        selectItem.addAnalysisBehaviour(calculateMetric);
        selectItem.addAnalysisBehaviour(setAlias);
        behaviours.add(selectItem);
        return metric;
    }

    /**
     * Without a calc type, no swift compute or calculation option is set; only the aggregation,
     * summation and data format are filled.
     */
    private static CalculateMetric buildCalculateMetric(ParserContext context, Calculation calculation, MetricBase metricBase) {
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        if (calcType != null) {
            SwiftComputeType swiftComputeType = IntentionParserUtils.parseSwiftComputeType(calcType, context.intention());
            calculateMetric.setSwiftCompute(swiftComputeType);
            // A rank over no dimension and no time unit gets NO_REPEAT.
            if (swiftComputeType == SwiftComputeType.GROUP_BY_ASC_RANK
                    || swiftComputeType == SwiftComputeType.GROUP_BY_DESC_RANK) {
                if (context.intention().getDimension_list().isEmpty() && context.intention().getTime_unit_list().isEmpty()) {
                    calculateMetric.setCalculationOption(CalculationOption.NO_REPEAT);
                }
            } else if (swiftComputeType.equals(SwiftComputeType.PROPORTION)) {
                // Proportion with at least two dimensions-plus-dates and an enum count of 1 on the
                // last dimension becomes GROUP_BY_PROPORTION with NO_REPEAT. Below two, it stays
                // PROPORTION with NO_REPEAT; otherwise it stays PROPORTION with no option. For
                // example, counts 2 and 1 give GROUP_BY_PROPORTION, and counts 2 and 3 give plain
                // PROPORTION.
                if (IntentionClassifierHelper.getDimensionAndDateCount(context.intention()) >= 2
                        && IntentionClassifierHelper.getLastDimensionEnumCount(context.intention()) == 1) {
                    calculateMetric.setSwiftCompute(SwiftComputeType.GROUP_BY_PROPORTION);
                    calculateMetric.setCalculationOption(CalculationOption.NO_REPEAT);
                } else if (IntentionClassifierHelper.getDimensionAndDateCount(context.intention()) < 2) {
                    calculateMetric.setCalculationOption(CalculationOption.NO_REPEAT);
                }
            }
        }
        String aggFunc = metricBase.getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        calculateMetric.setAggregateType(aggregateType);
        // The total flag maps to SUM totals when set and HIDE otherwise.
        calculateMetric.setSummationType(calculation.getTotal_flag() ? SummationType.SUM : SummationType.HIDE);
        IntentionParserUtils.handleDataFormat(context, calculation, metricBase, calcType, calculateMetric);
        return calculateMetric;
    }

    /**
     * DC intentions turn the count into a distinct-count formula column; other intentions use a
     * CountMetric directly.
     */
    @NotNull
    private static Metric handleCount(Calculation calculation, ParserContext context, Count count, List<GlobalBehaviour> behaviours) {
        if (context.isDcIntention()) {
            DimensionModel dimensionModel;
            if (count.getDimension() == null) {
                // In a DC intention, a count with no dimension of its own counts the intention's
                // first dimension; when there is none, the query is rejected.
                if (CollectionUtils.isEmpty(context.intention().getDimension_list())) {
                    throw new DCQueryNotSupportedException();
                }
                dimensionModel = context.intention().getDimension_list().get(0);
            } else {
                dimensionModel = count.getDimension();
            }
            String fieldId = FormulaUtils.getFieldId(dimensionModel.getDefault_table(), dimensionModel.getTable_field(), context);
            String expression = String.format("COUNTD_AGG(${%s})", fieldId);
            // The UUID suffix keeps the calculated column name unique, while the alias set later
            // still shows the plain display mention.
            return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention() + "_" + RandomUtils.getUUID(), behaviours, expression, Collections.singletonList(fieldId), count.getDefault_table(), count);
        }
        SelectItem selectItem = new SelectItem();
        CountMetric countMetric = new CountMetric();
        countMetric.setTableName(count.getDefault_table());
        // Without a dimension, the CountMetric has only a table and no counted field.
        DimensionModel dimensionModel = count.getDimension();
        if (dimensionModel != null) {
            countMetric.setDimension(context.getFieldInfo(dimensionModel.getDefault_table(),
                    dimensionModel.getTable_field()).getTransferName());
        }
        selectItem.setItem(countMetric);
        CalculateMetric calculateMetric = buildCalculateMetric(context, calculation, count);
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());
        // Here the alias is added before the CalculateMetric, the reverse of handleMetric. Sort
        // and limit find the CalculateMetric by type, so the order does not affect them.
        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(calculateMetric);
        behaviours.add(selectItem);
        return countMetric;
    }

    /**
     * FormulaUtils builds the formula text and fills usedIdList with the field ids it uses. The
     * table is "public_fields" when the operands span tables, else the table of the leftmost
     * field; a Count as the leftmost operand makes getMetricBaseName throw.
     */
    @NotNull
    private static Metric handleExpression(Calculation calculation, ParserContext context, MetricBase metricBase, List<GlobalBehaviour> behaviours) {
        Expression expression = (Expression) metricBase;
        List<String> usedIdList = new ArrayList<>();
        String exp = FormulaUtils.parserExpression(expression, context, usedIdList);
        boolean isPublicField = isPublicField(expression);
        String metricTableName = getMetricBaseName(expression.getLeft());
        String tableName = isPublicField ? "public_fields" : metricTableName;
        return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention(), behaviours, exp, usedIdList, tableName, expression);
    }

    /**
     * The new column and the metric share displayName, which ties the select item to the column
     * added in its preprocessing step.
     */
    @NotNull
    private static Metric handleCalculatedColumn(Calculation calculation, ParserContext context,
                                                 String displayName, List<GlobalBehaviour> behaviours,
                                                 String exp, List<String> usedIdList,
                                                 String tableName, MetricBase expression) {
        AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
        addCalculatedColumn.setName(displayName);
        addCalculatedColumn.setFormula(exp);
        addCalculatedColumn.setFieldIds(usedIdList);
        SelectItem selectItem = new SelectItem();
        Metric metric = new Metric();
        metric.setName(displayName);
        metric.setTableName(tableName);
        selectItem.setItem(metric);
        CalculateMetric calculateMetric;
        // With a comparison date range, the comparison is already in the formula, so the
        // CalculateMetric gets only a data format, with no swift compute or aggregation. The
        // period-comparison handlers record the calc type afterwards through setOriginalCalcType.
        if (calculation.getCalc_date_range() == null) {
            calculateMetric = buildCalculateMetric(context, calculation, expression);
        } else {
            calculateMetric = new CalculateMetric();
            IntentionParserUtils.handleDataFormat(context, calculation, expression, null, calculateMetric);
        }
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());
        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addPreprocessingBehaviour(addCalculatedColumn);
        selectItem.addAnalysisBehaviour(calculateMetric);
        behaviours.add(selectItem);
        return metric;
    }

    /**
     * Builds an AUM formula column from the intention's time units: the last one supplies the date
     * field, and the one before it, if any, the counting unit. An empty time-unit list makes the
     * lookup of the last one throw IndexOutOfBoundsException.
     */
    private static Metric handleAUM(Calculation calculation, ParserContext context, MetricModel metricModel, List<GlobalBehaviour> behaviours) {
        String defaultTable = metricModel.getDefault_table();
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        TimeUnit countTimeUnit = null;
        if (timeUnitList.size() >= 2) {
            // 倒数第二个
            countTimeUnit = timeUnitList.get(timeUnitList.size() - 2);
        }
        // 最后一个
        TimeUnit dailyTimeUnit = timeUnitList.get(timeUnitList.size() - 1);
        DimensionModel dimensionModel = dailyTimeUnit.getDimension();
        // Only the table and field of the daily unit's dimension are copied into this new
        // DimensionModel that is passed to the formula builder.
        DimensionModel dateDimensionModel = new DimensionModel(dimensionModel.getTable_field(), dimensionModel.getTable_field(),
                dimensionModel.getDefault_table(), false, Collections.emptyList(), Collections.emptyMap(), Integer.MAX_VALUE);
        List<String> usedFieldIds = new ArrayList<>();
        List<DimensionModel> dimensionList = context.intention().getDimension_list();
        String AUMExpression = FormulaUtils.parseAUM(metricModel, countTimeUnit, dateDimensionModel, usedFieldIds, context, dimensionList);
        // A date field from another table puts the column in "public_fields".
        boolean sameTable = defaultTable.equals(dateDimensionModel.getDefault_table());
        String tableName = sameTable ? defaultTable : "public_fields";
        // The display name joins the daily unit's mention and the metric's mention with no
        // separator.
        String displayName = dailyTimeUnit.getDisplay_mention() + metricModel.getDisplay_mention();
        return handleCalculatedColumn(calculation, context, displayName, behaviours, AUMExpression, usedFieldIds, tableName, metricModel);
    }


    /**
     * Follows left children down to the leftmost operand and returns its table; a Count or any
     * other type there throws RuntimeException.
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
     * Unpacks the two operands for the two-argument check.
     */
    private static boolean isPublicField(Expression expression) {
        MetricBase left = expression.getLeft();
        MetricBase right = expression.getRight();
        return isPublicField(left, right);
    }

    /**
     * Expression children are checked recursively, left first, and the tables of the two
     * children are compared too. Count operands never make a field public.
     */
    private static boolean isPublicField(MetricBase left, MetricBase right) {
        // For example, A.x / B.y gives true at once. (A.x + A.y) - B.z recurses into the left
        // side, finds no mix there, then compares table A with table B and gives true.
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
        // A side made only of counts has no table (null), so, for example, A.x + count compares
        // nothing and gives false.
        return leftTable != null && rightTable != null && !leftTable.equals(rightTable);
    }

    /**
     * Searches depth-first, left before right, and returns the first MetricModel table found;
     * returns null when the operand holds no MetricModel.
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
     * Both date-range formulas are built for the same metric field, and the used ids list the
     * metric field first, then the date field.
     */
    private Metric handlePeriodComparison(Calculation calculation, ParserContext context, MetricModel metricModel, List<GlobalBehaviour> behaviours) {
        CalculationDateRange calculationDateRange = calculation.getCalc_date_range();
        if (calculationDateRange == null) {
            throw new IllegalStateException("calculationDateRange is null");
        }
        String metricFieldId = FormulaUtils.getFieldId(metricModel.getDefault_table(), metricModel.getTable_field(), context);
        DimensionModel dateDimension = calculationDateRange.getCurrent_date_range().getDimension();
        String dateFieldId = FormulaUtils.getFieldId(dateDimension.getDefault_table(), dateDimension.getTable_field(), context);
        String currentDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(metricModel, calculationDateRange.getCurrent_date_range(), context);
        String compareDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(metricModel, calculationDateRange.getCompare_date_range(), context);
        Metric metric = getPeriodComparisonMetric(calculation, metricModel, behaviours, Arrays.asList(metricFieldId, dateFieldId), context, currentDateRangeExpression, compareDateRangeExpression);
        setOriginalCalcType(behaviours, calculation, context.intention());
        return metric;
    }

    /**
     * Count version of the comparison: the used ids list the date field first, and the counted
     * field only when the count has one.
     */
    private Metric handleCountPeriodComparison(Calculation calculation, ParserContext context, Count count, List<GlobalBehaviour> behaviours) {
        CalculationDateRange calculationDateRange = calculation.getCalc_date_range();
        if (calculationDateRange == null) {
            throw new IllegalStateException("calculationDateRange is null");
        }
        List<String> usedFieldIds = new ArrayList<>();
        DimensionModel dimension = count.getDimension();
        // Without a dimension the id "1" is used, and it is kept out of usedFieldIds below. The
        // field is looked up in the dimension's own table.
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
     * The formula returned by parserExpression is discarded; the call only makes usedFieldIds
     * collect the expression's field ids after the date field.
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
        FormulaUtils.parserExpression(exp, context, usedFieldIds);
        String currentDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(exp, calculationDateRange.getCurrent_date_range(), context);
        String compareDateRangeExpression = FormulaUtils.parseComparisonDateRangeFormula(exp, calculationDateRange.getCompare_date_range(), context);
        Metric metric = getPeriodComparisonMetric(calculation, exp, behaviours, usedFieldIds, context, currentDateRangeExpression, compareDateRangeExpression);
        setOriginalCalcType(behaviours, calculation, context.intention());
        return metric;
    }

    /**
     * Picks the column table by metric type and wraps the current and compare formulas according
     * to the calc type; for an unhandled metric type the table stays null.
     */
    private Metric getPeriodComparisonMetric(Calculation calculation, MetricBase metricBase, List<GlobalBehaviour> behaviours, List<String> usedFieldIds, ParserContext context, String currentDateRangeExpression, String compareDateRangeExpression) {
        String table = null;
        if (metricBase instanceof Count) {
            table = ((Count) metricBase).getDefault_table();
        } else if (metricBase instanceof MetricModel) {
            table = ((MetricModel) metricBase).getDefault_table();
        } else if (metricBase instanceof Expression) {
            String metricTableName = getMetricBaseName(((Expression) metricBase).getLeft());
            table = isPublicField((Expression) metricBase) ? "public_fields" : metricTableName;
        }
        if (calculation.getCalc_type() == CalcType.YOY_RATE || calculation.getCalc_type() == CalcType.MOM_RATE) {
            // Rate divides by the absolute compare value. Current 120 with compare 100 gives 0.2,
            // and current -80 with compare -100 also gives 0.2, so the sign follows the direction
            // of change.
            String rateExpression = String.format("(%s - %s) / ABS(%s)", currentDateRangeExpression, compareDateRangeExpression, compareDateRangeExpression);
            return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention() + "_" + RandomUtils.getUUID(), behaviours, rateExpression, usedFieldIds, table, metricBase);
        } else if (calculation.getCalc_type() == CalcType.YOY_GROWTH || calculation.getCalc_type() == CalcType.MOM_GROWTH) {
            // Growth is the plain difference, for example 120 - 100 = 20.
            String growthExpression = String.format("%s - %s", currentDateRangeExpression, compareDateRangeExpression);
            return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention() + "_" + RandomUtils.getUUID(), behaviours, growthExpression, usedFieldIds, table, metricBase);
        } else if (calculation.getCalc_type() == CalcType.YOY_VALUE || calculation.getCalc_type() == CalcType.MOM_VALUE) {
            // Value types return only the compare-period formula, for example 100 for the earlier
            // period.
            return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention() + "_" + RandomUtils.getUUID(), behaviours, compareDateRangeExpression, usedFieldIds, table, metricBase);
        } else {
            // Any other calc type, null included, fails here.
            throw new IllegalStateException(String.format("calculation [%s] is not supported for period comparison", calculation.getCalc_type()));
        }
    }

    /**
     * @param behaviours  结果
     * @param calculation 原始数据结构
     * @param intention   原始intention
     */
    private void setOriginalCalcType(List<GlobalBehaviour> behaviours, Calculation calculation, Intention intention) {
        // Reads the first behaviour, so an empty list throws. Only a SelectItem whose first
        // preprocessing step is an AddCalculatedColumn gets the swift compute type that its bare
        // CalculateMetric lacks.
        if (behaviours.get(0) instanceof SelectItem) {
            SelectItem selectItem = (SelectItem) behaviours.get(0);
            if (!selectItem.getPreprocessingBehaviours().isEmpty()
                    && selectItem.getPreprocessingBehaviours().get(0) instanceof AddCalculatedColumn) {
                SwiftComputeType swiftComputeType = IntentionParserUtils.parseSwiftComputeType(calculation.getCalc_type(), intention);
                ((AddCalculatedColumn) selectItem.getPreprocessingBehaviours().get(0)).setOriginalComputeType(swiftComputeType);
            }
        }
    }

    /**
     * True for date-vs-def intentions; otherwise true only when the date condition filter, the
     * calculation condition filter and the dimension-enum comparison are all absent or empty.
     */
    private boolean shouldProcessCalculation(ParserContext context) {
        DateConditionFilter dateConditionFilter = context.intention().getDate_condition_filter();
        CalculationConditionFilter calculationConditionFilter = context.intention().getCalculation_condition_filter();
        DimensionEnumVersus dimensionEnumVs = context.intention().getDimension_enum_vs();
        return IntentionUtils.isDateVsDefIntention(context)
                || ((dateConditionFilter == null || dateConditionFilter.isEmpty())
                && (calculationConditionFilter == null || calculationConditionFilter.isEmpty())
                && (dimensionEnumVs == null || dimensionEnumVs.isEmpty()));
    }

    /**
     * Matching is case-sensitive, and null or unknown names fall back to SUM; for example, "avg"
     * gives SUM, and "MEDIAN" maps to MEDIUM.
     */
    private static AggregateType parseAggregateType(String aggregateFunction) {
        if (aggregateFunction == null) {
            return AggregateType.SUM;
        }
        switch (aggregateFunction) {
            case "SUM":
                return AggregateType.SUM;
            case "AVG":
                return AggregateType.AVG;
            case "STDDEV":
                return AggregateType.STDDEV;
            case "MEDIAN":
                return AggregateType.MEDIUM;
            case "VARIANCE":
                return AggregateType.VARIANCE;
            case "MAX":
                return AggregateType.MAX;
            case "MIN":
                return AggregateType.MIN;
            default:
                return AggregateType.SUM;
        }
    }
}
