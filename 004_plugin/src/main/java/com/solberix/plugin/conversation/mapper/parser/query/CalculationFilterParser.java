/*
 * Turns a numeric filter on a calculated metric into query behaviours. parse first maps the
 * calculation to a single SelectItem, then builds a comparison or range filter bean whose field id
 * is the metric's display mention, and gives that bean a filter level. It then takes one of three
 * routes. With no group-by lists, or with a calc type set, the filter goes on a new
 * SelectFilterItem for the metric. With group-by dimensions or time units, it is wrapped in
 * group-by filters on dimension items. When the intention has a Count calculation, group-by
 * dimensions exist and this calculation is not yet selected, a calculated column is added and
 * filtered in detail. The helpers receive the filter or bean built in parse, and the group-by and
 * count helpers overwrite the filter level that parse set.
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
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.mapper.IntentionMapperManager;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AbstractFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupByDateDimensionFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupByDimensionFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupByFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.CalculationFilter;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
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

/**
 * 将计算的筛选过滤解析为过滤器行为附着到对应的度量上
 *
 */
@Parser("CalculationFilter")
public class CalculationFilterParser implements QueryIntentModelParser<CalculationFilter> {
    /**
     * Returns an empty list when the calculation does not map to exactly one SelectItem or when
     * the first value is null; otherwise it returns what one of the process helpers builds. Each
     * call builds one filter bean, chosen by the operator string.
     */
    @Override
    public List<GlobalBehaviour> parse(CalculationFilter calculationFilter, ParserContext context) {
        Calculation calculation = calculationFilter.getCalculation();
        MetricBase metricBase = calculation.getMetric();
        // The nested mapping is chosen by the intention status and is given context.copy() rather
        // than the caller's context itself.
        List<GlobalBehaviour> globalBehaviours = IntentionMapperManager.getMapper(context.intentionStatus()).parseIntentModel(calculation, context.copy());
        // The rest of the method treats the first behaviour as the metric item, so a calculation
        // that maps to zero or several behaviours is dropped here.
        if (globalBehaviours.size() != 1) {
            return Collections.emptyList();
        }
        if (!(globalBehaviours.get(0) instanceof SelectItem)) {
            return Collections.emptyList();
        }
        SelectItem selectItem = (SelectItem) globalBehaviours.get(0);
        // The metric's display mention is used as the field id of every bean built in the switch
        // below.
        String transferName = metricBase.getDisplay_mention();
        String operator = calculationFilter.getOperator();
        // Detail intentions get a DetailFilter and all others a GroupFilter; either one receives
        // the bean built below.
        AbstractFilter filter = IntentionUtils.isDetailIntention(context.intention()) ? new DetailFilter() : new GroupFilter();
        // The single-value operators use only this first value; between and not between also read
        // the second value.
        Float value = calculationFilter.getValues().get(0);
        if (value == null) {
            return Collections.emptyList();
        }
        // Each case builds a bean either for the first value or for the first two values as
        // bounds; matching is on the exact operator string, so "==" works but "=" does not.
        switch (operator) {
            case ">":
                NumberLargeFilterBean greaterFilterBean = new NumberLargeFilterBean();
                greaterFilterBean.setFieldId(transferName);
                NumberSelectedFilterValueBean numberSelectedFilterValueBean = new NumberSelectedFilterValueBean();
                // The Float is widened to double and printed, so 100f becomes "100.0"; the bean
                // carries the threshold as a string.
                numberSelectedFilterValueBean.setValue(Double.valueOf(value).toString());
                greaterFilterBean.setFilterValue(numberSelectedFilterValueBean);
                filter.setFilterBean(greaterFilterBean);
                break;
            case ">=":
                NumberLargeOrEqualFilterBean greaterEqualFilterBean = new NumberLargeOrEqualFilterBean();
                greaterEqualFilterBean.setFieldId(transferName);
                NumberSelectedFilterValueBean numberSelectedGreaterEqualFilterValueBean = new NumberSelectedFilterValueBean();
                numberSelectedGreaterEqualFilterValueBean.setValue(Double.valueOf(value).toString());
                greaterEqualFilterBean.setFilterValue(numberSelectedGreaterEqualFilterValueBean);
                filter.setFilterBean(greaterEqualFilterBean);
                break;
            case "<":
                NumberSmallFilterBean lessFilterBean = new NumberSmallFilterBean();
                lessFilterBean.setFieldId(transferName);
                NumberSelectedFilterValueBean smallValueBean = new NumberSelectedFilterValueBean();
                smallValueBean.setValue(Double.valueOf(value).toString());
                lessFilterBean.setFilterValue(smallValueBean);
                filter.setFilterBean(lessFilterBean);
                break;
            case "<=":
                NumberSmallOrEqualFilterBean lessEqualFilterBean = new NumberSmallOrEqualFilterBean();
                lessEqualFilterBean.setFieldId(transferName);
                NumberSelectedFilterValueBean lessEqualValueBean = new NumberSelectedFilterValueBean();
                lessEqualValueBean.setValue(Double.valueOf(value).toString());
                lessEqualFilterBean.setFilterValue(lessEqualValueBean);
                filter.setFilterBean(lessEqualFilterBean);
                break;
            case "==":
                NumberEqualFilterBean equalFilterBean = new NumberEqualFilterBean();
                equalFilterBean.setFieldId(transferName);
                // Unlike the other comparisons, the equality bean takes the string value directly,
                // with no NumberSelectedFilterValueBean wrapper.
                equalFilterBean.setFilterValue(Double.valueOf(value).toString());
                filter.setFilterBean(equalFilterBean);
                break;
            case "between":
                NumberBelongFilterBean numberBelongFilterBean = new NumberBelongFilterBean();
                // values[0] is the lower bound and values[1] the upper; for example [10, 20] gives
                // min 10.0 and max 20.0.
                List<Float> betweenValues = calculationFilter.getValues();
                Double start = betweenValues.get(0).doubleValue();
                Double end = betweenValues.get(1).doubleValue();
                numberBelongFilterBean.setFieldId(transferName);
                NumberValue numberValue = new NumberValue();
                // Both ends are closed, so with [10, 20] a value of exactly 10 or exactly 20
                // counts as inside the range.
                numberValue.setClosemax(true);
                numberValue.setClosemin(true);
                numberValue.setMax(end);
                numberValue.setMin(start);
                numberBelongFilterBean.setFilterValue(numberValue);
                filter.setFilterBean(numberBelongFilterBean);
                break;
            case "not between":
                // The bounds are built exactly as for between, only on a NumberNoBelongFilterBean,
                // so both range operators use the same inclusive ends.
                NumberNoBelongFilterBean numberNoBelongFilterBean = new NumberNoBelongFilterBean();
                List<Float> notBetweenValues = calculationFilter.getValues();
                Double notStart = notBetweenValues.get(0).doubleValue();
                Double notEnd = notBetweenValues.get(1).doubleValue();
                numberNoBelongFilterBean.setFieldId(transferName);
                NumberValue numberNoBelongValue = new NumberValue();
                numberNoBelongValue.setClosemax(true);
                numberNoBelongValue.setClosemin(true);
                numberNoBelongValue.setMax(notEnd);
                numberNoBelongValue.setMin(notStart);
                numberNoBelongFilterBean.setFilterValue(numberNoBelongValue);
                filter.setFilterBean(numberNoBelongFilterBean);
                break;
        }

        // The bean is read back from the filter so the later helpers work on it rather than on the
        // switch-local variables.
        FilterBean filterBean = filter.getFilterBean();
        // Sets level 1 for detail intentions and 3 or 4 otherwise; the group-by and count routes
        // overwrite this level later.
        setFilterLevel(filterBean, calculation, context);
        // This is computed before branching because both the group-by route and the plain route
        // need to know whether the intention already selects this calculation.
        boolean existCalculation = existCalculation(calculation, context);
        // Group-by handling runs only when the calculation has no calc type; a calculation with a
        // calc type and group-by lists still goes to processWithoutGroupBy.
        if (isGroupBy(calculationFilter) && calculation.getCalc_type() == null) {
            // 有分组依据时，把计算的筛选附加到分组依据上
            List<DimensionModel> groupByDimensionList = calculationFilter.getGroup_by_dimension_list();
            List<TimeUnit> groupByTimeUnitList = calculationFilter.getGroup_by_time_unit_list();
            // existCalculation is true on this path, so the handlers do not add the select item
            // again.
            if (existCalculation) {
                // 这个计算已经在选择中了，不再重复添加
                return processWithGroupBy(selectItem, context, groupByDimensionList, groupByTimeUnitList, filter, true);
            } else {
                // 如果这个计算还没选择，那就加上这个计算
                List<Calculation> calculationList = context.intention().getCalculation_list();
                // This looks for any calculation in the intention whose metric is a Count, not
                // just the calculation being filtered.
                Optional<Calculation> countOptional = calculationList.stream().filter(cal -> cal.getMetric() instanceof Count).findFirst();
                // The count route needs group-by dimensions; with only time units the code falls
                // through to processWithGroupBy, which on this path always gets existCalculation
                // false.
                if (countOptional.isPresent() && CollectionUtils.isNotEmpty(groupByDimensionList)) {
                    // 如果有count，那就走count的逻辑
                    return processGroupByCount(context, calculation, groupByDimensionList, filterBean);
                } else {
                    return processWithGroupBy(selectItem, context, groupByDimensionList, groupByTimeUnitList, filter, existCalculation);
                }
            }
        } else {
            // Reached when there are no group-by lists, or whenever the calculation has a calc
            // type.
            return processWithoutGroupBy(selectItem, filter, existCalculation, context);
        }
    }

    /**
     * True when at least one of the two group-by lists is non-empty according to
     * CollectionUtils.isNotEmpty.
     */
    private static boolean isGroupBy(CalculationFilter calculationFilter) {
        return CollectionUtils.isNotEmpty(calculationFilter.getGroup_by_dimension_list()) || CollectionUtils.isNotEmpty(calculationFilter.getGroup_by_time_unit_list());
    }

    /**
     * Replaces the metric with a calculated column that FormulaUtils builds over the group-by
     * dimensions, then filters that column in detail. Returns one SelectFilterItem whose item is a
     * new Metric named after the column, or an empty list when the filtered metric is itself a
     * Count.
     */
    @NotNull
    private static List<GlobalBehaviour> processGroupByCount(ParserContext context, Calculation calculation, List<DimensionModel> groupByDimensionList, FilterBean filterBean) {
        AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
        List<String> usedFieldIds = new ArrayList<>();
        // A Count metric ends the count route with an empty list, before the MetricModel cast
        // below.
        if (calculation.getMetric() instanceof Count) {
            return Collections.emptyList();
        }
        MetricModel metricModel = (MetricModel) calculation.getMetric();
        // FormulaUtils fills usedFieldIds while it builds the formula, and that list becomes the
        // column's field ids.
        String formula = FormulaUtils.parseMetricModelGroupBy(metricModel, context, groupByDimensionList, usedFieldIds);
        addCalculatedColumn.setFieldIds(usedFieldIds);
        addCalculatedColumn.setFormula(formula);
        // The generated UUID keeps each column name distinct; for example, dimensions region and
        // city with metric sales give "各个region、city的sales-" followed by the UUID.
        String name = String.format("各个%s的%s-%s",
                groupByDimensionList.stream().map(DimensionModel::getDisplay_mention).collect(Collectors.joining("、")),
                calculation.getMetric().getDisplay_mention(),
                UUIDUtil.generate());
        // Collects the distinct tables of the dimensions and the metric; a set larger than one
        // means the column spans tables.
        Set<String> tableNames = groupByDimensionList.stream().map(DimensionModel::getDefault_table).collect(Collectors.toSet());
        tableNames.add(metricModel.getDefault_table());
        addCalculatedColumn.setName(name);
        DetailFilter detailFilter = new DetailFilter();
        detailFilter.setFilterBean(filterBean);
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Metric metric = new Metric();
        metric.setName(name);
        // For example, dimensions and metric all in table A give a set of size 1 and table name A;
        // any second table switches the name to "public_fields".
        metric.setTableName(tableNames.size() > 1 ? "public_fields" : metricModel.getDefault_table());
        selectFilterItem.setItem(metric);
        // The calculated column is a preprocessing behaviour, while the detail filter is an
        // analysis behaviour on the same item.
        selectFilterItem.addPreprocessingBehaviour(addCalculatedColumn);
        selectFilterItem.addAnalysisBehaviour(detailFilter);
        FilterBean detailFilterFilterBean = detailFilter.getFilterBean();
        // The bean from parse still has the display mention as its field id, so it is re-pointed
        // at the new column name and given level 1, replacing the level setFilterLevel chose.
        if (detailFilterFilterBean instanceof SingleFilterBean) {
            SingleFilterBean<?> detailFilterFilterBean1 = (SingleFilterBean<?>) detailFilterFilterBean;
            detailFilterFilterBean1.setFieldId(name);
            detailFilterFilterBean1.setFilterLevel(1);
        }
        return Collections.singletonList(selectFilterItem);
    }

    /**
     * Returns a SelectFilterItem for the same item. Its analysis behaviours are the new filter
     * followed by the select item's own behaviours. The original select item is also returned, but
     * only when the calculation is not already selected and the intention has at least one
     * dimension.
     */
    @NotNull
    private static List<GlobalBehaviour> processWithoutGroupBy(SelectItem selectItem, AbstractFilter filter, boolean existCalculation, ParserContext context) {
        List<GlobalBehaviour> globalBehaviours = new ArrayList<>();
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        selectFilterItem.setItem(selectItem.getItem());
        selectFilterItem.addAnalysisBehaviour(filter);
        // The filter is added first, so it comes before the copied behaviours in the item's list.
        for (AnalysisBehaviour analysisBehaviour : selectItem.getAnalysisBehaviours()) {
            selectFilterItem.addAnalysisBehaviour(analysisBehaviour);
        }
        globalBehaviours.add(selectFilterItem);
        // For example, a new calculation with no dimensions gives one element; with dimensions it
        // gives two, the filtered item and then the plain item.
        if (!existCalculation && !context.intention().getDimension_list().isEmpty()) {
            globalBehaviours.add(selectItem);
        }
        return globalBehaviours;
    }

    /**
     * Walks the group-by dimensions, not time units, and builds a dimension item with a
     * GroupByFilter for each one that has field info. Null dimensions and dimensions without field
     * info are skipped.
     */
    @NotNull
    private static List<GlobalBehaviour> processWithGroupByTimeUnitList(SelectItem selectItem, ParserContext context, List<DimensionModel> groupByDimensionList, AbstractFilter filter, boolean existCalculation) {
        List<GlobalBehaviour> globalBehaviours = new ArrayList<>();
        for (DimensionModel groupByDimension : groupByDimensionList) {
            if (groupByDimension == null) {
                continue;
            }
            // Level 2 is set on the bean in every pass, overriding the level set in parse.
            FilterBean filterBean = filter.getFilterBean();
            if (filterBean instanceof SingleFilterBean) {
                ((SingleFilterBean<?>) filterBean).setFilterLevel(2);
            }
            String tableName = groupByDimension.getDefault_table();
            TableFieldInfo fieldInfo = context.getFieldInfo(tableName, groupByDimension.getTable_field());
            if (fieldInfo == null) {
                continue;
            }
            GroupByFilter groupByFilter = getGroupByFilter(fieldInfo);
            groupByFilter.setFilterBean(filterBean);
            groupByFilter.setMetric(selectItem.getItem());
            // Only the first CalculateMetric among the select item's behaviours is attached to the
            // group-by filter.
            Optional<AnalysisBehaviour> calculateMetric = selectItem.getAnalysisBehaviours().stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
            if (calculateMetric.isPresent()) {
                groupByFilter.setCalculateMetric((CalculateMetric) calculateMetric.get());
            } else {
                // Without a CalculateMetric the loop stops, and the behaviours collected from
                // earlier dimensions are returned.
                break;
            }
            SelectFilterItem selectFilterItem = new SelectFilterItem();
            Dimension dimension = new Dimension();
            dimension.setName(fieldInfo.getTransferName());
            dimension.setTableName(tableName);
            selectFilterItem.setItem(dimension);
            selectFilterItem.addAnalysisBehaviour(groupByFilter);
            // This runs inside the loop, so when the calculation is new the select item is
            // appended in every processed pass.
            if (!existCalculation) {
                globalBehaviours.add(selectItem);
            }
            // Within one pass the order is: the select item, then the parsed dimension if added,
            // then the dimension item carrying the group-by filter.
            if (notExistDimension(context, groupByDimension)) {
                // 所选维度和维度过滤中都没有该分组维度时，才补充解析该维度
                globalBehaviours.addAll(IntentionMapperManager.getMapper(context.intentionStatus()).parseIntentModel(groupByDimension, context.copy()));
            }
            globalBehaviours.add(selectFilterItem);
        }
        return globalBehaviours;
    }

    /**
     * Dimensions take priority; time units are handled only when the dimension list is null or
     * empty. Each handler appends to the shared globalBehaviours, and a non-null return from a
     * handler ends the loop with that list as the result.
     */
    @NotNull
    private static List<GlobalBehaviour> processWithGroupBy(SelectItem selectItem,
                                                            ParserContext context,
                                                            @Nullable List<DimensionModel> groupByDimensionList,
                                                            @Nullable List<TimeUnit> groupByTimeUnitList,
                                                            AbstractFilter filter,
                                                            boolean existCalculation) {
        List<GlobalBehaviour> globalBehaviours = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(groupByDimensionList)) {
            for (DimensionModel groupByDimension : groupByDimensionList) {
                List<GlobalBehaviour> result = handleGroupByDimension(selectItem, context, filter, existCalculation, groupByDimension, globalBehaviours);
                // For dimensions, a non-null result happens only when the select item has no
                // CalculateMetric, and later dimensions are then not processed.
                if (result != null) {
                    return result;
                }
            }
        } else if (CollectionUtils.isNotEmpty(groupByTimeUnitList)) {
            // handleGroupByTimeUnit returns non-null after any time unit whose field info
            // resolves, so only the first such time unit is added. For example, with [year, month]
            // where year's field resolves, month is never handled.
            for (TimeUnit timeUnit : groupByTimeUnitList) {
                List<GlobalBehaviour> result = handleGroupByTimeUnit(selectItem, context, filter, existCalculation, timeUnit, globalBehaviours);
                if (result != null) {
                    return result;
                }
            }
        }
        return globalBehaviours;
    }

    /**
     * 处理单个时间分组；返回null表示继续处理下一个，否则直接作为结果返回
     */
    @Nullable
    private static List<GlobalBehaviour> handleGroupByTimeUnit(SelectItem selectItem,
                                                               ParserContext context,
                                                               AbstractFilter filter,
                                                               boolean existCalculation,
                                                               TimeUnit timeUnit,
                                                               List<GlobalBehaviour> globalBehaviours) {
        // Level 2 replaces parse's level before the field lookup, so the change stays even when
        // this time unit is then skipped.
        FilterBean filterBean = filter.getFilterBean();
        if (filterBean instanceof SingleFilterBean) {
            ((SingleFilterBean<?>) filterBean).setFilterLevel(2);
        }
        // The time unit's own dimension supplies the table and field for the lookup.
        DimensionModel dimensionModel = timeUnit.getDimension();
        String tableName = dimensionModel.getDefault_table();
        TableFieldInfo fieldInfo = context.getFieldInfo(tableName, dimensionModel.getTable_field());
        if (fieldInfo == null) {
            return null;
        }
        GroupByFilter groupByFilter = getGroupByFilter(fieldInfo);
        groupByFilter.setFilterBean(filterBean);
        groupByFilter.setMetric(selectItem.getItem());
        Optional<AnalysisBehaviour> calculateMetric = selectItem.getAnalysisBehaviours().stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
        if (calculateMetric.isPresent()) {
            groupByFilter.setCalculateMetric((CalculateMetric) calculateMetric.get());
        } else {
            // Returns the shared list unchanged, which also stops the caller's loop.
            return globalBehaviours;
        }
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Dimension dimension = new Dimension();
        dimension.setName(fieldInfo.getTransferName());
        dimension.setTableName(tableName);
        selectFilterItem.setItem(dimension);
        // The time unit is parsed separately on a copied context, and the analysis behaviours of
        // its first result are copied onto the dimension item before the group-by filter.
        List<GlobalBehaviour> globalBehaviourList = IntentionMapperManager.getMapper(context.intentionStatus()).parseIntentModel(timeUnit, context.copy());
        if (CollectionUtils.isNotEmpty(globalBehaviourList)) {
            selectFilterItem.addAnalysisBehaviours(globalBehaviourList.get(0).getAnalysisBehaviours());
        }
        selectFilterItem.addAnalysisBehaviour(groupByFilter);
        // The select item goes before the dimension item; this handler does not call
        // notExistDimension or parse the time unit's dimension again.
        if(!existCalculation){
            globalBehaviours.add(selectItem);
        }
        globalBehaviours.add(selectFilterItem);
        // Returning the list rather than null ends the caller's loop after this time unit.
        return globalBehaviours;
    }

    /**
     * 处理单个维度分组；返回null表示继续处理下一个，否则直接作为结果返回
     */
    @Nullable
    private static List<GlobalBehaviour> handleGroupByDimension(SelectItem selectItem,
                                                                ParserContext context,
                                                                AbstractFilter filter,
                                                                boolean existCalculation,
                                                                DimensionModel groupByDimension,
                                                                List<GlobalBehaviour> globalBehaviours) {
        // A null entry returns null, so the caller moves on to the next dimension.
        if (groupByDimension == null) {
            return null;
        }
        // Each call sets level 2 on the filter's bean, overriding parse's level even if this
        // dimension is skipped afterwards.
        FilterBean filterBean = filter.getFilterBean();
        if (filterBean instanceof SingleFilterBean) {
            ((SingleFilterBean<?>) filterBean).setFilterLevel(2);
        }
        String tableName = groupByDimension.getDefault_table();
        TableFieldInfo fieldInfo = context.getFieldInfo(tableName, groupByDimension.getTable_field());
        if (fieldInfo == null) {
            return null;
        }
        GroupByFilter groupByFilter = getGroupByFilter(fieldInfo);
        groupByFilter.setFilterBean(filterBean);
        groupByFilter.setMetric(selectItem.getItem());
        // A missing CalculateMetric returns the shared list, which makes processWithGroupBy stop
        // after this dimension.
        Optional<AnalysisBehaviour> calculateMetric = selectItem.getAnalysisBehaviours().stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
        if (calculateMetric.isPresent()) {
            groupByFilter.setCalculateMetric((CalculateMetric) calculateMetric.get());
        } else {
            return globalBehaviours;
        }
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Dimension dimension = new Dimension();
        dimension.setName(fieldInfo.getTransferName());
        dimension.setTableName(tableName);
        selectFilterItem.setItem(dimension);
        selectFilterItem.addAnalysisBehaviour(groupByFilter);
        // Searches the accumulated list with equals so the select item is added at most once
        // across dimensions; for [region, city], only the region pass adds it.
        boolean existCalculatedSelectItem = globalBehaviours.stream().anyMatch(b -> {
            if (b instanceof SelectItem) {
                return b.equals(selectItem);
            }
            return false;
        });
        if (!existCalculation && !existCalculatedSelectItem) {
            globalBehaviours.add(selectItem);
        }
        if (notExistDimension(context, groupByDimension)) {
            // 所选维度和维度过滤中都没有该分组维度时，才补充解析该维度
            globalBehaviours.addAll(IntentionMapperManager.getMapper(context.intentionStatus()).parseIntentModel(groupByDimension, context.copy()));
        }
        globalBehaviours.add(selectFilterItem);
        // Returning null tells processWithGroupBy to continue with the next dimension, while this
        // dimension's items stay in the shared list.
        return null;
    }

    /**
     * Two dimensions match only when both table field and default table are equal, checked against
     * the selected dimensions and against the dimensions of the dimension filters.
     */
    private static boolean notExistDimension(ParserContext context, DimensionModel groupByDimension) {
        return context.intention().getDimension_list().stream()
                .noneMatch(dimensionModel -> dimensionModel.getTable_field().equals(groupByDimension.getTable_field())
                        && dimensionModel.getDefault_table().equals(groupByDimension.getDefault_table()))
                && context.intention().getDimension_filter_list().stream()
                .noneMatch(dimensionFilter -> dimensionFilter.getDimension().getTable_field().equals(groupByDimension.getTable_field())
                        && dimensionFilter.getDimension().getDefault_table().equals(groupByDimension.getDefault_table()));
    }

    /**
     * Instead of returning behaviours, this attaches a GroupByFilter to the context for each
     * resolvable dimension, keyed by the dimension's default table and the field info's name, and
     * returns an empty list. The bean is passed on as-is, with no level change and no
     * CalculateMetric.
     */
    @NotNull
    private static List<GlobalBehaviour> processGroupByWithSelectingDimension(SelectItem selectItem,
                                                                              ParserContext context,
                                                                              List<DimensionModel> groupByDimensionList,
                                                                              AbstractFilter filter) {
        for (DimensionModel groupByDimension : groupByDimensionList) {
            TableFieldInfo fieldInfo = context.getFieldInfo(groupByDimension.getDefault_table(), groupByDimension.getTable_field());
            if (fieldInfo == null) {
                continue;
            }
            GroupByFilter groupByFilter = getGroupByFilter(fieldInfo);
            groupByFilter.setFilterBean(filter.getFilterBean());
            groupByFilter.setMetric(selectItem.getItem());
            context.addAttachDimensionBehaviours(groupByDimension.getDefault_table(), fieldInfo.getName(),
                    Collections.singletonList(groupByFilter));
        }
        return Collections.emptyList();
    }

    /**
     * Chooses the group-by filter subtype from the field's type code alone; callers then set the
     * bean and metric the same way for both subtypes.
     */
    @NotNull
    private static GroupByFilter getGroupByFilter(@NotNull TableFieldInfo fieldInfo) {
        GroupByFilter groupByFilter;
        // 字段类型48、49按日期维度分组
        if (fieldInfo.getType() == 48
                ||
                fieldInfo.getType() == 49
        ) {
            groupByFilter = new GroupByDateDimensionFilter();
        } else {
            groupByFilter = new GroupByDimensionFilter();
        }
        return groupByFilter;
    }

    /**
     * The calc type is compared with ==, so two null calc types match; the metric is compared with
     * Objects.equals.
     */
    private static boolean existCalculation(Calculation calculation, ParserContext context) {
        List<Calculation> calculationList = context.intention().getCalculation_list();
        return calculationList.stream().anyMatch(calc -> calc.getCalc_type() == calculation.getCalc_type() && Objects.equals(calc.getMetric(), calculation.getMetric()));
    }

    /**
     * Returns false as soon as one group-by dimension has no match in the selected dimensions, and
     * true when every one matches or the list is empty.
     */
    private static boolean notExistDimension(List<DimensionModel> groupByDimensionList, ParserContext context) {
        List<DimensionModel> dimensionList = context.intention().getDimension_list();
        for (DimensionModel dimensionModel : groupByDimensionList) {
            boolean anyMatch = dimensionList.stream().anyMatch(dim -> {
                return StringUtils.equals(dim.getDefault_table(), dimensionModel.getDefault_table()) &&
                        StringUtils.equals(dim.getTable_field(), dimensionModel.getTable_field());
            });
            if (!anyMatch) {
                return false;
            }
        }
        return true;
    }


    /**
     * Only SingleFilterBean instances get a level. For example, any detail intention gets 1, and
     * other intentions get 3 without a calc type or 4 with one.
     */
    private static void setFilterLevel(FilterBean filterBean, Calculation calculation, ParserContext context) {
        if (filterBean instanceof SingleFilterBean) {
            SingleFilterBean<?> singleFilterBean = (SingleFilterBean<?>) filterBean;
            int filterLevel = IntentionUtils.isDetailIntention(context.intention()) ? 1 : (calculation.getCalc_type() == null ? 3 : 4);
            singleFilterBean.setFilterLevel(filterLevel);
        }
    }

    /**
     * Resolves a metric to one table name. MetricModel and Count give their default table. An
     * Expression gives its left side's table when isSameTable holds for its two sides, and
     * "public_fields" otherwise. Any other metric type throws a RuntimeException. For example, A.x
     * + A.y gives A, and A.x + B.y gives "public_fields".
     */
    private static String getTableName(MetricBase metricBase) {
        if (metricBase instanceof MetricModel) {
            return ((MetricModel) metricBase).getDefault_table();
        } else if (metricBase instanceof Expression) {
            Expression expression = (Expression) metricBase;
            MetricBase left = expression.getLeft();
            MetricBase right = expression.getRight();
            if (isSameTable(left, right)) {
                return getTableName(left);
            } else {
                return "public_fields";
            }
        } else if (metricBase instanceof Count) {
            return ((Count) metricBase).getDefault_table();
        } else {
            throw new RuntimeException("not support metric type:" + metricBase.getClass());
        }
    }

    /**
     * A nested expression must first be same-table on its own, otherwise the result is false even
     * if both sides report "public_fields". For example, (A.x+B.y) against (A.z+B.w) both resolve
     * to "public_fields" but still yield false.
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
            // 其余情况直接比较两侧的表名
            return StringUtils.equals(getTableName(right), getTableName(left));
        }
    }

    /**
     * Checks the two direct sides of one expression by recursing through isSameTable(left, right).
     */
    private static boolean isSameTable(Expression expression) {
        return isSameTable(expression.getLeft(), expression.getRight());
    }
}
