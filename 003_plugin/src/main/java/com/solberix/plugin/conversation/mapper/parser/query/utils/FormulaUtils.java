/*
 * Builds formula strings for the BI layer from intent models: metrics, arithmetic expressions,
 * grouped or filtered aggregates, sum-per-distinct-day ratios and date-range comparisons. Each
 * field becomes a ${id} reference through getFieldId, which prefixes the id with a transfer table
 * id when the context has one. Most builders also append each referenced id to the caller's
 * usedFieldIds list, so that list must be mutable, and it gets duplicates when a field is used
 * twice. A field already defined as aggregate is referenced bare; any other field is wrapped in an
 * aggregate function derived from its agg_func.
 */
package com.solberix.plugin.conversation.mapper.parser.query.utils;

import com.solberix.plugin.ai.base.mapper.FieldParseInfo;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.intent.Count;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.base.OperatorType;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.utils.DateRangeUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * All members are static and the class keeps no state between calls.
 */
public class FormulaUtils {

    /**
     * The right side is parsed only with an operator, so a single metric records only its own
     * fields. It must then be a MetricModel or an Expression, or parseMetricBase throws.
     */
    public static String parserExpression(Expression expression, ParserContext context, List<String> usedFieldIds) {
        MetricBase left = expression.getLeft();
        String leftExpression = parseMetricBase(left, context, usedFieldIds);
        MetricBase right = expression.getRight();
        String rightExpression = expression.getOperator_type() == null ? null : parseMetricBase(right, context, usedFieldIds);
        if (expression.getOperator_type() != null) {
            // The operator strings carry their own spaces. For example, left SUM_AGG(${a}), right
            // ${b} and DIV give "(SUM_AGG(${a})  /  ${b})", and each nested expression adds its
            // own pair of parentheses.
            return String.format("(%s %s %s)", leftExpression, parseOperatorType(expression.getOperator_type()), rightExpression);
        } else {
            return leftExpression;
        }
    }

    /**
     * Example: metric id m and date id d give "DEF_ADD(SUM_AGG(${m})) /
     * DEF_ADD(COUNTD_AGG(DATE(YEAR(${d}), MONTH(${d}), DAY(${d}))), [])". The sum ignores agg_func
     * and uses SUM_AGG. The metric id is recorded before the date id.
     */
    public static String parseAUM(MetricModel metricModel, @Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {
        // 指标总和除以不同日期的天数
        String metricSUM = parseMetricSUM(metricModel, context, usedFieldIds);
        String countDistinctDays = parseCountDistinctDays(dateDimension, context, usedFieldIds);
        return String.format("%s / %s", metricSUM, countDistinctDays);
    }

    /**
     * Dimensions are resolved before the metric, so their ids come first in usedFieldIds. Example:
     * dimensions x and y with metric SUM_AGG(${m}) give "DEF(SUM_AGG(${m}),[${x}, ${y}])"; an
     * empty dimension list gives "[]".
     */
    public static String parseMetricModelGroupBy(MetricModel metricModel, ParserContext context, List<DimensionModel> groupByDimensions, List<String> usedFieldIds) {
        String groupByDimensionExpression = parseDimension(usedFieldIds, context, groupByDimensions);
        return String.format("DEF(%s,[%s])", parseMetric(metricModel, context, usedFieldIds), groupByDimensionExpression);
    }

    /**
     * condition is placed verbatim as the filter list of DEF_ADD, with an empty dimension list; it
     * is neither parsed nor checked here.
     */
    public static String parseDimensionVs(MetricModel metricModel, String condition, List<String> usedFieldIds, ParserContext context) {
        String metric = parseMetric(metricModel, context, usedFieldIds);
        return String.format("DEF_ADD(%s, [], [%s])", metric, condition);
    }

    public static String parseDimensionExpressionVs(Expression expression, String condition, List<String> usedFieldIds, ParserContext context) {
        String exp = parserExpression(expression, context, usedFieldIds);
        return String.format("DEF_ADD(%s, [], [%s])", exp, condition);
    }

    /**
     * Without a count dimension the literal 1 is counted, giving COUNTD_AGG(1), and nothing is
     * recorded. With one, its ${id} is counted and recorded.
     */
    public static String parseDimensionVsCount(DimensionModel countDimension, String condition, List<String> usedFieldIds, ParserContext context) {
        String fieldId = "1";
        if (countDimension != null) {
            fieldId = parseDimension(countDimension, context, usedFieldIds);
        }
        return String.format("DEF_ADD(COUNTD_AGG(%s), [], [%s])", fieldId, condition);
    }

    /**
     * Restricts the metric to the range's days with DEF_SUB and applies CLEAN to the date field.
     * Unlike the other builders, it records no field ids: an expression is parsed into a throwaway
     * list. A MetricBase that is none of the three handled types leaves the metric as an empty
     * string.
     */
    public static String parseComparisonDateRangeFormula(MetricBase metricBase, DateRange dateRange, ParserContext context) {
        String metric = "";
        // Only year, month and day of these bounds reach the formula, so any time of day is
        // dropped; getMonthValue is 1 to 12.
        LocalDateTime startDate = DateRangeUtil.getStartDate(dateRange.getFrom_date());
        LocalDateTime endDate = DateRangeUtil.getEndDate(dateRange.getTo_date());
        if (metricBase instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metricBase;
            FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            // 当前字段已经被定义成聚合字段，不需要额外添加聚合函数
            if (fieldParseInfo.getFieldSymbols().isAggregate()) {
                // An aggregate field is referenced bare, whatever agg_func says.
                metric = "${" + getFieldId(((MetricModel) metricBase).getDefault_table(), ((MetricModel) metricBase).getTable_field(), context) + "}";
            } else {
                // 当前字段未被定义成聚合字段，使用指定聚合函数对该字段进行聚合
                String formulaAggType = parseAggregateTypeToFormulaAggType(metricBase.getAgg_func());
                // formulaAggType always has the _AGG form here, e.g. AVG gives "AVG_AGG(${id})".
                String metricFieldId = getFieldId(((MetricModel) metricBase).getDefault_table(), ((MetricModel) metricBase).getTable_field(), context);
                metric = formulaAggType + "(${" + metricFieldId + "})";
            }
        } else if (metricBase instanceof Count) {
            DimensionModel dimensionModel = ((Count) metricBase).getDimension();
            String metricFieldId = dimensionModel == null ? "1" : "${" + getFieldId(dimensionModel.getDefault_table(), dimensionModel.getTable_field(), context) + "}";
            metric = "COUNTD_AGG(" + metricFieldId + ")";
        } else if (metricBase instanceof Expression) {
            metric = parserExpression((Expression) metricBase, context, new ArrayList<>());
        }

        DimensionModel dateDimension = dateRange.getDimension();
        String dateFieldId = getFieldId(dateDimension.getDefault_table(), dateDimension.getTable_field(), context);
        // Example with metric M, date id d and bounds y1-m1-d1 to y2-m2-d2:
        // "DEF_SUB(M,[${d}],[${d} >= DATE(y1, m1, d1), ${d} <= DATE(y2, m2, d2), CLEAN(${d})])";
        // both bounds are inclusive.
        String comparisonDateRangeTemplate = "DEF_SUB(%s,[${%s}],[${%s} >= DATE(%s, %s, %s), ${%s} <= DATE(%s, %s, %s), CLEAN(${%s})])";
        return String.format(comparisonDateRangeTemplate, metric, dateFieldId, dateFieldId, startDate.getYear(),
                startDate.getMonthValue(), startDate.getDayOfMonth(), dateFieldId, endDate.getYear(),
                endDate.getMonthValue(), endDate.getDayOfMonth(), dateFieldId);
    }

    /**
     * Truncating the date with DATE(YEAR, MONTH, DAY) makes all values on the same calendar day
     * count once. The id is recorded once even though it appears three times.
     */
    private static String parseCountDistinctDays(DimensionModel dateDimension, ParserContext context, List<String> usedFieldIds) {
        String date = parseDimension(dateDimension, context, usedFieldIds);
        return String.format("DEF_ADD(COUNTD_AGG(DATE(YEAR(%s), MONTH(%s), DAY(%s))), [])", date, date, date);
    }

    /**
     * This overload counts distinct raw date values, without day truncation, filtered to the
     * inclusive range from DateRangeUtil.
     */
    private static String parseCountDistinctDays(DateRange dateRange, ParserContext context, List<String> usedFieldIds) {
        String date = parseDimension(dateRange.getDimension(), context, usedFieldIds);
        LocalDateTime startDate = DateRangeUtil.getStartDate(dateRange.getFrom_date());
        LocalDateTime endDate = DateRangeUtil.getEndDate(dateRange.getTo_date());
        return String.format("DEF_ADD(COUNTD_AGG(%s), [], [%s>=DATE(%s, %s, %s), %s<=DATE(%s, %s, %s)])",
                date, date, startDate.getYear(), startDate.getMonthValue(), startDate.getDayOfMonth(), date,
                endDate.getYear(), endDate.getMonthValue(), endDate.getDayOfMonth());
    }

    /**
     * Always sums, ignoring agg_func, and wraps the result in DEF_ADD with no dimension or filter
     * list.
     */
    private static String parseMetricSUM(MetricModel metricModel, ParserContext context, List<String> usedFieldIds) {
        return String.format("DEF_ADD(%s)", parseSumMetric(metricModel, context, usedFieldIds));
    }

    /**
     * The same forced sum, filtered to the inclusive date range; the date id is recorded before
     * the metric id.
     */
    private static String parseMetricSum(MetricModel metricModel, ParserContext context, DateRange dateRange, List<String> usedFieldIds) {
        String date = parseDimension(dateRange.getDimension(), context, usedFieldIds);
        LocalDateTime startDate = DateRangeUtil.getStartDate(dateRange.getFrom_date());
        LocalDateTime endDate = DateRangeUtil.getEndDate(dateRange.getTo_date());
        return String.format("DEF_ADD(%s, [], [%s>=DATE(%s, %s, %s), %s<=DATE(%s, %s, %s)])",
                parseSumMetric(metricModel, context, usedFieldIds), date, startDate.getYear(), startDate.getMonthValue(), startDate.getDayOfMonth(), date,
                endDate.getYear(), endDate.getMonthValue(), endDate.getDayOfMonth());
    }

    /**
     * References are joined with ", " and no trailing separator, and each id is recorded in list
     * order; an empty list returns "".
     */
    private static String parseDimension(List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {
        StringBuilder dimenssionIds = new StringBuilder();
        for (int i = 0; i < dimensionList.size(); i++) {
            if (i != dimensionList.size() - 1) {
                dimenssionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds)).append(", ");
            } else {
                dimenssionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds));
            }
        }
        return dimenssionIds.toString();
    }

    /**
     * A null unit returns "". YEAR, WEEK, MONTH and QUARTER give YEAR-prefixed part lists, and any
     * other unit throws. The field id is recorded before the unit is checked, so a throwing call
     * has already added it.
     */
    private static String parseDateDimension(TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context) {
        if (countTimeUnit == null) {
            return "";
        }
        String dimensionId = parseDimension(dateDimension, context, usedFieldIds);
        switch (countTimeUnit.getTime_unit()) {
            case YEAR:
                return String.format("YEAR(%s)", dimensionId);
            case WEEK:
                return String.format("YEAR(%s), WEEK(%s)", dimensionId, dimensionId);
            case MONTH:
                return String.format("YEAR(%s), MONTH(%s)", dimensionId, dimensionId);
            case QUARTER:
                return String.format("YEAR(%s), QUARTER(%s)", dimensionId, dimensionId);
            default:
                throw new RuntimeException("unexpected count time unit :" + countTimeUnit);
        }
    }

    /**
     * Any operator beyond the four arithmetic ones throws a RuntimeException.
     */
    private static String parseOperatorType(OperatorType operator) {
        switch (operator) {
            case ADD:
                return " + ";
            case SUB:
                return " - ";
            case DIV:
                return " / ";
            case MUL:
                return " * ";
            default:
                throw new RuntimeException("Not support operator: " + operator);
        }
    }

    /**
     * Only MetricModel and Expression are accepted; a Count or any other subtype throws.
     */
    private static String parseMetricBase(MetricBase metricBase, ParserContext context, List<String> usedFieldIds) {
        if (metricBase instanceof MetricModel) {
            return parseMetric((MetricModel) metricBase, context, usedFieldIds);
        } else if (metricBase instanceof Expression) {
            return parserExpression((Expression) metricBase, context, usedFieldIds);
        } else {
            throw new RuntimeException("Not support metric base :" + metricBase.getClass().getName());
        }
    }

    /**
     * Example: a non-aggregate field with agg_func "AVG" gives "AVG_AGG(${id})", while an
     * aggregate field gives "${id}". The id is recorded in both cases.
     */
    private static String parseMetric(MetricModel metricModel, ParserContext context, List<String> usedFieldIds) {

        String fieldId = getFieldId(metricModel.getDefault_table(), metricModel.getTable_field(), context);

        FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
        // 当前字段是否已经被定义成"聚合"字段
        boolean isAggregate = fieldParseInfo.getFieldSymbols().isAggregate();
        
        usedFieldIds.add(fieldId);
        String aggeFunction = transferIntentAggToBiFunction(metricModel.getAgg_func(), isAggregate);
        return isAggregate ? String.format("${%s}", fieldId) : String.format(aggeFunction + "(${%s})", fieldId);
    }

    /**
     * Same shape as parseMetric, but the function is fixed to SUM_AGG regardless of agg_func.
     */
    private static String parseSumMetric(MetricModel metricModel, ParserContext context, List<String> usedFieldIds) {

        String fieldId = getFieldId(metricModel.getDefault_table(), metricModel.getTable_field(), context);

        FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
        // 当前字段是否已经被定义成"聚合"字段
        boolean isAggregate = fieldParseInfo.getFieldSymbols().isAggregate();

        usedFieldIds.add(fieldId);
        String aggeFunction = "SUM_AGG";
        return isAggregate ? String.format("${%s}", fieldId) : String.format(aggeFunction + "(${%s})", fieldId);
    }

    /**
     * Aggregate fields get the bare name and other fields get the _AGG form; STDDEV becomes STDEV
     * and VARIANCE becomes VAR. Matching is case-sensitive, so null, "avg" or any unknown name
     * falls back to SUM or SUM_AGG.
     */
    private static String transferIntentAggToBiFunction(String aggFunction, boolean isAggregate) {
        if (aggFunction == null) {
            return isAggregate ? "SUM" : "SUM_AGG";
        }
        switch (aggFunction) {
            case "SUM":
                return isAggregate ? "SUM" : "SUM_AGG";
            case "AVG":
                return isAggregate ? "AVG" : "AVG_AGG";
            case "STDDEV":
                return isAggregate ? "STDEV" : "STDEV_AGG";
            case "MEDIAN":
                return isAggregate ? "MEDIAN" : "MEDIAN_AGG";
            case "VARIANCE":
                return isAggregate ? "VAR" : "VAR_AGG";
            case "MAX":
                return isAggregate ? "MAX" : "MAX_AGG";
            case "MIN":
                return isAggregate ? "MIN" : "MIN_AGG";
            default:
                return isAggregate ? "SUM" : "SUM_AGG";
        }
    }

    private static String parseDimension(DimensionModel dimensionModel, ParserContext context, List<String> usedFieldIds) {
        String fieldId = getFieldId(dimensionModel.getDefault_table(), dimensionModel.getTable_field(), context);
        usedFieldIds.add(fieldId);
        return String.format("${%s}", fieldId);
    }

    /**
     * Example: field id f1 with transfer table id t9 gives "t9_f1"; when the context returns no
     * transfer table id, the plain "f1" is returned.
     */
    public static String getFieldId(String tableName, String fieldName, ParserContext context) {
        TableFieldInfo fieldInfo = context.getFieldInfo(tableName, fieldName);
        String dcTransferTableId = context.getDCTransferTableId(tableName);
        if (dcTransferTableId == null) {
            return fieldInfo.getId();
        } else {
            return String.format("%s_%s", dcTransferTableId, fieldInfo.getId());
        }
    }

    /**
     * Returns only _AGG names, as used for non-aggregate fields. Null or unknown names, including
     * SUM and lower-case spellings, map to SUM_AGG.
     */
    private static String parseAggregateTypeToFormulaAggType(String aggFunc) {
        if (aggFunc == null) {
            return "SUM_AGG";
        }

        switch (aggFunc) {
            case "AVG":
                return "AVG_AGG";
            case "STDDEV":
                return "STDEV_AGG"; // 标准差 StandardDeviation简写 STDDEV
            case "MEDIAN":
                return "MEDIAN_AGG";
            case "VARIANCE":
                return "VAR_AGG";
            case "MAX":
                return "MAX_AGG";
            case "MIN":
                return "MIN_AGG";
            default:
                return "SUM_AGG";
        }
    }

}
