/*
 * Builds formula text from intent models: metrics, counts, dimensions and expressions become
 * strings with field ids wrapped in "${...}", aggregate function names, and DEF, DEF_ADD or
 * DEF_SUB wrappers. Most builders take a caller-owned usedFieldIds list and append each field id
 * they reference, through parseMetric, parseSumMetric or parseDimension;
 * parseComparisonDateRangeFormula records none into any caller list. getFieldId is the shared
 * resolver behind every id, and expressions recurse through parseMetricBase, so nested expressions
 * yield nested parenthesised text.
 */
package com.solberix.plugin.conversation.mapper.parser.query.utils;

import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.mapper.FieldParseInfo;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.OperatorType;
import com.solberix.plugin.conversation.util.DateRangeUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class FormulaUtils {

    /**
     * The right side is parsed only with an operator, so a single metric records only its own
     * field ids. With an operator, SUM of a plus SUM of b gives
     * "(SUM_AGG(${a})  +  SUM_AGG(${b}))", with double spaces because the operator string carries
     * its own.
     */
    public static String parserExpression(Expression expression, ParserContext context, List<String> usedFieldIds) {
        MetricBase left = expression.getLeft();
        String leftExpression = parseMetricBase(left, context, usedFieldIds);
        String rightExpression = expression.getOperator_type() == null ? null : parseMetricBase(expression.getRight(), context, usedFieldIds);
        if (expression.getOperator_type() != null) {
            return String.format("(%s %s %s)", leftExpression, parseOperatorType(expression.getOperator_type()), rightExpression);
        }
        return leftExpression;
    }

    /**
     * 计算逻辑:指标总和除以发生交易的天数，剔除没有发生交易的那天
     * SUM(指标) / COUNT(DISTINCT(YEAR(日期),MONTH(日期),DAY(日期)))
     */
    public static String parseAUM(MetricModel metricModel, @Nullable TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {
        // The sum always uses SUM_AGG, whatever agg_func says, and sits in DEF_ADD with no
        // dimension lists. With metric field a and date field d the result is
        // "DEF_ADD(SUM_AGG(${a})) / DEF_ADD(COUNTD_AGG(DATE(YEAR(${d}), MONTH(${d}), DAY(${d}))),
        // [])", and usedFieldIds gains a, then d.
        String metricSUM = parseMetricSUM(metricModel, context, usedFieldIds);
        String countDistinctDays = parseCountDistinctDays(dateDimension, context, usedFieldIds);
        return String.format("%s / %s", metricSUM, countDistinctDays);
    }

    public static String parseMetricModelGroupBy(MetricModel metricModel, ParserContext context, List<DimensionModel> groupByDimensions, List<String> usedFieldIds) {
        // Dimensions are parsed before the metric, so usedFieldIds gets the dimension ids first.
        // For metric m (non-aggregate, SUM) grouped by x and y the result is
        // "DEF(SUM_AGG(${m}),[${x}, ${y}])"; an empty group list gives "[]".
        String groupByDimensionExpression = parseDimension(usedFieldIds, context, groupByDimensions);
        return String.format("DEF(%s,[%s])", parseMetric(metricModel, context, usedFieldIds), groupByDimensionExpression);
    }

    public static String parseDimensionVs(MetricModel metricModel, String condition, List<String> usedFieldIds, ParserContext context) {
        String metric = parseMetric(metricModel, context, usedFieldIds);
        // The condition text is inserted verbatim into the third bracket, and the second bracket
        // is always empty.
        return String.format("DEF_ADD(%s, [], [%s])", metric, condition);
    }

    public static String parseDimensionExpressionVs(Expression expression, String condition, List<String> usedFieldIds, ParserContext context) {
        String exp = parserExpression(expression, context, usedFieldIds);
        return String.format("DEF_ADD(%s, [], [%s])", exp, condition);
    }


    public static String parseDimensionVsCount(DimensionModel countDimension, String condition, List<String> usedFieldIds, ParserContext context) {
        // Without a count dimension the literal 1 is counted unwrapped, giving "COUNTD_AGG(1)";
        // with one, parseDimension returns the wrapped "${id}" and records the id.
        String fieldId = "1";
        if (countDimension != null) {
            fieldId = parseDimension(countDimension, context, usedFieldIds);
        }
        return String.format("DEF_ADD(COUNTD_AGG(%s), [], [%s])", fieldId, condition);
    }

    public static String parseComparisonDateRangeFormula(MetricBase metricBase, DateRange dateRange, ParserContext context) {
        String metric = "";
        // Both bounds come from the range strings through DateRangeUtil and are later written as
        // plain year, month and day integers.
        LocalDate startDate = DateRangeUtil.getStartDate(dateRange.getFrom_date());
        LocalDate endDate = DateRangeUtil.getEndDate(dateRange.getTo_date());
        if (metricBase instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metricBase;
            FieldParseInfo fieldParseInfo = context.getFieldParseInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            // A field already aggregate in the source is referenced bare; any other field is
            // wrapped in the "_AGG" form chosen from agg_func, with null or unknown names falling
            // back to SUM_AGG.
            if (fieldParseInfo.getFieldSymbols().isAggregate()) {
                metric = "${" + getFieldId(((MetricModel) metricBase).getDefault_table(), ((MetricModel) metricBase).getTable_field(), context) + "}";
            } else {
                String formulaAggType = parseAggregateTypeToFormulaAggType(metricBase.getAgg_func());
                String metricFieldId = getFieldId(((MetricModel) metricBase).getDefault_table(), ((MetricModel) metricBase).getTable_field(), context);
                metric = formulaAggType + "(${" + metricFieldId + "})";
            }
        } else if (metricBase instanceof Count) {
            DimensionModel dimensionModel = ((Count) metricBase).getDimension();
            // A missing count dimension falls back to the literal "1", left unwrapped.
            String metricFieldId = dimensionModel == null ? "1" : "${" + getFieldId(dimensionModel.getDefault_table(), dimensionModel.getTable_field(), context) + "}";
            metric = "COUNTD_AGG(" + metricFieldId + ")";
        } else if (metricBase instanceof Expression) {
            // Ids used by the expression go into a throwaway list, so nothing is reported to any
            // caller. A MetricBase of another subtype leaves metric as the empty string.
            metric = parserExpression((Expression) metricBase, context, new ArrayList<>());
        }

        DimensionModel dateDimension = dateRange.getDimension();
        String dateFieldId = getFieldId(dateDimension.getDefault_table(), dateDimension.getTable_field(), context);
        // The date field appears four times: as the DEF_SUB dimension list, in the lower and upper
        // bounds built with DATE(year, month, day), and inside CLEAN. Month comes from
        // getMonthValue, so it is 1 to 12.
        String comparisonDateRangeTemplate = "DEF_SUB(%s,[${%s}],[${%s} >= DATE(%s, %s, %s), ${%s} <= DATE(%s, %s, %s), CLEAN(${%s})])";
        return String.format(comparisonDateRangeTemplate, metric, dateFieldId, dateFieldId, startDate.getYear(), startDate.getMonthValue(), startDate.getDayOfMonth(), dateFieldId, endDate.getYear(), endDate.getMonthValue(), endDate.getDayOfMonth(), dateFieldId);
    }


    private static String parseCountDistinctDays(DimensionModel dateDimension, ParserContext context, List<String> usedFieldIds) {
        // Rebuilding the date from its year, month and day parts makes values on the same calendar
        // day count once; the date id is recorded once although it appears three times.
        String date = parseDimension(dateDimension, context, usedFieldIds);
        return String.format("DEF_ADD(COUNTD_AGG(DATE(YEAR(%s), MONTH(%s), DAY(%s))), [])", date, date, date);
    }

    private static String parseMetricSUM(MetricModel metricModel, ParserContext context, List<String> usedFieldIds) {
        return String.format("DEF_ADD(%s)", parseSumMetric(metricModel, context, usedFieldIds));
    }

    private static String parseDimension(List<String> usedFieldIds, ParserContext context, List<DimensionModel> dimensionList) {
        StringBuilder dimensionIds = new StringBuilder();
        // Items are joined with ", " in list order; an empty list yields "" and duplicates are
        // kept and recorded again.
        for (int i = 0; i < dimensionList.size(); i++) {
            if (i != dimensionList.size() - 1) {
                dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds)).append(", ");
            } else {
                dimensionIds.append(parseDimension(dimensionList.get(i), context, usedFieldIds));
            }
        }
        return dimensionIds.toString();
    }

    /**
     * null -> ""
     * week -> YEAR(${fieldId}), WEEK(${fieldId})
     */
    private static String parseDateDimension(TimeUnit countTimeUnit, DimensionModel dateDimension, List<String> usedFieldIds, ParserContext context) {
        if (countTimeUnit == null) {
            return "";
        }
        // The id is recorded before the switch, so an unsupported unit such as DAY throws after
        // usedFieldIds has already grown.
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
        // Each symbol is padded with a space on both sides; any other constant throws.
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

    private static String parseMetricBase(MetricBase metricBase, ParserContext context, List<String> usedFieldIds) {
        // Only MetricModel and Expression are accepted here, so a Count inside an expression
        // throws; a null operand fails at getClass() with NullPointerException.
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
        // The aggregate flag decides between the plain and the "_AGG" name: AVG on a non-aggregate
        // field f gives "AVG_AGG(${f})", on an aggregate field "AVG(${f})".
        boolean isAggregate = fieldParseInfo.getFieldSymbols().isAggregate();
        usedFieldIds.add(fieldId);
        String aggeFunction = transferIntentAggToBiFunction(metricModel.getAgg_func(), isAggregate);
        return String.format(aggeFunction + "(${%s})", fieldId);
    }

    private static String parseSumMetric(MetricModel metricModel, ParserContext context, List<String> usedFieldIds) {
        String fieldId = getFieldId(metricModel.getDefault_table(), metricModel.getTable_field(), context);
        usedFieldIds.add(fieldId);
        // Unlike parseMetric, this ignores agg_func and the field's aggregate flag.
        String aggeFunction = "SUM_AGG";
        return String.format(aggeFunction + "(${%s})", fieldId);
    }

    private static String transferIntentAggToBiFunction(String aggFunction, boolean isAggregate) {
        // Names match case-sensitively; null and unknown names fall back to SUM. STDDEV maps to
        // STDEV and VARIANCE to VAR.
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


    ///////////////////////////////////////////////////////////////////////////
    //                            Util methods
    ///////////////////////////////////////////////////////////////////////////

    private static String parseDimension(DimensionModel dimensionModel, ParserContext context, List<String> usedFieldIds) {
        // Every dimension reference goes through here, so each one adds its id to usedFieldIds
        // even if it is already present.
        String fieldId = getFieldId(dimensionModel.getDefault_table(), dimensionModel.getTable_field(), context);
        usedFieldIds.add(fieldId);
        return String.format("${%s}", fieldId);
    }


    public static String getFieldId(String tableName, String fieldName, ParserContext context) {
        TableFieldInfo fieldInfo = context.getFieldInfo(tableName, fieldName);
        // When the context holds a transfer table id for the table, it prefixes the field id:
        // transfer id T and field id 7 give "T_7"; otherwise the plain field id is returned.
        String dcTransferTableId = context.getDCTransferTableId(tableName);
        if (dcTransferTableId == null) {
            return fieldInfo.getId();
        }
        return String.format("%s_%s", dcTransferTableId, fieldInfo.getId());
    }

    private static String parseAggregateTypeToFormulaAggType(String aggFunc) {
        // Gives the same names as transferIntentAggToBiFunction with isAggregate false.
        if (aggFunc == null) {
            return "SUM_AGG";
        }
        switch (aggFunc) {
            case "AVG":
                return "AVG_AGG";
            case "STDDEV":
                return "STDEV_AGG";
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
