/*
 * Turns a "versus" comparison intent into the list of global behaviours that the query layer
 * applies to a widget. parse takes one of two paths. The first is comparing date ranges. The
 * second is comparing the values of other dimension filters, and supplying both kinds is rejected.
 * Each path crosses every range or filter value with every calculation of the context's intention.
 * For each pair it builds a calculated column that applies the metric under a condition, and a
 * SelectItem that selects that column by name. A date-versus intention instead yields an
 * OR-combined date filter item plus a date dimension item, and the private helpers pick the
 * formula builder and table name by metric subtype.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.cbb.utils.CompareUtils;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import com.solberix.dashboard.api.bean.widget.filter.basic.CombineOrFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.date.DateBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateRangeValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueWrapperBean;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.basic.TimeType;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.DateGroupFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Count;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionEnumVersus;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Expression;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.utils.DateRangeUtil;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionParserUtils;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Holds no fields, so every call works only from its arguments and the context.
 */
@Parser(value = "DimensionEnumVersus")
public class DimensionEnumVersusParser implements QueryIntentModelParser<DimensionEnumVersus> {

    @Override
    public List<GlobalBehaviour> parse(DimensionEnumVersus intentModel, ParserContext context) {
        // With neither list present the result is an immutable empty list, so callers must not add
        // to it.
        if (CollectionUtils.isEmpty(intentModel.getDate_range_list()) && CollectionUtils.isEmpty(intentModel.getDimension_filter_list())) {
            return Collections.emptyList();
        }
        // Rejecting the mixed case means at most one of the two handlers ever runs for a given
        // intent.
        if (CollectionUtils.isNotEmpty(intentModel.getDate_range_list()) && CollectionUtils.isNotEmpty(intentModel.getDimension_filter_list())) {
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

    private void handleDateRange(List<DateRange> dateRangeList, ParserContext context, List<GlobalBehaviour> behaviours) {
        // A date-versus intention is answered with a filter plus a date dimension rather than with
        // one calculated column per range.
        if (IntentionUtils.isDateVsDefIntention(context)) {
            handleSingleDateDimension(dateRangeList, context, behaviours);
            return;
        }
        List<Calculation> calculationList = context.intention().getCalculation_list();
        Locale locale = context.getLocale();
        for (DateRange dateRange : dateRangeList) {
            DimensionModel dimension = dateRange.getDimension();
            String dateFieldId = FormulaUtils.getFieldId(dimension.getDefault_table(), dimension.getTable_field(), context);
            // Both bounds are inclusive and inserted verbatim. For field id f1, from A and to B
            // this gives AND(${f1}>=TODATE("A"),${f1}<= TODATE("B")).
            String condition = String.format("AND(${%s}>=TODATE(\"%s\"),${%s}<= TODATE(\"%s\"))", dateFieldId, dateRange.getFrom_date(), dateFieldId, dateRange.getTo_date());
            // Output size is ranges times calculations, range-major. For example, 2 ranges and 3
            // calculations give 6 select items, the first 3 all for the first range.
            for (Calculation calculation : calculationList) {
                // One list per calculation, starting with the date field id. It is passed to
                // getFormula with the condition and then set as the field ids of this column.
                List<String> usedFieldIds = new ArrayList<>();
                usedFieldIds.add(dateFieldId);
                MetricBase metric = calculation.getMetric();
                AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
                addCalculatedColumn.setName(dateRange.getDisplay_mention());
                addCalculatedColumn.setFormula(getFormula(metric, condition, usedFieldIds, context));
                // The random UUID keeps each column name unique even when two ranges format to the
                // same dates. The same name is given to the Metric below, which is how the
                // selected metric refers to this column.
                String name = DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dimension_Filter_Pattern1",
                        DateRangeUtil.getFormatStartDate(dateRange),
                        DateRangeUtil.getFormatEndDate(dateRange),
                        metric.getDisplay_mention(),
                        UUID.randomUUID().toString());
                addCalculatedColumn.setName(name);
                addCalculatedColumn.setFieldIds(usedFieldIds);
                Metric metricItem = new Metric();
                metricItem.setName(name);
                // The table is worked out from the range's dimension and the metric, not from the
                // context.
                metricItem.setTableName(getTableName(dateRange.getDimension(), metric));
                SelectItem selectItem = new SelectItem();
                // The column is attached to the very item whose metric names it, so the column and
                // its use travel together.
                selectItem.addPreprocessingBehaviour(addCalculatedColumn);
                selectItem.setItem(metricItem);
                // Only plain metric models can get a data format; expressions and counts are
                // selected without one.
                if (metric instanceof MetricModel) {
                    addDataFormatIfNecessary((MetricModel) metric, context, calculation, selectItem);
                }

                behaviours.add(selectItem);
            }
        }
    }

    /**
     * Fills a fresh CalculateMetric through handleDataFormat, passing null for the fourth
     * argument. It attaches that behaviour only when a metric data format was actually set, so
     * items never carry an empty formatting step.
     */
    private static void addDataFormatIfNecessary(MetricModel metricModel, ParserContext context, Calculation calculation, SelectItem selectItem) {
        CalculateMetric calculateMetric = new CalculateMetric();
        IntentionParserUtils.handleDataFormat(context, calculation, metricModel, null, calculateMetric);
        if (calculateMetric.getMetricDataFormat() != null) {
            selectItem.addAnalysisBehaviour(calculateMetric);
        }
    }

    /**
     * Output size is the sum over filters of values times calculations. For example, one filter
     * with values "A" and "B" and 2 calculations yields 4 items, ordered value-major.
     */
    private void handleDimensionFilter(List<DimensionFilter> dimensionFilterList, ParserContext context, List<GlobalBehaviour> behaviours) {
        //遍历维度，针对dimension的每个values需要生成一个calculation
        List<Calculation> calculationList = context.intention().getCalculation_list();
        Locale locale = context.getLocale();
        for (DimensionFilter dimensionFilter : dimensionFilterList) {
            // Resolved once per filter and reused for each of its values.
            String conditionFieldId = getConditionFieldId(dimensionFilter, context);
            for (String value : dimensionFilter.getValues()) {
                // Each value gets its own condition, so each value becomes a separate compared
                // column.
                String condition = constructDimensionCondition(conditionFieldId, dimensionFilter.getOperator(), value);
                for (Calculation calculation : calculationList) {
                    MetricBase metric = calculation.getMetric();
                    // A fresh list per column, seeded with the condition field. The same instance
                    // is stored as the column's field ids below, so whatever getFormula leaves in
                    // it is what the column declares.
                    List<String> usedFieldIds = new ArrayList<>();
                    usedFieldIds.add(conditionFieldId);
                    AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
                    addCalculatedColumn.setName(dimensionFilter.getDisplay_mention());
                    addCalculatedColumn.setFormula(getFormula(metric, condition, usedFieldIds, context));
                    // The value and metric mention make the name readable, and the UUID keeps it
                    // unique across repeated values or calculations.
                    String name = DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dimension_Filter_Pattern2",
                            value,
                            metric.getDisplay_mention(),
                            //保持唯一
                            UUID.randomUUID().toString());
                    addCalculatedColumn.setFieldIds(usedFieldIds);
                    addCalculatedColumn.setName(name);
                    Metric metricItem = new Metric();
                    metricItem.setName(name);
                    metricItem.setTableName(getTableName(dimensionFilter.getDimension(), metric));
                    SelectItem selectItem = new SelectItem();
                    selectItem.addPreprocessingBehaviour(addCalculatedColumn);
                    selectItem.setItem(metricItem);
                    if (metric instanceof MetricModel) {
                        addDataFormatIfNecessary((MetricModel) metric, context, calculation, selectItem);
                    }
                    behaviours.add(selectItem);
                }
            }
        }
    }

    /**
     * Only the first range's dimension and dates are read for the field, dimension and
     * granularity. All ranges are thus treated as sharing one date field. parse guarantees the
     * list is non-empty, so get(0) is safe here.
     */
    private void handleSingleDateDimension(List<DateRange> dateRangeList, ParserContext context, List<GlobalBehaviour> behaviours) {
        DimensionModel dateDimension = dateRangeList.get(0).getDimension();
        String dateFieldId = FormulaUtils.getFieldId(dateDimension.getDefault_table(), dateDimension.getTable_field(), context);
        //添加过滤数据集
        CombineOrFilterBean orFilterBean = new CombineOrFilterBean();
        // One DateBelongFilterBean per range, all on the same field id. Combining them with OR
        // keeps rows that fall in any of the ranges.
        List<FilterBean> filterValue = dateRangeList.stream().map(d -> getDateBelongFilter(DateRangeUtil.getStartDate(d.getFrom_date()), DateRangeUtil.getEndDate(d.getTo_date()), dateFieldId)).collect(Collectors.toList());
        orFilterBean.setFilterValue(filterValue);

        DateGroupFilter dateGroupFilter = new DateGroupFilter();
        dateGroupFilter.setFilterBean(orFilterBean);

        // The first item selects the date field by its transfer name only to carry the OR filter,
        // at day granularity.
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Dimension dateFilterDimension = new Dimension();
        dateFilterDimension.setName(context.getFieldInfo(dateDimension.getDefault_table(), dateDimension.getTable_field()).getTransferName());
        dateFilterDimension.setTableName(dateDimension.getDefault_table());
        selectFilterItem.setItem(dateFilterDimension);
        selectFilterItem.addAnalysisBehaviour(dateGroupFilter);

        TransferTimeDimension selectTransferTimeDimension = new TransferTimeDimension();
        selectTransferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY);
        selectFilterItem.addAnalysisBehaviour(selectTransferTimeDimension);
        behaviours.add(selectFilterItem);
        //维度数据集
        SelectItem selectItem = new SelectItem();
        Dimension dateSelectDimension = new Dimension();
        dateSelectDimension.setName(context.getFieldInfo(dateDimension.getDefault_table(), dateDimension.getTable_field()).getTransferName());
        dateSelectDimension.setTableName(dateDimension.getDefault_table());
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
        transferTimeDimension.setTimeType(DateRangeUtil.parseTimeType(DateRangeUtil.getStartDate(dateRangeList.get(0).getFrom_date()), DateRangeUtil.getEndDate(dateRangeList.get(0).getTo_date())));
        selectItem.addAnalysisBehaviour(transferTimeDimension);

        // The index is copied from the first range's dimension, so the date dimension keeps the
        // position the intent gave it.
        selectItem.setIndex(dateRangeList.get(0).getDimension().getIndex());
        selectItem.setItem(dateSelectDimension);
        behaviours.add(selectItem);
    }

    /**
     * A bound that transferDateStaticValueBean turns into null is left unset on the range value
     * rather than set to an empty wrapper.
     */
    private DateBelongFilterBean getDateBelongFilter(LocalDateTime startDate, LocalDateTime endDate, String fieldId) {
        DateBelongFilterBean dateBelongFilterBean = new DateBelongFilterBean();
        //设置值
        DateRangeValueBean dateRangeValueBean = new DateRangeValueBean();
        DateStaticValueWrapperBean startDateValueWrapperBean = new DateStaticValueWrapperBean();
        DateStaticValueWrapperBean endDateValueWrapperBean = new DateStaticValueWrapperBean();
        DateStaticValueBean startDateValue = DateRangeUtil.transferDateStaticValueBean(startDate);
        DateStaticValueBean endDateValue = DateRangeUtil.transferDateStaticValueBean(endDate);
        startDateValueWrapperBean.setValue(startDateValue);
        endDateValueWrapperBean.setValue(endDateValue);
        if (startDateValue != null) {
            dateRangeValueBean.setStart(startDateValueWrapperBean);
        }
        if (endDateValue != null) {
            dateRangeValueBean.setEnd(endDateValueWrapperBean);
        }
        dateBelongFilterBean.setFilterValue(dateRangeValueBean);
        dateBelongFilterBean.setFilterLevel(1);
        dateBelongFilterBean.setFieldId(fieldId);
        return dateBelongFilterBean;
    }

    /**
     * Dispatches on the metric subtype to the matching FormulaUtils builder, each given the same
     * condition and field-id list. Any other subtype returns null.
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
     * For a metric model the dimension's table is kept only when both tables match, otherwise
     * "public_fields". For example, dimension and metric both in orders give orders, but a metric
     * in users gives "public_fields". Count returns its own table whatever the dimension, and
     * unknown subtypes throw.
     */
    private String getTableName(DimensionModel dimensionModel, MetricBase metricBase) {
        if (metricBase instanceof MetricModel) {
            return CompareUtils.isEqual(dimensionModel.getDefault_table(), ((MetricModel) metricBase).getDefault_table()) ?
                    dimensionModel.getDefault_table() :
                    "public_fields";
        } else if (metricBase instanceof Expression) {
            Set<String> tableNamesInExpression = getTableNamesInExpression((Expression) metricBase);
            // An expression with no metric-model leaves has no table, which is treated as invalid.
            if (tableNamesInExpression.isEmpty()) {
                throw new RuntimeException("Invalid expression");
            } else if (tableNamesInExpression.size() > 1) {
                return "public_fields";
            }
            // The set has exactly one element here, and copying it to a list is just a way to read
            // it.
            return CompareUtils.isEqual(new ArrayList<>(tableNamesInExpression).get(0), dimensionModel.getDefault_table()) ? dimensionModel.getDefault_table() : "public_fields";
        } else if (metricBase instanceof Count) {
            return ((Count) metricBase).getDefault_table();
        } else {
            throw new RuntimeException("Unsupported metric base:" + metricBase.getClass().getSimpleName());
        }
    }

    /**
     * Walks the expression tree recursively and collects each metric-model leaf's default table,
     * with the HashSet collapsing duplicates. Count operands and other subtypes add nothing, so an
     * expression built only from counts yields an empty set.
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

    /**
     * Resolves the filter dimension's table and field to the field id used inside formulas.
     */
    private String getConditionFieldId(DimensionFilter dimensionFilter, ParserContext context) {
        String table = dimensionFilter.getDimension().getDefault_table();
        String tableField = dimensionFilter.getDimension().getTable_field();
        return FormulaUtils.getFieldId(table, tableField, context);
    }

    /**
     * Maps each operator name to a formula, with the value wrapped in double quotes. For example,
     * f1, IN and East give IN (${f1}, "East"). IS_NULL and IS_NOT_NULL ignore the value. An
     * unlisted operator throws UnsupportedOperationException, and a null operator fails in the
     * String switch with a NullPointerException.
     */
    private String constructDimensionCondition(String fieldId, String operator, String value) {
        switch (operator) {
            case "IN":
                return String.format("IN (${%s}, %s)", fieldId, ("\"" + value + "\""));
            case "NOT_IN":
                return String.format("NOT(IN(${%s}, %s))", fieldId, ("\"" + value + "\""));
            case "IS_NULL":
                return String.format("ISNULL(${%s})", fieldId);
            case "IS_NOT_NULL":
                return String.format("NOT(ISNULL(${%s}))", fieldId);
            case "BEGIN_WITH":
                return String.format("STARTWITH(${%s}, %s)", fieldId, ("\"" + value + "\""));
            case "NOT_BEGIN_WITH":
                return String.format("NOT(STARTWITH(${%s}, %s))", fieldId, ("\"" + value + "\""));
            case "END_WITH":
                return String.format("ENDWITH(${%s}, %s)", fieldId, ("\"" + value + "\""));
            case "NOT_END_WITH":
                return String.format("NOT(ENDWITH(${%s}, %s))", fieldId, ("\"" + value + "\""));
            default:
                throw new UnsupportedOperationException();
        }
    }
}
