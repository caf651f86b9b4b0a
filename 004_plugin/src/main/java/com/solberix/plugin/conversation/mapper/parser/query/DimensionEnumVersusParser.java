/*
 * Turns an "A versus B" intent into calculated columns, one per compared slice and metric, each
 * wrapped in a SelectItem that selects that column as a metric. The slices come either from date
 * ranges or from dimension filter values, not both, and parse picks the branch. Both handlers
 * share getFormula, getTableName and addDataFormatIfNecessary, and both read the calculation list
 * from context.intention(). The result holds slices × calculations items, ordered slice by slice.
 * Column and metric names end with a random UUID, so two items built from the same value and
 * metric still get distinct names.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.cbb.utils.CompareUtils;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionParserUtils;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionEnumVersus;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@Parser("DimensionEnumVersus")
public class DimensionEnumVersusParser implements QueryIntentModelParser<DimensionEnumVersus> {
    /**
     * Returns an empty list when neither date ranges nor dimension filters are present. It throws
     * UnsupportedOperationException when both are, so at most one of the two handlers runs per
     * call. The handlers append to a fresh ArrayList, so that result is mutable, unlike the
     * empty-list case.
     */
    @Override
    public List<GlobalBehaviour> parse(DimensionEnumVersus intentModel, ParserContext context) {
        // 解析A vs B场景
        if (CollectionUtils.isEmpty(intentModel.getDate_range_list())
                && CollectionUtils.isEmpty(intentModel.getDimension_filter_list())) {
            return Collections.emptyList();
        }

        if (CollectionUtils.isNotEmpty(intentModel.getDate_range_list())
                && CollectionUtils.isNotEmpty(intentModel.getDimension_filter_list())) {
            throw new UnsupportedOperationException("VS场景不支持同时有日期和其他维度的对比");
        }

        List<GlobalBehaviour> behaviours = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(intentModel.getDate_range_list())) {
            handleDateRange(intentModel.getDate_range_list(), context, behaviours);
        } else if (CollectionUtils.isNotEmpty(intentModel.getDimension_filter_list())) {
            handleDimensionFilter(intentModel.getDimension_filter_list(), context, behaviours);
        }

        return behaviours;
    }

    /**
     * For each date range it builds a condition that the date field lies between from_date and
     * to_date inclusive, then emits one SelectItem per calculation. With field id f1 and dates A
     * and B the condition is AND(${f1}>=TODATE("A"),${f1}<= TODATE("B")). Two ranges and
     * calculations C1, C2 give four items in the order range1-C1, range1-C2, range2-C1, range2-C2.
     */
    private void handleDateRange(List<DateRange> dateRangeList, ParserContext context, List<GlobalBehaviour> behaviours) {
        List<Calculation> calculationList = context.intention().getCalculation_list();
        for (DateRange dateRange : dateRangeList) {
            // 定义条件公式
            DimensionModel dimension = dateRange.getDimension();
            // The field id is resolved once per range. It is reused both in the condition text and
            // as the first entry of each calculation's usedFieldIds.
            String dateFieldId = FormulaUtils.getFieldId(dimension.getDefault_table(), dimension.getTable_field(), context);
            String condition = String.format("AND(${%s}>=TODATE(\"%s\"),${%s}<= TODATE(\"%s\"))", dateFieldId, dateRange.getFrom_date(), dateFieldId, dateRange.getTo_date());

            for (Calculation calculation : calculationList) {
                // Created once per calculation, so each calculation receives its own list, and the
                // formula builder may append further field ids to it.
                List<String> usedFieldIds = new ArrayList<>();
                usedFieldIds.add(dateFieldId);
                MetricBase metric = calculation.getMetric();
                AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
                addCalculatedColumn.setName(dateRange.getDisplay_mention());

                String formula = getFormula(metric, condition, usedFieldIds, context);
                addCalculatedColumn.setFormula(formula);
                // The generated name goes to both the calculated column and the Metric item, so
                // the selected metric and the column it is computed from share one name.
                String name = String.format("%s到%s的%s-%s", dateRange.getFrom_date(), dateRange.getTo_date(), metric.getDisplay_mention(), UUID.randomUUID());
                addCalculatedColumn.setName(name);
                addCalculatedColumn.setFieldIds(usedFieldIds);

                Metric metricItem = new Metric();
                metricItem.setName(name);
                metricItem.setTableName(getTableName(dateRange.getDimension(), metric));

                SelectItem selectItem = new SelectItem();
                selectItem.addPreprocessingBehaviour(addCalculatedColumn);
                selectItem.setItem(metricItem);
                // Only MetricModel metrics get a data format; Expression and Count metrics produce
                // a SelectItem without an analysis behaviour.
                if (metric instanceof MetricModel) {
                    addDataFormatIfNecessary((MetricModel) metric, context, calculation, selectItem);
                }
                behaviours.add(selectItem);
            }
        }
    }

    /**
     * Lets IntentionParserUtils fill a fresh CalculateMetric from the calculation and metric. The
     * CalculateMetric is attached as an analysis behaviour only when a metric data format was set
     * on it; otherwise the SelectItem is left unchanged and the CalculateMetric is dropped.
     */
    private static void addDataFormatIfNecessary(MetricModel metricModel, ParserContext context, Calculation calculation, SelectItem selectItem) {
        CalculateMetric calculateMetric = new CalculateMetric();
        IntentionParserUtils.handleDataFormat(context, calculation, metricModel, null, calculateMetric);
        // 处理指标格式
        if (calculateMetric.getMetricDataFormat() != null) {
            selectItem.addAnalysisBehaviour(calculateMetric);
        }
    }

    /**
     * Same shape as handleDateRange, but the slices are the individual values of each filter: one
     * condition per value, then one SelectItem per calculation. A filter with values X and Y and
     * one calculation yields two items. A filter with an empty values list yields none, even for
     * IS_NULL, whose condition ignores the value.
     */
    private void handleDimensionFilter(List<DimensionFilter> dimensionFilterList, ParserContext context, List<GlobalBehaviour> behaviours) {
        List<Calculation> calculationList = context.intention().getCalculation_list();
        for (DimensionFilter dimensionFilter : dimensionFilterList) {
            // The condition field id depends only on the filter's dimension, so it is looked up
            // once per filter rather than once per value.
            String conditionFieldId = getConditionFieldId(dimensionFilter, context);
            for (String value : dimensionFilter.getValues()) {
                String condition = constructDimensionCondition(conditionFieldId, dimensionFilter.getOperator(), value);
                for (Calculation calculation : calculationList) {
                    MetricBase metric = calculation.getMetric();
                    List<String> usedFieldIds = new ArrayList<>();
                    usedFieldIds.add(conditionFieldId);
                    AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
                    addCalculatedColumn.setName(dimensionFilter.getDisplay_mention());
                    String formula = getFormula(metric, condition, usedFieldIds, context);
                    addCalculatedColumn.setFormula(formula);
                    // The name is the value, then the metric's display mention, then a random
                    // UUID, so two calculations on the same value still get distinct names.
                    String name = String.format("%s的%s-%s", value, metric.getDisplay_mention(), UUID.randomUUID());
                    addCalculatedColumn.setFieldIds(usedFieldIds);
                    addCalculatedColumn.setName(name);

                    Metric metricItem = new Metric();
                    metricItem.setName(name);
                    metricItem.setTableName(getTableName(dimensionFilter.getDimension(), metric));

                    SelectItem selectItem = new SelectItem();
                    selectItem.addPreprocessingBehaviour(addCalculatedColumn);
                    selectItem.setItem(metricItem);

                    // 处理指标格式
                    if (metric instanceof MetricModel) {
                        addDataFormatIfNecessary((MetricModel) metric, context, calculation, selectItem);
                    }
                    behaviours.add(selectItem);
                }
            }
        }
    }

    /**
     * Chooses the FormulaUtils builder by the runtime type of the metric: a MetricModel or an
     * Expression is passed whole, while a Count passes only its dimension. Each builder receives
     * the same usedFieldIds list, which it may append to. Any other MetricBase subtype falls
     * through and the method returns null.
     */
    private String getFormula(MetricBase metric, String condition, List<String> usedFieldIds, ParserContext context) {
        String formula = null;
        if (metric instanceof MetricModel) {
            formula = FormulaUtils.parseDimensionVs((MetricModel) metric, condition, usedFieldIds, context);
        } else if (metric instanceof Expression) {
            formula = FormulaUtils.parseDimensionExpressionVs((Expression) metric, condition, usedFieldIds, context);
        } else if (metric instanceof Count) {
            DimensionModel countDimension = ((Count) metric).getDimension();
            formula = FormulaUtils.parseDimensionVsCount(countDimension, condition, usedFieldIds, context);
        }
        return formula;
    }

    /**
     * Decides which table the selected metric belongs to: the dimension's default table when the
     * metric lives in that same table, otherwise "public_fields". An expression with two or more
     * distinct tables gives "public_fields", and one with no MetricModel leaf throws. A Count uses
     * its own default table without comparing it to the dimension, and any other type throws.
     * Example: dimension on t with an expression over t.a and t.b gives {t}, so t; over t.a and
     * u.b gives {t, u}, so "public_fields".
     */
    private String getTableName(DimensionModel dimensionModel, MetricBase metricBase) {
        if (metricBase instanceof MetricModel) {
            return CompareUtils.isEqual(dimensionModel.getDefault_table(), ((MetricModel) metricBase).getDefault_table()) ?
                    dimensionModel.getDefault_table() : "public_fields";
        } else if (metricBase instanceof Expression) {
            Set<String> tableNamesInExpression = getTableNamesInExpression((Expression) metricBase);
            if (tableNamesInExpression.isEmpty()) {
                throw new RuntimeException("Invalid expression");
            }
            if (tableNamesInExpression.size() > 1) {
                return "public_fields";
            } else {
                // The set holds exactly one element here, so copying it to a list and taking index
                // 0 reads that single table name.
                return CompareUtils.isEqual(
                        new ArrayList<>(tableNamesInExpression).get(0),
                        dimensionModel.getDefault_table()) ?
                        dimensionModel.getDefault_table() : "public_fields";
            }
        } else if (metricBase instanceof Count) {
            return ((Count) metricBase).getDefault_table();
        }
        throw new RuntimeException("Unsupported metric base:" + metricBase.getClass().getSimpleName());
    }

    /**
     * Walks the expression tree recursively, adding the default table of every MetricModel leaf;
     * leaves of other types, such as Count, add nothing. A set counts a table used by several
     * leaves once, which getTableName relies on when it tests the size.
     */
    private Set<String> getTableNamesInExpression(Expression expression) {
        Set<String> tableNames = new HashSet<>();
        MetricBase left = expression.getLeft();
        MetricBase right = expression.getRight();
        if (left instanceof MetricModel) {
            tableNames.add(((MetricModel) left).getDefault_table());
        } else if (left instanceof Expression) {
            tableNames.addAll(getTableNamesInExpression((Expression) left));
        }
        if (right instanceof MetricModel) {
            tableNames.add(((MetricModel) right).getDefault_table());
        } else if (right instanceof Expression) {
            tableNames.addAll(getTableNamesInExpression((Expression) right));
        }
        return tableNames;
    }

    private String getConditionFieldId(DimensionFilter dimensionFilter, ParserContext context) {
        String table = dimensionFilter.getDimension().getDefault_table();
        String tableField = dimensionFilter.getDimension().getTable_field();
        return FormulaUtils.getFieldId(table, tableField, context);
    }

    /**
     * Renders the operator as a formula predicate over ${fieldId}, wrapping the value in double
     * quotes as written. For field f1 and value X, IN gives IN (${f1}, "X") and NOT_IN gives
     * NOT(IN(${f1}, "X")). IS_NULL and IS_NOT_NULL ignore the value. A null operator makes the
     * string switch throw NullPointerException, and any other unknown operator throws
     * UnsupportedOperationException.
     */
    private String constructDimensionCondition(String fieldId, String operator, String value) {
        switch (operator) {
            case "IN":
                return String.format("IN (${%s}, %s)", fieldId, "\"" + value + "\"");
            case "NOT_IN":
                return String.format("NOT(IN(${%s}, %s))", fieldId, "\"" + value + "\"");
            case "IS_NULL":
                return String.format("ISNULL(${%s})", fieldId);
            case "IS_NOT_NULL":
                return String.format("NOT(ISNULL(${%s}))", fieldId);
            case "BEGIN_WITH":
                return String.format("STARTWITH(${%s}, %s)", fieldId, "\"" + value + "\"");
            case "NOT_BEGIN_WITH":
                return String.format("NOT(STARTWITH(${%s}, %s))", fieldId, "\"" + value + "\"");
            case "END_WITH":
                return String.format("ENDWITH(${%s}, %s)", fieldId, "\"" + value + "\"");
            case "NOT_END_WITH":
                return String.format("NOT(ENDWITH(${%s}, %s))", fieldId, "\"" + value + "\"");
            default:
                throw new UnsupportedOperationException();
        }
    }

}
