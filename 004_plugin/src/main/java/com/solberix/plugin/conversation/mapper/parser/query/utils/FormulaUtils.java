/*
 * Builds formula text for the BI engine from intent metrics, dimensions and arithmetic
 * expressions. Field references are written as ${id}, and getFieldId prefixes the id with the
 * context's DC transfer table id when one exists. Every helper that writes a field reference also
 * appends its id to the caller's usedFieldIds list. That list acts as an output shared across a
 * whole call tree and may collect the same id more than once. Public methods wrap the pieces in
 * DEF, DEF_ADD or a division, while private helpers recurse through Expression trees and pick
 * aggregate function names.
 */
package com.solberix.plugin.conversation.mapper.parser.query.utils;

import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.mapper.FieldParseInfo;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.OperatorType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class FormulaUtils {

    /**
     * Recurses through nested Expression nodes; e.g. left MAX on non-aggregate field f1, operator
     * DIV, right SUM on non-aggregate f2 gives "(MAX_AGG(${f1})  /  SUM_AGG(${f2}))", with doubled
     * spaces because the operator text is already padded.
     */
    public static String parserExpression(Expression expression, ParserContext context, List<String> usedFieldIds) {

        // Left is parsed before right, so left-side ids land earlier in usedFieldIds.
        MetricBase left = expression.getLeft();
        // 处理左侧的表达式
        String leftExpression = parseMetricBase(left, context, usedFieldIds);

        // 处理右侧的表达式
        String rightExpression = expression.getOperator_type() == null ? null : parseMetricBase(expression.getRight(), context, usedFieldIds);

        // With no operator, only the left text is returned, and the right side is not parsed.
        if (expression.getOperator_type() != null) {
            return String.format("(%s %s %s)", leftExpression, parseOperatorType(expression.getOperator_type()), rightExpression);
        }

        return leftExpression;
    }

    private static String parseCountDistinctDays(DimensionModel dateDimension, ParserContext context, List<String> usedFieldIds) {

        // The date field is parsed once, so its id is recorded once even though the reference
        // appears three times in the text.
        String date = parseDimension(dateDimension, context, usedFieldIds);
        // Each value is rebuilt from year, month and day and the distinct results are counted,
        // giving a number of calendar days; an empty [] is passed as the second DEF_ADD argument.
        return String.format("DEF_ADD(COUNTD_AGG(DATE(YEAR(%s), MONTH(%s), DAY(%s))), [])", date, date, date);
    }

    private static String parseMetricSUM(MetricModel metricModel, ParserContext context, List<String> usedFieldIds) {
        // Always uses SUM_AGG through parseSumMetric, whatever aggregate function or aggregate
        // flag the metric has.
        return String.format("DEF_ADD(%s)", parseSumMetric(metricModel, context, usedFieldIds));
    }

    /**
     * Joins the dimension references with ", " and no trailing separator; dimensions a and b give
     * "${a}, ${b}", and an empty list gives an empty string.
     */
    private static String parseDimension(List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {

        StringBuilder dimensionIds = new StringBuilder();
        for (int i = 0; i < dimensionList.size(); i++) {
            if (i != dimensionList.size() - 1) {
                dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds)).append(", ");
            } else {
                dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds));
            }
        }
        return dimensionIds.toString();
    }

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
                throw new RuntimeException("unexpected count time unit :" + countTimeUnit.toString());
        }
    }

    private static String parseOperatorType(OperatorType operator) {

        // Operators come back padded with spaces; any value not listed falls out of the switch to
        // the exception.
        switch (operator) {
            case ADD:
                return " + ";
            case SUB:
                return " - ";
            case DIV:
                return " / ";
            case MUL:
                return " * ";
        }
        throw new RuntimeException("Not support operator: " + operator);
    }

    private static String parseMetricBase(MetricBase metricBase, ParserContext context, List<String> usedFieldIds) {
        // Only MetricModel and Expression are accepted; any other subclass throws.
        if (metricBase instanceof MetricModel) {
            return parseMetric((MetricModel) metricBase, context, usedFieldIds);
        } else if (metricBase instanceof Expression) {
            return parserExpression((Expression) metricBase, context, usedFieldIds);
        } else {
            throw new RuntimeException("Not support metric base :" + metricBase.getClass().getName());
        }
    }

    private static String parseMetric(MetricModel metricModel, ParserContext context, List<String> usedFieldIds) {

        String fieldId = getFieldId(metricModel.getDefault_table(), metricModel.getTable_field(), context);
        FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
        // The field's aggregate flag from its parse info picks between the plain and the _AGG
        // function name.
        boolean isAggregate = fieldParseInfo.getFieldSymbols().getAggregate().get();
        usedFieldIds.add(fieldId);
        String aggeFunction = transferIntentAggToBiFunction(metricModel.getAgg_func(), isAggregate);

        // The function name becomes part of the format pattern; e.g. agg MAX on a non-aggregate
        // field with id f1 gives "MAX_AGG(${f1})".
        return String.format(aggeFunction + "(${%s})", fieldId);
    }

    private static String parseSumMetric(MetricModel metricModel, ParserContext context, List<String> usedFieldIds) {

        String fieldId = getFieldId(metricModel.getDefault_table(), metricModel.getTable_field(), context);
        // Unlike parseMetric, no aggregate flag is read and the function is always SUM_AGG.
        usedFieldIds.add(fieldId);
        String aggeFunction = "SUM_AGG";

        return String.format(aggeFunction + "(${%s})", fieldId);
    }

    private static String transferIntentAggToBiFunction(String aggFunction, boolean isAggregate) {

        // Intent names map to BI names one to one, except that STDDEV becomes STDEV and VARIANCE
        // becomes VAR.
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
        }
        // Any other name, such as COUNT, falls back to SUM or SUM_AGG.
        return isAggregate ? "SUM" : "SUM_AGG";
    }

    private static String parseDimension(DimensionModel dimensionModel, ParserContext context, List<String> usedFieldIds) {

        String fieldId = getFieldId(dimensionModel.getDefault_table(), dimensionModel.getTable_field(), context);
        // Ids are appended on every call, so a field referenced twice is listed twice.
        usedFieldIds.add(fieldId);
        return String.format("${%s}", fieldId);
    }

    public static String getFieldId(String tableName, String fieldName, ParserContext context) {
        TableFieldInfo fieldInfo = context.getFieldInfo(tableName, fieldName);
        String dcTransferTableId = context.getDCTransferTableId(tableName);
        // Without a transfer table the bare field id is used; with transfer table id t9 and field
        // id f3 the result is "t9_f3".
        if (dcTransferTableId == null) {
            return fieldInfo.getId();
        }
        return String.format("%s_%s", dcTransferTableId, fieldInfo.getId());
    }

    /*
     * 生成日均公式：指标求和除以日期字段去重后的天数
     * metricModel表示指标
     * dateDimension表示用于统计天数的时间维度
     * countTimeUnit与dimensionList当前未参与计算
     * */
    public static String parseAUM(MetricModel metricModel, @Nullable TimeUnit countTimeUnit, DimensionModel dateDimension,
                                  List<String> usedFieldIds, ParserContext context,
                                  List<DimensionModel> dimensionList) {

        // The metric sum is parsed before the day count, so the metric id precedes the date id in
        // usedFieldIds; the result looks like "DEF_ADD(SUM_AGG(${m})) /
        // DEF_ADD(COUNTD_AGG(DATE(YEAR(${d}), MONTH(${d}), DAY(${d}))), [])".
        String metricSUM = parseMetricSUM(metricModel, context, usedFieldIds);
        String countDistinctDays = parseCountDistinctDays(dateDimension, context, usedFieldIds);
        return String.format("%s / %s", metricSUM, countDistinctDays);
    }

    public static String parseMetricModelGroupBy(MetricModel metricModel, ParserContext context, List<DimensionModel> groupByDimensions,
                                                 List<String> usedFieldIds) {

        // Group-by dimensions are parsed before the metric, so their ids come first in
        // usedFieldIds; dimensions a and b with a non-aggregate SUM on m give
        // "DEF(SUM_AGG(${m}),[${a}, ${b}])", and no dimensions give "[]".
        String groupByDimensionExpression = parseDimension(usedFieldIds, context, groupByDimensions);
        return String.format("DEF(%s,[%s])", parseMetric(metricModel, context, usedFieldIds), groupByDimensionExpression);
    }

    public static String parseDimensionVs(MetricModel metricModel, String condition, List<String> usedFieldIds, ParserContext context) {

        String metric = parseMetric(metricModel, context, usedFieldIds);
        // The condition text is inserted verbatim as the third argument, after an empty second
        // list.
        return String.format("DEF_ADD(%s, [], [%s])", metric, condition);
    }

    public static String parseDimensionExpressionVs(Expression expression, String condition, List<String> usedFieldIds, ParserContext context) {

        String exp = parserExpression(expression, context, usedFieldIds);
        // Same wrapping as parseDimensionVs but around a full arithmetic expression, all of whose
        // field ids are recorded.
        return String.format("DEF_ADD(%s, [], [%s])", exp, condition);
    }

    public static String parseDimensionVsCount(DimensionModel countDimension, String condition, List<String> usedFieldIds, ParserContext context) {

        // With no count dimension the literal 1 is counted and no field id is recorded, giving
        // "DEF_ADD(COUNT_AGG(1), [], [cond])".
        String fieldId = "1";
        if (countDimension != null) {
            fieldId = parseDimension(countDimension, context, usedFieldIds);
        }

        return String.format("DEF_ADD(COUNT_AGG(%s), [], [%s])", fieldId, condition);
    }

}
