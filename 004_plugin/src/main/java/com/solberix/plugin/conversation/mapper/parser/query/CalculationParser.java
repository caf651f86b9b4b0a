/*
 * Turns one Calculation from a parsed query intention into BI widget behaviours: a SelectItem
 * holding the metric, its calculation settings, an alias and, for formulas, a calculated column.
 * parse returns nothing when the intention carries date, calculation-condition or enum-versus
 * filters. It sends detail intentions to a separate path and otherwise dispatches on the metric
 * type to a builder that appends one SelectItem to the behaviours list. Sort and limit handling
 * then read that single SelectItem back. They either add to its analysis behaviours or register
 * SortItem and LimitMetric objects on dimensions or time units through the context. The metric,
 * count, formula and AUM builders all share buildCalculateMetric for rank, proportion,
 * aggregation, totals and data format.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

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
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DateConditionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionEnumVersus;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.Limit;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no fields: each call builds new behaviour objects, appends them to the caller's list and
 * registers attachments through the ParserContext.
 */
@Parser("Calculation")
public class CalculationParser implements QueryIntentModelParser<Calculation> {

    /**
     * Runs in a fixed order: filter check, detail path, metric build, sort, then limit. The metric
     * builders must run first, because handleSortItem and handleLimit both fetch the one
     * SelectItem they appended and fail unless behaviours holds exactly one entry. The Metric
     * returned by a builder is the same object set as the select item's item, and it is handed on
     * to handleLimit.
     */
    @Override
    public List<GlobalBehaviour> parse(Calculation calculation, ParserContext context) {
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        //  获取指标.
        MetricBase metricBase = calculation.getMetric();
        Metric metric = new Metric();

        // An intention with a non-empty date condition filter, calculation condition filter or
        // enum-versus comparison gets no behaviours at all from this parser.
        if (!shouldProcessCalculation(context)) {
            return Collections.emptyList();
        }

        // Detail intentions get at most a plain select item and skip sort and limit handling
        // entirely.
        if(IntentionUtils.isDetailIntention(context.intention())){
            handleDetail(context, calculation, metricBase, behaviours);
            return behaviours;
        }

        // Dispatch on the runtime metric type. A metric of any other type leaves behaviours empty,
        // and getSelectItem then throws if sort or limit handling reaches it.
        if (metricBase instanceof Expression) {
            metric = handleExpression(calculation, context, metricBase, behaviours);
        } else if (metricBase instanceof MetricModel) {
            // AUM calculations on a plain metric become a calculated column built from the
            // intention's time units instead of selecting the field directly.
            if (IntentionUtils.isAUM(calculation, context.intention())) {
                metric = handleAUM(calculation, context, (MetricModel) metricBase, behaviours);
            } else {
                metric = handleMetric(calculation, context, (MetricModel) metricBase, behaviours);
            }
        } else if (metricBase instanceof Count) {
            // 去重计数
            metric = handleCount(calculation, context, (Count) metricBase, behaviours);
        }
        //  处理排序项
        String sortOrder = calculation.getSort_order();
        // Sorting runs before the limit; each reads the single SelectItem appended above rather
        // than creating its own.
        handleSortItem(calculation, context, sortOrder, behaviours);
        //  处理limit
        Limit limit = calculation.getLimit();
        // Only the calculation's own limit is checked here, while handleSortItem reads the
        // intention-wide limit.
        if (limit != null) {
            handleLimit(limit, behaviours, context, metric);
        }
        return behaviours;
    }

    /**
     * Selects a raw field for a detail listing. Only a MetricModel is accepted; other types throw.
     * The field is skipped, leaving behaviours unchanged, when its parse info marks it as
     * aggregated or its table field type is 16 or 48. The CalculateMetric here only carries a data
     * format and is attached just when handleDataFormat set one, so a detail item may have no
     * CalculateMetric.
     */
    private void handleDetail(ParserContext context, Calculation calculation, MetricBase metricBase, List<GlobalBehaviour> behaviours) {
        Metric metric = new Metric();
        if(metricBase instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metricBase;
            String table = metricModel.getDefault_table();
            FieldParseInfo fieldParseInfo = context.getFieldParseInfo(table, metricModel.getTable_field());
            if(!fieldParseInfo.getFieldSymbols().getAggregate().get() && fieldParseInfo.getTableFieldInfo().getType() != 16 && fieldParseInfo.getTableFieldInfo().getType() != 48) {
                metric.setTableName(table);
                String transferName = context.getFieldInfo(table, metricModel.getTable_field()).getTransferName();
                metric.setName(transferName);
                // 添加选择项
                SelectItem item = new SelectItem();
                item.setItem(metric);
                CalculateMetric calculateMetric = new CalculateMetric();
                // handleDataFormat gets the calculation's own calc type; no swift compute or
                // aggregate type is set on this CalculateMetric.
                IntentionParserUtils.handleDataFormat(context, calculation, metricBase, calculation.getCalc_type(), calculateMetric);
                if(calculateMetric.getMetricDataFormat() != null) {
                    item.addAnalysisBehaviour(calculateMetric);
                }
                behaviours.add(item);
            }
        } else {
            throw new IllegalArgumentException("unexpected metric base type:" + metricBase.getClass().getName());
        }

    }

    /**
     * Turns a limit into a LimitMetric for the single select item. Only limits that start at row 1
     * and whose row count is not -1 are handled; anything else returns with no change. Nothing is
     * added when the select item has no CalculateMetric. Only the first group-by dimension and the
     * first group-by time unit are looked at, and a dimension is tried before a time unit.
     */
    private static void handleLimit(Limit limitModel, List<GlobalBehaviour> behaviours, ParserContext context, Metric metric) {
        if (limitModel.getStart_of_row() != 1 || limitModel.getNumber_of_rows() == -1) {
            return;
        }

        //  这里可以保证behaviours列表的大小是1
        SelectItem selectItem = getSelectItem(behaviours);

        LimitMetric limitMetric = new LimitMetric();
        limitMetric.setLimit(limitModel.getNumber_of_rows());
        //  是取最大还是取最小
        limitMetric.setMax(limitModel.is_max());
        //  日期维度和类别维度这里只考虑取第一个,同时构造selectItem的含有日期维度或类别维度的analysisBehaviours
        List<DimensionModel> groupByDimensionList = limitModel.getGroup_by_dimension_list();
        DimensionModel dimensionModel = null;
        if (CollectionUtils.isNotEmpty(groupByDimensionList)) {
            dimensionModel = groupByDimensionList.get(0);
        }
        // The select item's CalculateMetric is needed both to link the LimitMetric to it and to
        // see whether a swift compute is set.
        Optional<AnalysisBehaviour> calculateMetricOptional = selectItem.getAnalysisBehaviours().stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
        if (calculateMetricOptional.isPresent()) {
            CalculateMetric calculateMetric = (CalculateMetric) calculateMetricOptional.get();
            List<TimeUnit> groupByTimeUnitList = limitModel.getGroup_by_time_unit_list();
            TimeUnit timeUnit = null;
            if (CollectionUtils.isNotEmpty(groupByTimeUnitList)) {
                timeUnit = groupByTimeUnitList.get(0);
            }
            // With a swift compute set, neither attach branch applies and the limit stays on the
            // select item. Example: a group-by dimension and no swift compute attaches to that
            // dimension; only a group-by time unit, no swift compute and not a
            // filter-with-single-time-unit intention attaches to that time unit.
            if (dimensionModel != null && calculateMetric.getSwiftCompute() == null) {
                //跟排序在一块只能挂在对应的分组维度上
                limitMetric.setMetric(metric);
                limitMetric.setCalculateMetric(calculateMetric);
                String attachTableName = dimensionModel.getDefault_table();
                context.addAttachDimensionBehaviours(attachTableName, dimensionModel.getTable_field(), Collections.singletonList(limitMetric));
            } else if (timeUnit != null && calculateMetric.getSwiftCompute() == null && !IntentionUtils.isFilterAndSingleTimeUnit(context.intention())) {
                limitMetric.setMetric(metric);
                limitMetric.setCalculateMetric(calculateMetric);
                DimensionModel timeUnitDimension = timeUnit.getDimension();
                context.addAttachTimeUnitBehaviour(timeUnitDimension.getDefault_table(), timeUnitDimension.getTable_field(), timeUnit.getTime_unit(), limitMetric);
            } else {
                // Fallback: the limit goes straight onto the select item, and in this branch it is
                // given neither the metric nor the CalculateMetric.
                selectItem.getAnalysisBehaviours().add(limitMetric);
            }
        }
    }

    /**
     * Builds a SortItem for the calculation's select item and decides where it is attached. When
     * any calculation in the intention is a rank type (descending or ascending), only rank
     * calculations are sorted and every other calculation returns early. A null sort order adds
     * nothing, but the select item and its CalculateMetric are fetched first, so a missing
     * CalculateMetric still throws.
     */
    private void handleSortItem(Calculation calculation, ParserContext context, String sortOrder, List<GlobalBehaviour> behaviours) {
        boolean existRank = context.intention().getCalculation_list().stream().anyMatch(c -> Objects.equals(c.getCalc_type(), CalcType.RANK) || Objects.equals(c.getCalc_type(), CalcType.RANK_ASC));
        if (existRank) {
            if (!Objects.equals(calculation.getCalc_type(), CalcType.RANK) && !Objects.equals(calculation.getCalc_type(), CalcType.RANK_ASC)) {
                return;
            }
        }
        SelectItem selectItem = getSelectItem(behaviours);
        Metric metric = (Metric) selectItem.getItem();
        Optional<AnalysisBehaviour> calculateMetricOptinal = selectItem.getAnalysisBehaviours().stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();

        if (!calculateMetricOptinal.isPresent()) {
            throw new IllegalArgumentException("unexpected item type");
        }
        CalculateMetric calculateMetric = (CalculateMetric) calculateMetricOptinal.get();

        if (sortOrder != null) {

            SortItem sortItem = new SortItem();
            // Only the exact string "DESC" gives descending order; any other value, including
            // lowercase "desc", sorts ascending.
            sortItem.setAsc(!sortOrder.equals("DESC"));
            sortItem.setMetric(metric);
            sortItem.setCalculateMetric(calculateMetric);
            DimensionModel limitDimensionModel = null;
            //  limit和计算中都是取的第一个
            if (context.intention().getLimit() != null) {
                Limit limit = context.intention().getLimit();
                assert limit != null;
                List<DimensionModel> groupByDimensionList = limit.getGroup_by_dimension_list();
                if (CollectionUtils.isNotEmpty(groupByDimensionList)) {
                    limitDimensionModel = groupByDimensionList.get(0);
                }

                List<DimensionModel> dimensionList = context.intention().getDimension_list();
                List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
                // 查询是否存在其他维度

                if (limitDimensionModel != null && calculation.getCalc_type() == null) {
                    String tableField = limitDimensionModel.getTable_field();
                    Optional<DimensionModel> notExistDimension = dimensionList.stream().filter(dimension -> !StringUtils.equals(dimension.getTable_field(), tableField)).findFirst();
                    // The operators group as (no other dimension and no time units) or a row count
                    // other than 1. Example: a limit grouped on region with dimensions [region]
                    // and no time units attaches here; dimensions [region, city] with one row
                    // falls through; the same with three rows attaches here.
                    if (!notExistDimension.isPresent() && timeUnitList.isEmpty() || limit.getNumber_of_rows() != 1) {
                        // 挂载到limit的分组维度
                        attachDimension(context, limitDimensionModel, sortItem);
                        return;
                    }
                }

                List<TimeUnit> groupByTimeUnitList = limit.getGroup_by_time_unit_list();
                TimeUnit timeUnit = null;
                if (CollectionUtils.isNotEmpty(groupByTimeUnitList)) {
                    timeUnit = groupByTimeUnitList.get(0);
                }
                // 时间是进阶维度, 只有没其他普通维度或limit大于1的才能挂载其上
                if (timeUnit != null && calculation.getCalc_type() == null && (dimensionList.isEmpty() || limit.getNumber_of_rows() != 1)) {
                    attachTimeUnit(context, timeUnit, sortItem);
                    return;
                }
            }
            // General case: the sort item is attached to every intention dimension that is neither
            // the limit's group-by dimension nor a filtered dimension, comparing both field and
            // table. The same SortItem instance is registered on each match, and unlike
            // attachDimension it is given no dimensions list.
            List<DimensionModel> dimensionList = context.intention().getDimension_list();
            List<DimensionFilter> dimensionFilterList = context.intention().getDimension_filter_list();
            // Filters are compared through their dimension models; this stream needs a non-null
            // filter list.
            List<DimensionModel> filterDimensionList = dimensionFilterList.stream().map(DimensionFilter::getDimension).collect(Collectors.toList());
            boolean isAttachedInDimension = false;
            if (!dimensionList.isEmpty()) {
                for (DimensionModel dimensionModel : dimensionList) {
                    // 如果这个维度已经作为limit的分组维度,则不需要作为其排序的分组维度(此时limit的分组维度一定存在)
                    // 同样的,如果这个维度已经作为维度过滤的维度,则不需要作为其排序的分组维度
                    if (
                            (limitDimensionModel != null
                                    && StringUtils.equals(dimensionModel.getTable_field(), limitDimensionModel.getTable_field())
                                    && StringUtils.equals(dimensionModel.getDefault_table(), limitDimensionModel.getDefault_table()))
                            || filterDimensionList.stream().anyMatch(filterDimension ->
                            StringUtils.equals(filterDimension.getTable_field(), dimensionModel.getTable_field())
                                    && StringUtils.equals(filterDimension.getDefault_table(), dimensionModel.getDefault_table()))
                    ) {
                        continue;
                    }
                    String attachDimensionTableName = dimensionModel.getDefault_table();
                    String attachDimensionFieldName = dimensionModel.getTable_field();
                    context.addAttachDimensionBehaviours(attachDimensionTableName, attachDimensionFieldName, Collections.singletonList(sortItem));
                    isAttachedInDimension = true;
                }
            }
            // When no dimension took the sort item, only the first intention time unit receives
            // it; with no time units either, the sort item is built but never attached.
            if (!isAttachedInDimension) {
                // 没有普通维度, 挂在时间进阶维度上
                List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
                if (!timeUnitList.isEmpty()) {
                    TimeUnit timeUnit = timeUnitList.get(0);
                    DimensionModel dimensionModel = timeUnit.getDimension();
                    context.addAttachTimeUnitBehaviour(dimensionModel.getDefault_table(), dimensionModel.getTable_field(), timeUnit.getTime_unit(), sortItem);
                }
            }
        }
    }

    /**
     * 挂在到时间进阶上
     *
     * @param context  上下文
     * @param timeUnit 日期类别
     * @param sortItem 排序
     */
    private static void attachTimeUnit(ParserContext context, TimeUnit timeUnit, SortItem sortItem) {
        // Unlike the loop in handleSortItem, the sort item here gets a one-element dimensions list
        // naming the time unit's field and table before it is registered.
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
     * 挂在到维度上
     *
     * @param context        上下文
     * @param dimensionModel 标准池维度
     * @param sortItem       排序
     */
    private static void attachDimension(ParserContext context, DimensionModel dimensionModel, SortItem sortItem) {
        // Same shape as attachTimeUnit: the sort item gets a one-element dimensions list naming
        // the field and table it is registered on.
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
     * Shared by sort and limit handling, which rely on parse having appended exactly one
     * behaviour. Any other count throws, and the cast fails if that entry is not a SelectItem. The
     * message names handleSortItem even when the call comes from handleLimit.
     */
    private static SelectItem getSelectItem(List<GlobalBehaviour> behaviours) {
        if (behaviours.size() != 1) {
            throw new IllegalArgumentException("GlobalBehaviours not expected in handleSortItem");
        }
        GlobalBehaviour globalBehaviour = behaviours.get(0);
        return (SelectItem) globalBehaviour;
    }

    /**
     * Selects a field metric by the transfer name from the context's field info, on the metric
     * model's table. The select item gets the shared CalculateMetric followed by a SetAlias
     * carrying the calculation's display mention.
     */
    @NotNull
    private static Metric handleMetric(Calculation calculation, ParserContext context, MetricModel metricBase, List<GlobalBehaviour> behaviours) {
        String field = metricBase.getTable_field();
        // 添加选择项
        SelectItem selectItem = new SelectItem();
        Metric metric = new Metric();

        String transferName = context.getFieldInfo(metricBase.getDefault_table(), field).getTransferName();
        metric.setName(transferName);
        metric.setTableName(metricBase.getDefault_table());
        selectItem.setItem(metric);


        CalculateMetric calculateMetric = buildCalculateMetric(context, calculation, metricBase);
        String alias = calculation.getDisplay_mention();
        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());

        selectItem.addAnalysisBehaviour(calculateMetric);
        selectItem.addAnalysisBehaviour(setAlias);
        behaviours.add(selectItem);
        return metric;
    }

    /**
     * Builds the calculation settings shared by every non-detail select item. Without a calc type
     * no swift compute or calculation option is set, but the aggregate type, summation type and
     * data format are always set.
     */
    private static CalculateMetric buildCalculateMetric(ParserContext context, Calculation calculation, MetricBase metricBase) {
        CalculateMetric calculateMetric = new CalculateMetric();
        CalcType calcType = calculation.getCalc_type();
        if (calcType != null) {
            SwiftComputeType swiftComputeType = IntentionParserUtils.parseSwiftComputeType(calcType, context.intention());
            calculateMetric.setSwiftCompute(swiftComputeType);
            // A rank with no dimensions and no time units gets NO_REPEAT.
            if((swiftComputeType == SwiftComputeType.GROUP_BY_ASC_RANK || swiftComputeType == SwiftComputeType.GROUP_BY_DESC_RANK) && context.intention().getDimension_list().isEmpty() && context.intention().getTime_unit_list().isEmpty()) {
                calculateMetric.setCalculationOption(CalculationOption.NO_REPEAT);
            }
            // Proportion splits three ways on the dimension-plus-date count. Example: a count of 2
            // with one enum on the last dimension becomes GROUP_BY_PROPORTION with NO_REPEAT; a
            // count of 1 stays PROPORTION with NO_REPEAT; a count of 2 with three enums stays
            // PROPORTION with no option.
            if (swiftComputeType.equals(SwiftComputeType.PROPORTION)) {
                if (IntentionClassifierHelper.getDimensionAndDateCount(context.intention()) >= 2 && IntentionClassifierHelper.getLastDimensionEnumCount(context.intention()) == 1) {
                    calculateMetric.setSwiftCompute(SwiftComputeType.GROUP_BY_PROPORTION);
                    calculateMetric.setCalculationOption(CalculationOption.NO_REPEAT);
                } else if (IntentionClassifierHelper.getDimensionAndDateCount(context.intention()) < 2) {
                    calculateMetric.setCalculationOption(CalculationOption.NO_REPEAT);
                }
            }
        }
        // A missing or unrecognised aggregate function falls back to SUM, and the total flag
        // switches summation between SUM and HIDE. handleDataFormat runs last, after the swift
        // compute and aggregate type are already set on the CalculateMetric it receives.
        String aggFunc = metricBase.getAgg_func();
        AggregateType aggregateType = parseAggregateType(aggFunc);
        calculateMetric.setAggregateType(aggregateType);
        calculateMetric.setSummationType(calculation.getTotal_flag() ? SummationType.SUM : SummationType.HIDE);

        // 数据格式化
        IntentionParserUtils.handleDataFormat(context, calculation, metricBase, calcType, calculateMetric);

        return calculateMetric;
    }

    @NotNull
    private static Metric handleCount(Calculation calculation, ParserContext context, Count count, List<GlobalBehaviour> behaviours) {
        // Builds a CountMetric on the count's table. When the count names a dimension, that
        // dimension's transfer name from the context is set on it; otherwise no dimension is set.
        // The alias is added before the CalculateMetric, the reverse of handleMetric's order.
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
        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(calculateMetric);
        behaviours.add(selectItem);
        return countMetric;
    }

    /**
     * 表达式计算能添加新的计算列
     */
    @NotNull
    private static Metric handleExpression(Calculation calculation, ParserContext context, MetricBase metricBase, List<GlobalBehaviour> behaviours) {
        // The expression is rendered to a formula string, and usedIdList, handed to FormulaUtils,
        // is later stored with the calculated column. The column goes to "public_fields" when
        // isPublicField finds operands from different tables, otherwise to the leftmost metric's
        // table: for example a.x / b.y goes to "public_fields" and a.x / a.y goes to a.
        // getMetricBaseName runs in both cases and throws when the leftmost operand is a Count.
        Expression expression = (Expression) metricBase;
        List<String> usedIdList = new ArrayList<>();
        String exp = FormulaUtils.parserExpression(expression, context, usedIdList);
        boolean isPublicField = isPublicField(expression);
        String metricTableName = getMetricBaseName(expression.getLeft());
        String tableName = isPublicField ? "public_fields" : metricTableName;
        return handleCalculatedColumn(calculation, context, calculation.getDisplay_mention(), behaviours, exp, usedIdList, tableName, expression);
    }

    @NotNull
    private static Metric handleCalculatedColumn(Calculation calculation, ParserContext context, String displayName, List<GlobalBehaviour> behaviours, String exp, List<String> usedIdList, String tableName, MetricBase expression) {
        // Defines a new calculated column named displayName with the formula and field ids, then
        // selects it: the Metric refers to the column by that same name in tableName. The column
        // is added as a preprocessing behaviour, apart from the alias and CalculateMetric analysis
        // behaviours. The alias always comes from the calculation's display mention, which for AUM
        // differs from displayName.
        AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
        addCalculatedColumn.setName(displayName);
        addCalculatedColumn.setFormula(exp);
        addCalculatedColumn.setFieldIds(usedIdList);
        // 添加选择项
        SelectItem selectItem = new SelectItem();
        Metric metric = new Metric();

        metric.setName(displayName);
        metric.setTableName(tableName);
        selectItem.setItem(metric);

        CalculateMetric calculateMetric = buildCalculateMetric(context, calculation, expression);

        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(calculation.getDisplay_mention());

        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addPreprocessingBehaviour(addCalculatedColumn);
        selectItem.addAnalysisBehaviour(calculateMetric);
        behaviours.add(selectItem);
        return metric;
    }

    private static Metric handleAUM(Calculation calculation, ParserContext context, MetricModel metricModel, List<GlobalBehaviour> behaviours) {
        // Reads the intention's time units from the end: the last one is the daily unit, and the
        // one before it, when there are at least two, is the counting unit. Example: [month, day]
        // gives month as the counting unit and day as the daily unit; [day] gives a null counting
        // unit. An empty list throws on get(-1).
        String defaultTable = metricModel.getDefault_table();
        List<TimeUnit> timeUnitList = context.intention().getTime_unit_list();
        TimeUnit countTimeUnit = null;
        if (timeUnitList.size() >= 2) {
            countTimeUnit = timeUnitList.get(timeUnitList.size() - 2);
        }
        TimeUnit dailyTimeUnit = timeUnitList.get(timeUnitList.size() - 1);
        // 以原始字段名重新构造日期维度
        DimensionModel dimensionModel = dailyTimeUnit.getDimension();
        // The date dimension is rebuilt from the daily unit's field and table, with the field name
        // in both of the first two constructor arguments and an empty list and map.
        DimensionModel dateDimensionModel = new DimensionModel(dimensionModel.getTable_field(), dimensionModel.getTable_field(), dimensionModel.getDefault_table(), false, Collections.emptyList(), Collections.emptyMap(), Integer.MAX_VALUE);
        List<String> usedFieldIds = new ArrayList<>();
        List<DimensionModel> dimensionList = context.intention().getDimension_list();
        String AUMExpression = FormulaUtils.parseAUM(metricModel, countTimeUnit, dateDimensionModel, usedFieldIds, context, dimensionList);
        // The column is stored on the metric's table only when the date field comes from that same
        // table, otherwise in "public_fields". The display name joins the daily unit's mention and
        // the metric's, e.g. "Daily" + "Balance" gives "DailyBalance".
        boolean sameTable = defaultTable.equals(dateDimensionModel.getDefault_table());
        String tableName = sameTable ? defaultTable : "public_fields";
        String displayName = dailyTimeUnit.getDisplay_mention() + metricModel.getDisplay_mention();
        return handleCalculatedColumn(calculation, context, displayName, behaviours, AUMExpression, usedFieldIds, tableName, metricModel);
    }

    /**
     * 左边的左边的指标的表，看指标的表是左边还是右边
     */
    private static String getMetricBaseName(MetricBase metricBase) {
        // Follows only left operands down nested expressions and returns the first plain metric's
        // table; a Count reached this way throws.
        if (metricBase instanceof Expression) {
            return getMetricBaseName(((Expression) metricBase).getLeft());
        } else if (metricBase instanceof MetricModel) {
            return ((MetricModel) metricBase).getDefault_table();
        }
        throw new RuntimeException("unexpected metric base type:" + metricBase.getClass().getName());
    }

    private static boolean isPublicField(Expression expression) {
        // Starts the recursive check from the expression's two operands.
        MetricBase left = expression.getLeft();
        MetricBase right = expression.getRight();
        return isPublicField(left, right);
    }

    /**
     * 判断是否为公共字段,只要左右是两个metric并且来源表不一样,就是公共字段
     */
    private static boolean isPublicField(MetricBase left, MetricBase right) {
        // Two plain metrics are public only when their tables differ. Expression operands are
        // checked recursively, and the operands are also public when their tables differ. A Count
        // operand never makes the result public.
        if (left instanceof MetricModel && right instanceof MetricModel) {
            MetricModel leftModel = (MetricModel) left;
            MetricModel rightModel = (MetricModel) right;
            return !leftModel.getDefault_table().equals(rightModel.getDefault_table());
        } else if (left instanceof Expression && isPublicField((Expression) left)) {
            return true;
        } else if (right instanceof Expression && isPublicField((Expression) right)) {
            return true;
        }
        // Fallback for mixed operands. Example: left a.x + a.y is not public by itself and right
        // is b.z, so the left resolves to a, the right to b, and the result is true; if either
        // side yields no table, the result is false.
        String leftTable = getOperandTableName(left);
        String rightTable = getOperandTableName(right);
        return leftTable != null && rightTable != null && !leftTable.equals(rightTable);
    }

    private static String getOperandTableName(MetricBase metricBase) {
        // Depth-first search that prefers the left side and returns the first plain metric's
        // table, or null when the subtree holds only Counts.
        if (metricBase instanceof Expression) {
            String leftTable = getOperandTableName(((Expression) metricBase).getLeft());
            return leftTable != null ? leftTable : getOperandTableName(((Expression) metricBase).getRight());
        } else if (metricBase instanceof MetricModel) {
            return ((MetricModel) metricBase).getDefault_table();
        }
        return null;
    }

    private boolean shouldProcessCalculation(ParserContext context) {
        // True only when all three intention filters are absent or empty; one non-empty filter
        // makes parse return an empty list.
        DateConditionFilter dateConditionFilter = context.intention().getDate_condition_filter();
        CalculationConditionFilter calculationConditionFilter = context.intention().getCalculation_condition_filter();
        DimensionEnumVersus dimensionEnumVs = context.intention().getDimension_enum_vs();

        return (dateConditionFilter == null || dateConditionFilter.isEmpty())
                && (calculationConditionFilter == null || calculationConditionFilter.isEmpty())
                && (dimensionEnumVs == null || dimensionEnumVs.isEmpty());
    }

    private static AggregateType parseAggregateType(String aggregateFunction) {
        // Matches the function name case-sensitively. Null and unknown names both yield SUM, and
        // "MEDIAN" maps to the MEDIUM constant.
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
        }
        return AggregateType.SUM;
    }
}
