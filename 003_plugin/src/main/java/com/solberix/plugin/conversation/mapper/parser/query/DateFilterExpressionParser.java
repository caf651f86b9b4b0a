/*
 * Turns a date-comparison intent between two date fields into widget behaviours. parse builds a
 * calculated column whose formula yields 1 when the gap between the left and right field meets the
 * operator and value, and 0 otherwise. It then keeps only non-zero rows through a not-equal filter
 * on that column. It also selects either date field not yet among the intention's dimensions or
 * time units, and adds a not-null date filter per field at year-month-day level. The formula text
 * comes from getDateFileterExpr, which builds on getDateDiffFormula and getOperatorStr.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.dashboard.api.bean.widget.filter.date.DateNotNullFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberNoEqualFilterBean;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.basic.TimeType;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.DateGroupFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.ai.base.model.intent.DateFilterExpression;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.base.DateOperatorType;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Parser(value = "DateFilterExpression")
public class DateFilterExpressionParser implements QueryIntentModelParser<DateFilterExpression> {

    @Override
    public List<GlobalBehaviour> parse(DateFilterExpression intentModel, ParserContext context) {
        List<GlobalBehaviour> behaviours = new ArrayList<>();

        // Both sides must be non-null, since their tables and fields are read unguarded below.
        DimensionModel left = intentModel.getLeft();
        DimensionModel right = intentModel.getRight();

        AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
        // The UUID suffix keeps the column name distinct across parses. The same string then
        // serves as column name, filter field id, alias and metric name, tying them to one column.
        String displayMention = intentModel.getDisplay_mention() + RandomUtils.getUUID();
        addCalculatedColumn.setName(displayMention);
        // The resolved ids fill the ${...} placeholders in the formula and are also declared as
        // the column's field ids, left first.
        String leftFieldId = FormulaUtils.getFieldId(left.getDefault_table(), left.getTable_field(), context);
        String rightFieldId = FormulaUtils.getFieldId(right.getDefault_table(), right.getTable_field(), context);

        String exp = getDateFileterExpr(leftFieldId, rightFieldId, intentModel);
        addCalculatedColumn.setFormula(exp);
        addCalculatedColumn.setFieldIds(Arrays.asList(leftFieldId, rightFieldId));


        NumberNoEqualFilterBean filterBean = new NumberNoEqualFilterBean();
        filterBean.setFieldId(displayMention);
        // With the formula producing only 1 or 0, a not-equal-0 filter keeps exactly the rows
        // where the date condition held.
        filterBean.setFilterValue("0");

        DetailFilter detailFilter = new DetailFilter();
        detailFilter.setFilterBean(filterBean);

        SetAlias setAlias = new SetAlias();
        setAlias.setAlias(displayMention);

        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Metric metric = new Metric();
        metric.setName(displayMention);
        // The metric lives in the shared table when both fields come from it; fields from two
        // different tables place it under "public_fields".
        metric.setTableName(StringUtils.equals(left.getDefault_table(), right.getDefault_table()) ? left.getDefault_table() : "public_fields");
        selectFilterItem.setItem(metric);
        // The calculated column is attached as preprocessing so it exists before the analysis
        // steps, which add the filter and then the alias.
        selectFilterItem.addPreprocessingBehaviour(addCalculatedColumn);
        selectFilterItem.addAnalysisBehaviour(detailFilter);
        selectFilterItem.addAnalysisBehaviour(setAlias);

        behaviours.add(selectFilterItem);
//      防止字段没有被选中
        SelectItem selectLeftDate = selectDateDimensions(left, context);
        if (selectLeftDate != null) {
            behaviours.add(selectLeftDate);
        }
        SelectItem selectRightDate = selectDateDimensions(right, context);
        if (selectRightDate != null) {
            behaviours.add(selectRightDate);
        }
//      防止日期字段为空
        behaviours.add(getDateNotNullFilter(left, context));
        behaviours.add(getDateNotNullFilter(right, context));
        return behaviours;
    }

    /**
     * Unlike the calculated column, this filter uses the dimension's display mention unchanged as
     * both metric name and filter field id, and converts it to day granularity.
     */
    private SelectFilterItem getDateNotNullFilter(DimensionModel dateDimension, ParserContext context) {
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Metric metric = new Metric();
        metric.setName(dateDimension.getDisplay_mention());
        metric.setTableName(dateDimension.getDefault_table());
        selectFilterItem.setItem(metric);

        DateNotNullFilterBean filterBean = new DateNotNullFilterBean();
        filterBean.setFieldId(dateDimension.getDisplay_mention());
        filterBean.setFilterValue("0");
        DateGroupFilter dateGroupFilter = new DateGroupFilter();
        dateGroupFilter.setFilterBean(filterBean);
        selectFilterItem.addAnalysisBehaviour(dateGroupFilter);
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
        transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY);
        selectFilterItem.addAnalysisBehaviour(transferTimeDimension);
        return selectFilterItem;
    }

    private SelectItem selectDateDimensions(DimensionModel dateDimension, ParserContext context) {
        Intention intention = context.intention();
        // Copying the list lets the time-unit dimensions be appended without altering the
        // intention's own dimension list.
        List<@NotNull DimensionModel> dimensionList = new ArrayList<>(intention.getDimension_list());
        intention.getTime_unit_list().forEach(t -> dimensionList.add(t.getDimension()));

        // A match needs both the field and the table to agree; the same field name in another
        // table still counts as unselected.
        if (dimensionList.stream().anyMatch(d -> StringUtils.equals(d.getTable_field(), dateDimension.getTable_field()) &&
                StringUtils.equals(d.getDefault_table(), dateDimension.getDefault_table()))) {
            return null;
        }
        String tableName = dateDimension.getDefault_table();
        String fieldName = dateDimension.getTable_field();
        TableFieldInfo fieldInfo;
        // A missing column is skipped with a warning for detail intentions; for any other
        // intention the exception propagates and the whole parse fails.
        try {
            fieldInfo = context.getFieldInfo(tableName, fieldName);
        } catch (ColumnNotFoundException e) {
            if (IntentionUtils.isDetailIntention(intention)) {
                FineLoggerFactory.getLogger().warn("field not found in table, ignore in detail table!");
                return null;
            } else {
                throw e;
            }
        }
        Dimension dimension = new Dimension();
        // The dimension takes the field info's transfer name, not the raw table field.
        dimension.setName(fieldInfo.getTransferName());
        dimension.setTableName(tableName);
        SelectItem selectItem = new SelectItem();
        selectItem.setItem(dimension);
        return selectItem;
    }

    private String getDateFileterExpr(String leftFieldId, String rightFieldId, DateFilterExpression intentModel) {
        String dateDiffFormula = getDateDiffFormula(leftFieldId, rightFieldId, intentModel.getOperator(),
                intentModel.getValue(), intentModel.getTime_type());
        // Wrapping in IF(..., 1, 0) makes the column numeric so the not-equal-0 filter in parse
        // can test it.
        return String.format("IF(%s, 1, 0)", dateDiffFormula);
    }

    private String getDateDiffFormula(String leftFieldId, String rightFieldId,
                                      DateOperatorType operator, String value, String timeType) {
        // A null time type makes the string switch throw NullPointerException before reaching the
        // default case.
        switch (timeType) {
            case "DAY":
                // Note the argument order: DATEDIF gets right first, then left, in days. GT with
                // value "7" gives (DATEDIF(${right}, ${left}, "D")) > 7. The value is inserted as
                // given, without parsing.
                return String.format("(DATEDIF(${%s}, ${%s}, \"%s\")) %s %s", rightFieldId, leftFieldId, "D",
                        getOperatorStr(operator), value);
            case "MONTH":
                // Months are approximated as 30 days, so "2" becomes 60. A non-integer value
                // throws NumberFormatException from parseInt.
                return String.format("(DATEDIF(${%s}, ${%s}, \"%s\")) %s %s", rightFieldId, leftFieldId, "D",
                        getOperatorStr(operator), Integer.parseInt(value) * 30);
            case "YEAR":
                // Years are approximated as 365 days, so "1" becomes 365.
                return String.format("(DATEDIF(${%s}, ${%s}, \"%s\")) %s %s", rightFieldId, leftFieldId, "D",
                        getOperatorStr(operator), Integer.parseInt(value) * 365);
            // HOUR, MINUTE and SECOND subtract left minus right and compare in milliseconds. HOUR
            // with value "3" gives 10800000. The products are computed in long arithmetic.
            case "HOUR":
                return String.format("(${%s} - ${%s}) %s %s", leftFieldId, rightFieldId,
                        getOperatorStr(operator), Integer.parseInt(value) * 60L * 60 * 1000);
            case "MINUTE":
                // MINUTE with value "5" gives 300000.
                return String.format("(${%s} - ${%s}) %s %s", leftFieldId, rightFieldId,
                        getOperatorStr(operator), Integer.parseInt(value) * 60L * 1000);
            case "SECOND":
                // SECOND with value "10" gives 10000.
                return String.format("(${%s} - ${%s}) %s %s", leftFieldId, rightFieldId,
                        getOperatorStr(operator), Integer.parseInt(value) * 1000L);
            default:
                // Any other unit, including lowercase spellings, is rejected.
                throw new IllegalArgumentException("unknown time type: " + timeType);
        }
    }

    /**
     * Maps EQ, GT, LT, GE and LE to their formula symbols; any other constant throws
     * IllegalArgumentException, and a null operator throws NullPointerException from the enum
     * switch.
     */
    private String getOperatorStr(DateOperatorType operatorType) {
        switch (operatorType) {
            case EQ:
                return "=";
            case GT:
                return ">";
            case LT:
                return "<";
            case GE:
                return ">=";
            case LE:
                return "<=";
            default:
                throw new IllegalArgumentException("unknown operator type:" + operatorType);
        }
    }

}
