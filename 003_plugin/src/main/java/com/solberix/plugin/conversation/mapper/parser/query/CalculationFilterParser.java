/*
 * Turns a calculation filter intent, which compares a computed metric against one or two numeric
 * values, into the global behaviours that select and filter that metric. The calculation is first
 * parsed by the mapper for the current intention status, and the single SelectItem it yields is
 * reused as the metric to filter. A numeric filter bean is built from the operator and values. Its
 * level is set from the context, and then one path is chosen: a plain filtered select, grouping by
 * dimensions or time units, or a computed column for count-style grouping. One filter bean
 * instance is shared along each path, and later helpers overwrite its level and sometimes its
 * field id, so the order of those calls matters.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberEqualFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberLargeFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberLargeOrEqualFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberNoBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberSmallFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberSmallOrEqualFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberSelectedFilterValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberValue;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AbstractFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupByDateDimensionFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupByDimensionFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupByFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.CalculationFilter;
import com.solberix.plugin.ai.base.model.intent.Count;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Expression;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.mapper.IntentionMapperManager;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.base.util.UUIDUtil;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Parser(value = "CalculationFilter")
public class CalculationFilterParser implements QueryIntentModelParser<CalculationFilter> {
    /**
     * Returns an empty list when the calculation does not map to exactly one SelectItem, or when
     * the first value is null. Otherwise it returns the behaviours built by the path chosen at the
     * end of the method.
     */
    @Override
    public List<GlobalBehaviour> parse(CalculationFilter calculationFilter, ParserContext context) {
        Calculation calculation = calculationFilter.getCalculation();

        MetricBase metricBase = calculation.getMetric();
        // The calculation is parsed by the mapper for the current intention status, with a copy of
        // the context passed in. The result must be exactly one SelectItem, because its item and
        // analysis behaviours are reused by every path below.
        List<GlobalBehaviour> globalBehaviours = IntentionMapperManager.getMapper(context.intentionStatus())
                .parseIntentModel(calculation, context.copy());
        if (globalBehaviours.size() != 1 || !(globalBehaviours.get(0) instanceof SelectItem)) {
            return Collections.emptyList();
        }
        SelectItem selectItem = (SelectItem) globalBehaviours.get(0);

        // The metric's display mention becomes the filter's field id. The count-grouping path
        // later replaces it with the name of a generated column.
        String transferName = metricBase.getDisplay_mention();
        String operator = calculationFilter.getOperator();
        // Detail intentions filter rows through a DetailFilter; all other intentions filter
        // aggregated values through a GroupFilter.
        AbstractFilter filter = IntentionUtils.isDetailIntention(context) ? new DetailFilter() : new GroupFilter();
        // Every operator reads index 0, so the values list must hold at least one entry. Only that
        // first entry is checked for null here, even though "between" and "not between" also read
        // index 1.
        Float value = calculationFilter.getValues().get(0);
        if (value == null) {
            // 特判 value =null
            return Collections.emptyList();
        }
        // An operator other than the seven listed sets no filter bean in this method, and the code
        // carries on with whatever bean the filter already has.
        switch (operator) {
            case ">": {
                NumberLargeFilterBean greaterFilterBean = new NumberLargeFilterBean();
                greaterFilterBean.setFieldId(transferName);
                NumberSelectedFilterValueBean numberSelectedFilterValueBean = new NumberSelectedFilterValueBean();
                // The Float is formatted with its shortest decimal form, so 3.5f is written as "3.5"
                // and 100f as "100.0".
                numberSelectedFilterValueBean.setValue(value.toString());
                greaterFilterBean.setFilterValue(numberSelectedFilterValueBean);
                filter.setFilterBean(greaterFilterBean);
                break;
            }
            case ">=": {
                NumberLargeOrEqualFilterBean greaterEqualFilterBean = new NumberLargeOrEqualFilterBean();
                greaterEqualFilterBean.setFieldId(transferName);
                NumberSelectedFilterValueBean numberSelectedGreaterEqualFilterValueBean = new NumberSelectedFilterValueBean();
                numberSelectedGreaterEqualFilterValueBean.setValue(value.toString());
                greaterEqualFilterBean.setFilterValue(numberSelectedGreaterEqualFilterValueBean);
                filter.setFilterBean(greaterEqualFilterBean);
                break;
            }
            case "<": {
                NumberSmallFilterBean lessFilterBean = new NumberSmallFilterBean();
                lessFilterBean.setFieldId(transferName);
                NumberSelectedFilterValueBean smallValueBean = new NumberSelectedFilterValueBean();
                smallValueBean.setValue(value.toString());
                lessFilterBean.setFilterValue(smallValueBean);
                filter.setFilterBean(lessFilterBean);
                break;
            }
            case "<=": {
                NumberSmallOrEqualFilterBean lessEqualFilterBean = new NumberSmallOrEqualFilterBean();
                lessEqualFilterBean.setFieldId(transferName);
                NumberSelectedFilterValueBean lessEqualValueBean = new NumberSelectedFilterValueBean();
                lessEqualValueBean.setValue(value.toString());
                lessEqualFilterBean.setFilterValue(lessEqualValueBean);
                filter.setFilterBean(lessEqualFilterBean);
                break;
            }
            // Unlike the comparison operators, the equality bean takes the formatted string
            // directly rather than a NumberSelectedFilterValueBean wrapper.
            case "==": {
                NumberEqualFilterBean equalFilterBean = new NumberEqualFilterBean();
                equalFilterBean.setFieldId(transferName);
                equalFilterBean.setFilterValue(value.toString());
                filter.setFilterBean(equalFilterBean);
                break;
            }
            // Both bounds are inclusive, with index 0 as the minimum and index 1 as the maximum.
            // Converting through toString keeps the short decimal form, so 0.1f becomes 0.1.
            // Widening the float directly would give 0.10000000149011612.
            case "between": {
                NumberBelongFilterBean numberBelongFilterBean = new NumberBelongFilterBean();
                List<Float> betweenValues = calculationFilter.getValues();
                Double start = Double.valueOf(betweenValues.get(0).toString());
                Double end = Double.valueOf(betweenValues.get(1).toString());
                numberBelongFilterBean.setFieldId(transferName);
                NumberValue numberValue = new NumberValue();
                numberValue.setClosemax(true);
                numberValue.setClosemin(true);
                numberValue.setMax(end);
                numberValue.setMin(start);
                numberBelongFilterBean.setFilterValue(numberValue);
                filter.setFilterBean(numberBelongFilterBean);
                break;
            }
            // The bounds are taken as given and not reordered, so values [10, 5] give min 10 and
            // max 5. Both ends are marked closed, exactly as in the "between" case.
            case "not between": {
                NumberNoBelongFilterBean numberNoBelongFilterBean = new NumberNoBelongFilterBean();
                numberNoBelongFilterBean.setFieldId(transferName);
                NumberValue numberNoBelongValue = new NumberValue();
                List<Float> notBetweenValues = calculationFilter.getValues();
                numberNoBelongValue.setClosemax(true);
                numberNoBelongValue.setClosemin(true);
                numberNoBelongValue.setMax(Double.valueOf(notBetweenValues.get(1).toString()));
                numberNoBelongValue.setMin(Double.valueOf(notBetweenValues.get(0).toString()));
                numberNoBelongFilterBean.setFilterValue(numberNoBelongValue);
                filter.setFilterBean(numberNoBelongFilterBean);
                break;
            }
            default:
                break;
        }

        // The level set here is provisional. The group-by handlers overwrite it with 2, and the
        // count-grouping path overwrites it with 1 on the same bean instance.
        FilterBean filterBean = filter.getFilterBean();
        setFilterLevel(filterBean, calculation, context);
        // Records whether this exact calculation, with the same calc type and an equal metric,
        // already appears in the intention's calculation list. If it does, the unfiltered
        // SelectItem is not added a second time.
        boolean existCalculation = existCalculation(calculation, context);
        // Detail intentions never group, so any group-by lists on the filter are ignored on this
        // branch.
        if (IntentionUtils.isDetailIntention(context)) {
            return processWithoutGroupBy(selectItem, filter, existCalculation, context);
        } else {
            // Grouping is applied only when a group-by list is non-empty and the calculation has
            // no calc type. A calculation with a calc type falls through to the ungrouped path
            // even when group-by lists are present.
            if (isGroupBy(calculationFilter) && calculation.getCalc_type() == null) {
                List<DimensionModel> groupByDimensionList = calculationFilter.getGroup_by_dimension_list();
                List<TimeUnit> groupByTimeUnitList = calculationFilter.getGroup_by_time_unit_list();
                if (existCalculation) {
                    return processWithGroupBy(selectItem, context, groupByDimensionList, groupByTimeUnitList, filter, true);
                } else {
                    // This looks for a Count metric anywhere in the intention's calculation list,
                    // not only in this calculation. Finding one, together with group-by
                    // dimensions, switches to the computed-column path.
                    List<Calculation> calculationList = context.intention().getCalculation_list();
                    Optional<Calculation> countOptional = calculationList.stream()
                            .filter(cal -> cal.getMetric() instanceof Count)
                            .findFirst();
                    if (countOptional.isPresent() && CollectionUtils.isNotEmpty(groupByDimensionList)) {
                        return processGroupByCount(context, calculation, groupByDimensionList, filterBean);
                    } else {
                        // existCalculation is always false on this branch, so the unfiltered
                        // SelectItem may be added alongside the grouped items.
                        return processWithGroupBy(selectItem, context, groupByDimensionList, groupByTimeUnitList, filter, existCalculation);
                    }
                }
            } else {
                return processWithoutGroupBy(selectItem, filter, existCalculation, context);
            }

        }
    }

    /**
     * True when either the group-by dimension list or the group-by time unit list has at least one
     * entry.
     */
    private static boolean isGroupBy(CalculationFilter calculationFilter) {
        return CollectionUtils.isNotEmpty(calculationFilter.getGroup_by_dimension_list())
                || CollectionUtils.isNotEmpty(calculationFilter.getGroup_by_time_unit_list());
    }

    /**
     * Builds one SelectFilterItem over a new calculated column, which holds the metric aggregated
     * per group-by dimension. The filter is applied to that column as a detail filter. A Count
     * metric yields an empty list, and any other metric is cast to MetricModel.
     */
    @NotNull
    private static List<GlobalBehaviour> processGroupByCount(ParserContext context, Calculation calculation, List<DimensionModel> groupByDimensionList, FilterBean filterBean) {
        AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
        // This list is handed to FormulaUtils together with the formula parse, and the same list
        // is then stored as the calculated column's field ids.
        List<String> usedFieldIds = new ArrayList<>();
        if (calculation.getMetric() instanceof Count) {
            return Collections.emptyList();
        }
        MetricModel metricModel = (MetricModel) calculation.getMetric();

        String formula = FormulaUtils.parseMetricModelGroupBy(metricModel, context, groupByDimensionList, usedFieldIds);
        addCalculatedColumn.setFieldIds(usedFieldIds);
        addCalculatedColumn.setFormula(formula);
        // With dimensions "Region" and "City" and metric "Sales", the name is
        // "各个Region、City的Sales-" followed by a generated UUID. The UUID keeps repeated requests
        // from producing identical column names.
        String name = String.format("各个%s的%s-%s", groupByDimensionList.stream().map(DimensionModel::getDisplay_mention).collect(Collectors.joining("、")), calculation.getMetric()
                .getDisplay_mention(), UUIDUtil.generate());
        // The metric's table is added to the dimensions' tables. If more than one distinct table
        // results, the metric is placed under "public_fields".
        Set<String> tableNames = groupByDimensionList.stream()
                .map(DimensionModel::getDefault_table)
                .collect(Collectors.toSet());
        tableNames.add(metricModel.getDefault_table());
        addCalculatedColumn.setName(name);
        // Only the filter bean built in parse is carried over here. It is rewrapped in a
        // DetailFilter, because the filter now applies to the rows of the calculated column.
        DetailFilter detailFilter = new DetailFilter();
        detailFilter.setFilterBean(filterBean);
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Metric metric = new Metric();
        metric.setName(name);
        metric.setTableName(tableNames.size() > 1 ? "public_fields" : metricModel.getDefault_table());
        selectFilterItem.setItem(metric);
        selectFilterItem.addPreprocessingBehaviour(addCalculatedColumn);
        selectFilterItem.addAnalysisBehaviour(detailFilter);
        FilterBean detailFilterFilterBean = detailFilter.getFilterBean();
        // This mutates the shared bean. The field id set earlier from the display mention is
        // replaced with the new column name, and level 3 or 4 becomes 1.
        if (detailFilterFilterBean instanceof SingleFilterBean) {
            SingleFilterBean<?> singleFilterBean = (SingleFilterBean<?>) detailFilterFilterBean;
            singleFilterBean.setFieldId(name);
            singleFilterBean.setFilterLevel(1);
        }

        return Collections.singletonList(selectFilterItem);
    }

    /**
     * Returns the metric with the new filter, followed by the SelectItem's own analysis
     * behaviours. The unfiltered SelectItem is appended as well, but only when the calculation is
     * not already in the intention and the intention has dimensions or dimension filters.
     */
    @NotNull
    private static List<GlobalBehaviour> processWithoutGroupBy(SelectItem selectItem, AbstractFilter filter, boolean existCalculation, ParserContext context) {
        List<GlobalBehaviour> globalBehaviours = new ArrayList<>();
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        selectFilterItem.setItem(selectItem.getItem());
        // The new filter is added before the SelectItem's existing behaviours, so it is always the
        // first analysis behaviour.
        selectFilterItem.addAnalysisBehaviour(filter);
        for (AnalysisBehaviour analysisBehaviour : selectItem.getAnalysisBehaviours()) {
            selectFilterItem.addAnalysisBehaviour(analysisBehaviour);
        }
        globalBehaviours.add(selectFilterItem);
        if (!existCalculation) {
            if (!context.intention().getDimension_list().isEmpty() || !context.intention().getDimension_filter_list().isEmpty()) {
                globalBehaviours.add(selectItem);
            }
        }
        return globalBehaviours;
    }

    /**
     * Iterates the group-by dimensions; the parameter list holds no time units. Null dimensions
     * and dimensions with no field info are skipped. When the SelectItem has no CalculateMetric,
     * the behaviours gathered so far are returned at once.
     */
    @NotNull
    private static List<GlobalBehaviour> processWithGroupByTimeUnitList(SelectItem
                                                                                selectItem, ParserContext context,
                                                                        List<DimensionModel> groupByDimensionList,
                                                                        AbstractFilter filter, boolean existCalculation
    ) {
        List<GlobalBehaviour> globalBehaviours = new ArrayList<>();
        for (DimensionModel groupByDimension : groupByDimensionList) {
            if (groupByDimension == null) {
                continue;
            }
            // The same bean instance is passed to every GroupByFilter built in this loop, so
            // setting level 2 affects all of them.
            FilterBean filterBean = filter.getFilterBean();
            if (filterBean instanceof SingleFilterBean) {
                ((SingleFilterBean) filterBean).setFilterLevel(2);
            }

            String tableName = groupByDimension.getDefault_table();
            TableFieldInfo fieldInfo = context.getFieldInfo(tableName, groupByDimension.getTable_field());
            if (fieldInfo == null) {
                continue;
            }

            GroupByFilter groupByFilter = getGroupByFilter(fieldInfo);
            groupByFilter.setFilterBean(filterBean);
            groupByFilter.setMetric(selectItem.getItem());
            Optional<AnalysisBehaviour> calculateMetric = selectItem.getAnalysisBehaviours().stream()
                    .filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric)
                    .findFirst();
            if (!calculateMetric.isPresent()) {
                return globalBehaviours;
            }
            groupByFilter.setCalculateMetric((CalculateMetric) calculateMetric.get());

            SelectFilterItem selectFilterItem = new SelectFilterItem();
            Dimension dimension = new Dimension();
            dimension.setName(fieldInfo.getTransferName());
            dimension.setTableName(tableName);
            selectFilterItem.setItem(dimension);
            selectFilterItem.addAnalysisBehaviour(groupByFilter);
            // This runs once per processed dimension, so with several dimensions the SelectItem
            // can be added more than once.
            if (!existCalculation) {
                globalBehaviours.add(selectItem);
            }
            // The dimension's own behaviours are parsed and added only when the intention does not
            // already list it as a dimension or a dimension filter.
            if (notExistDimension(context, groupByDimension)) {
                globalBehaviours.addAll(IntentionMapperManager.getMapper(context.intentionStatus())
                        .parseIntentModel(groupByDimension, context.copy()));
            }
            globalBehaviours.add(selectFilterItem);
        }
        return globalBehaviours;
    }

    /**
     * Group-by dimensions take precedence. The time unit list is read only when the dimension list
     * is null or empty, so at most one of the two lists is processed.
     */
    @NotNull
    private static List<GlobalBehaviour> processWithGroupBy(SelectItem selectItem,
                                                            ParserContext context,
                                                            @Nullable List<DimensionModel> groupByDimensionList,
                                                            @Nullable List<TimeUnit> groupByTimeUnitList,
                                                            AbstractFilter filter,
                                                            boolean existCalculation
    ) {
        List<GlobalBehaviour> globalBehaviours = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(groupByDimensionList)) {
            for (DimensionModel groupByDimension : groupByDimensionList) {
                List<GlobalBehaviour> finishedBehaviours = handleGroupByDimension(selectItem, context, filter, existCalculation, groupByDimension, globalBehaviours);
                // The handlers return null to move on to the next entry and a list to stop. That
                // list is the shared accumulator that has been filled so far.
                if (finishedBehaviours != null) return finishedBehaviours;
            }
        } else if (CollectionUtils.isNotEmpty(groupByTimeUnitList)) {
            for (TimeUnit timeUnit : groupByTimeUnitList) {
                List<GlobalBehaviour> finishedBehaviours = handleGroupByTimeUnit(selectItem, context, filter, existCalculation, timeUnit, globalBehaviours);
                // handleGroupByTimeUnit returns a list on every path except a missing field info.
                // The loop therefore ends after the first time unit whose field resolves.
                if (finishedBehaviours != null) return finishedBehaviours;
            }
        }

        return globalBehaviours;
    }

    /**
     * Builds the grouped item for one time unit from the time unit's underlying dimension. It
     * returns null only when that dimension has no field info; every other path returns the
     * accumulator.
     */
    @Nullable
    private static List<GlobalBehaviour> handleGroupByTimeUnit(SelectItem selectItem, ParserContext context, AbstractFilter filter, boolean existCalculation, TimeUnit timeUnit, List<GlobalBehaviour> globalBehaviours) {
        FilterBean filterBean = filter.getFilterBean();
        if (filterBean instanceof SingleFilterBean) {
            ((SingleFilterBean) filterBean).setFilterLevel(2);
        }
        // The time unit must carry a dimension, because its table and field are read without a
        // null check.
        DimensionModel dimensionModel = timeUnit.getDimension();
        String tableName = dimensionModel.getDefault_table();
        TableFieldInfo fieldInfo = context.getFieldInfo(tableName, dimensionModel.getTable_field());
        if (fieldInfo == null) {
            return null;
        }
        GroupByFilter groupByFilter = getGroupByFilter(fieldInfo);
        groupByFilter.setFilterBean(filterBean);
        groupByFilter.setMetric(selectItem.getItem());
        Optional<AnalysisBehaviour> calculateMetric = selectItem.getAnalysisBehaviours().stream()
                .filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric)
                .findFirst();
        if (!calculateMetric.isPresent()) {
            return globalBehaviours;
        }
        groupByFilter.setCalculateMetric((CalculateMetric) calculateMetric.get());

        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Dimension dimension = new Dimension();
        dimension.setName(fieldInfo.getTransferName());
        dimension.setTableName(tableName);
        selectFilterItem.setItem(dimension);
        // The time unit is parsed through the mapper. The analysis behaviours of the first result
        // are copied onto the dimension item ahead of the GroupByFilter, so they come before it in
        // order.
        List<GlobalBehaviour> globalBehaviourList = IntentionMapperManager.getMapper(context.intentionStatus())
                .parseIntentModel(timeUnit, context.copy());
        if (CollectionUtils.isNotEmpty(globalBehaviourList)) {
            selectFilterItem.addAnalysisBehaviours(globalBehaviourList.get(0).getAnalysisBehaviours());
        }
        selectFilterItem.addAnalysisBehaviour(groupByFilter);
        if (!existCalculation) {
            globalBehaviours.add(selectItem);
        }
        globalBehaviours.add(selectFilterItem);
        return globalBehaviours;
    }

    /**
     * Adds the grouped item for one dimension to the accumulator and returns null so the caller
     * continues. It also returns null for a null dimension or one with no field info. It returns
     * the accumulator, which stops the loop, only when the SelectItem has no CalculateMetric.
     */
    @Nullable
    private static List<GlobalBehaviour> handleGroupByDimension(SelectItem selectItem, ParserContext context, AbstractFilter filter, boolean existCalculation, DimensionModel groupByDimension, List<GlobalBehaviour> globalBehaviours) {
        if (groupByDimension == null) {
            return null;
        }
        FilterBean filterBean = filter.getFilterBean();
        if (filterBean instanceof SingleFilterBean) {
            ((SingleFilterBean) filterBean).setFilterLevel(2);
        }

        String tableName = groupByDimension.getDefault_table();
        TableFieldInfo fieldInfo = context.getFieldInfo(tableName, groupByDimension.getTable_field());
        if (fieldInfo == null) {
            return null;
        }
        GroupByFilter groupByFilter = getGroupByFilter(fieldInfo);

        groupByFilter.setFilterBean(filterBean);
        groupByFilter.setMetric(selectItem.getItem());

        Optional<AnalysisBehaviour> calculateMetric = selectItem.getAnalysisBehaviours().stream()
                .filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric)
                .findFirst();

        if (!calculateMetric.isPresent()) {
            return globalBehaviours;
        }
        groupByFilter.setCalculateMetric((CalculateMetric) calculateMetric.get());

        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Dimension dimension = new Dimension();
        dimension.setName(fieldInfo.getTransferName());
        dimension.setTableName(tableName);
        selectFilterItem.setItem(dimension);
        selectFilterItem.addAnalysisBehaviour(groupByFilter);
        // The SelectItem is added at most once across all dimensions. This check uses equals
        // against SelectItems already in the shared accumulator.
        boolean existCalculatedSelectItem = globalBehaviours.stream().anyMatch(b -> {
            if (b instanceof SelectItem) {
                return b.equals(selectItem);
            }
            return false;
        });
        if (!existCalculation && !existCalculatedSelectItem) {
            globalBehaviours.add(selectItem);
        }
        // Dimensions already present in the intention are not parsed again, which avoids adding
        // their behaviours twice.
        if (notExistDimension(context, groupByDimension)) {
            globalBehaviours.addAll(IntentionMapperManager.getMapper(context.intentionStatus())
                    .parseIntentModel(groupByDimension, context.copy()));
        }
        globalBehaviours.add(selectFilterItem);
        return null;
    }

    /**
     * True only when no entry in the intention's dimension list and no entry's dimension in its
     * dimension filter list has both the same table field and the same default table as the given
     * dimension.
     */
    private static boolean notExistDimension(ParserContext context, DimensionModel groupByDimension) {
        return context.intention().getDimension_list().stream()
                .noneMatch(dimensionModel -> dimensionModel.getTable_field().equals(groupByDimension.getTable_field())
                        && dimensionModel.getDefault_table().equals(groupByDimension.getDefault_table())
                )
                &&
                context.intention().getDimension_filter_list().stream()
                        .noneMatch(dimensionFilter -> dimensionFilter.getDimension().getTable_field().equals(groupByDimension.getTable_field())
                                && dimensionFilter.getDimension().getDefault_table().equals(groupByDimension.getDefault_table())
                        );
    }

    /**
     * Returns an empty list on purpose. The GroupByFilters built here are attached through the
     * context, keyed by table and field name, instead of being returned.
     */
    @NotNull
    private static List<GlobalBehaviour> processGroupByWithSelectingDimension(SelectItem selectItem, ParserContext context, List<DimensionModel> groupByDimensionList, AbstractFilter filter) {
        for (DimensionModel groupByDimension : groupByDimensionList) {
            TableFieldInfo fieldInfo = context.getFieldInfo(groupByDimension.getDefault_table(), groupByDimension.getTable_field());
            if (fieldInfo == null) {
                continue;
            }
            GroupByFilter groupByFilter = getGroupByFilter(fieldInfo);
            groupByFilter.setFilterBean(filter.getFilterBean());
            groupByFilter.setMetric(selectItem.getItem());
            context.addAttachDimensionBehaviours(groupByDimension.getDefault_table(),
                    fieldInfo.getName(), Collections.singletonList(groupByFilter));
        }
        return Collections.emptyList();
    }

    /**
     * Each call returns a new instance, so dimensions never share a GroupByFilter even though they
     * can share its filter bean.
     */
    @NotNull
    private static GroupByFilter getGroupByFilter(@NotNull TableFieldInfo fieldInfo) {
        GroupByFilter groupByFilter;
        // field types 48 and 49 are grouped as date dimensions
        if (fieldInfo.getType() == 48 || fieldInfo.getType() == 49) {
            groupByFilter = new GroupByDateDimensionFilter();
        } else {
            groupByFilter = new GroupByDimensionFilter();
        }
        return groupByFilter;
    }

    /**
     * The calc type is compared by identity, while the metric is compared with Objects.equals.
     */
    private static boolean existCalculation(Calculation calculation, ParserContext context) {
        List<Calculation> calculationList = context.intention().getCalculation_list();
        return calculationList.stream()
                .anyMatch(calc -> calc.getCalc_type() == calculation.getCalc_type() && Objects.equals(calc.getMetric(), calculation.getMetric()));
    }

    /**
     * Despite its name, this returns true only when every given dimension already appears in the
     * intention's dimension list, matched by table and field. An empty list also gives true.
     * Dimension filters are not consulted.
     */
    private static boolean notExistDimension(List<DimensionModel> groupByDimensionList, ParserContext context) {
        List<DimensionModel> dimensionList = context.intention().getDimension_list();
        for (DimensionModel dimensionModel : groupByDimensionList) {
            boolean anyMatch = dimensionList.stream()
                    .anyMatch(dim -> StringUtils.equals(dim.getDefault_table(), dimensionModel.getDefault_table())
                            && StringUtils.equals(dim.getTable_field(), dimensionModel.getTable_field()));
            if (!anyMatch) {
                return false;
            }
        }
        return true;
    }


    /**
     * Only SingleFilterBean instances receive a level. A detail intention gives 1; otherwise the
     * level is 3 when the calc type is null and 4 when it is set.
     */
    private static void setFilterLevel(FilterBean filterBean, Calculation calculation, ParserContext context) {
        if (filterBean instanceof SingleFilterBean) {
            SingleFilterBean<?> singleFilterBean = (SingleFilterBean<?>) filterBean;
            int filterLevel = IntentionUtils.isDetailIntention(context)
                            ? 1
                            : (calculation.getCalc_type() == null ? 3 : 4);

            singleFilterBean.setFilterLevel(filterLevel);
        }
    }

    /**
     * Resolves the table a metric belongs to by walking Expression trees. For example, a.sales /
     * a.cost gives "a", while a.sales - b.cost gives "public_fields".
     */
    private static String getTableName(MetricBase metricBase) {
        if (metricBase instanceof MetricModel) {
            return ((MetricModel) metricBase).getDefault_table();
        } else if (metricBase instanceof Expression) {
            Expression expression = (Expression) metricBase;
            MetricBase left = expression.getLeft();
            MetricBase right = expression.getRight();
            // Once both sides are known to share a table, either side names it, so recursing into
            // the left side is enough.
            if (isSameTable(left, right)) {
                return getTableName(left);
            } else {
                return "public_fields";
            }

        } else if (metricBase instanceof Count) {
            return ((Count) metricBase).getDefault_table();
        } else {
            // Metric types other than MetricModel, Expression and Count are rejected with a
            // RuntimeException. Because isSameTable calls this method, that exception can reach
            // the table comparison as well.
            throw new RuntimeException("not support metric type:" + metricBase.getClass());
        }
    }

    /**
     * Two sides share a table only when each Expression side is itself single-table and the
     * resolved table names are equal. Mixes with Count, including Expression with Count, fall to
     * the final branch. That branch compares the resolved names directly, so an Expression
     * resolving to "public_fields" can match only another "public_fields" name.
     */
    private static boolean isSameTable(MetricBase left, MetricBase right) {
        if (left instanceof Expression && right instanceof Expression) {
            Expression leftExpression = (Expression) left;
            Expression rightExpression = (Expression) right;
            if (isSameTable(leftExpression)) {
                String leftTableName = getTableName(leftExpression);
                if (isSameTable(rightExpression)) {
                    String rightTableName = getTableName(rightExpression);
                    return StringUtils.equals(leftTableName, rightTableName);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (left instanceof Expression && right instanceof MetricModel) {
            Expression leftExpression = (Expression) left;
            if (isSameTable(leftExpression)) {
                String leftTableName = getTableName(leftExpression);
                return StringUtils.equals(leftTableName, getTableName(right));
            } else {
                return false;
            }
        } else if (right instanceof Expression && left instanceof MetricModel) {
            Expression rightExpression = (Expression) right;
            if (isSameTable(rightExpression)) {
                String rightTableName = getTableName(rightExpression);
                return StringUtils.equals(rightTableName, getTableName(left));
            } else {
                return false;
            }
        } else {
            return StringUtils.equals(getTableName(right), getTableName(left));
        }

    }

    /**
     * Checks whether both operands of a single expression resolve to the same table.
     */
    private static boolean isSameTable(Expression expression) {
        return isSameTable(expression.getLeft(), expression.getRight());
    }
}
