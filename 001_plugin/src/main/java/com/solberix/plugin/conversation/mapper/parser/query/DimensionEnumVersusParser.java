/*
 * Turns a "versus" comparison intent into widget behaviours, comparing either several date ranges
 * or several dimension values, but never both at once. parse validates which input list is filled
 * and hands off to handleDateRange or handleDimensionFilter. For each range or value, and for each
 * calculation in the context's intention, a calculated-column formula is built that evaluates the
 * metric under that condition. Each such formula is wrapped in a SelectItem holding a uniquely
 * named Metric and, when the metric has one, a data format. When the context reports a date-versus
 * intention, the date ranges instead become one OR-combined date filter item plus one date
 * dimension select item. Every result is appended to a single shared behaviour list, in loop
 * order.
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
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.FormulaUtils;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionParserUtils;
import com.solberix.plugin.conversation.model.bi.basic.TimeType;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddCalculatedColumn;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.DateGroupFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionEnumVersus;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.util.DateRangeUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@Parser(value = "DimensionEnumVersus")
public class DimensionEnumVersusParser implements QueryIntentModelParser<DimensionEnumVersus> {


    /**
     * Builds a throwaway CalculateMetric and lets IntentionParserUtils.handleDataFormat fill it.
     * The behaviour is attached only when a format was actually set, so metrics without a format
     * get no extra analysis behaviour.
     */
    private static void addDataFormatIfNecessary(MetricModel metricModel, ParserContext context, Calculation calculation, SelectItem selectItem) {
        CalculateMetric calculateMetric = new CalculateMetric();
        IntentionParserUtils.handleDataFormat(context, calculation, metricModel, null, calculateMetric);
        if (calculateMetric.getMetricDataFormat() != null) {
            selectItem.addAnalysisBehaviour(calculateMetric);
        }
    }

    @Override
    public List<GlobalBehaviour> parse(DimensionEnumVersus intentModel, ParserContext context) {
        // 如果输入数据为空，直接返回空的行为列表
        if (CollectionUtils.isEmpty(intentModel.getDate_range_list()) && CollectionUtils.isEmpty(intentModel.getDimension_filter_list())) {
            // Collections.emptyList is immutable, so callers must not add to the result in this
            // case.
            return Collections.emptyList();
        }
        // 如果同时存在日期范围列表和维度过滤列表，抛出异常
        if (CollectionUtils.isNotEmpty(intentModel.getDate_range_list()) && CollectionUtils.isNotEmpty(intentModel.getDimension_filter_list())) {
            // Past this check exactly one of the two lists is non-empty, which is why the branches
            // below are exclusive.
            throw new UnsupportedOperationException("VS场景不支持同时有日期和其他维度的对比");
        }

        // 存储全局行为的列表
        List<GlobalBehaviour> behaviours = new ArrayList<>();

        // 处理日期范围列表
        if (CollectionUtils.isNotEmpty(intentModel.getDate_range_list())) {
            handleDateRange(intentModel.getDate_range_list(), context, behaviours);
        }
        // 如果日期范围列表为空，但维度过滤列表不为空，处理维度过滤
        else if (CollectionUtils.isNotEmpty(intentModel.getDimension_filter_list())) {
            handleDimensionFilter(intentModel.getDimension_filter_list(), context, behaviours);
        }
        return behaviours;
    }


    /**
     * Emits one SelectItem per pair of date range and calculation, unless the date-versus
     * intention takes the single-dimension path instead.
     */
    private void handleDateRange(List<DateRange> dateRangeList, ParserContext context, List<GlobalBehaviour> behaviours) {
        // 日期对比意图：按单个日期维度加过滤处理
        if (IntentionUtils.isDateVsDefIntention(context)) {
            handleSingleDateDimension(dateRangeList, context, behaviours);
            return;
        }

        // The calculations come from the context rather than the intent model. For example, 2
        // ranges and 3 calculations give 6 items, and an empty calculation list adds nothing.
        List<Calculation> calculationList = context.intention().getCalculation_list();

        // 遍历日期范围列表
        for (DateRange dateRange : dateRangeList) {
            // Each range carries its own dimension, so different ranges may target different date
            // fields.
            DimensionModel dimension = dateRange.getDimension();

            // 获取表字段ID
            String dateFieldId = FormulaUtils.getFieldId(dimension.getDefault_table(), dimension.getTable_field(), context);

            // 构建日期条件的公式
            String condition = String.format("AND(${%s}>=TODATE(\"%s\"),${%s}<= TODATE(\"%s\"))", dateFieldId, dateRange.getFrom_date(), dateFieldId, dateRange.getTo_date());

            // 遍历计算列表
            for (Calculation calculation : calculationList) {
                // A fresh list is created per calculation and seeded with the condition's field.
                // The same list object is passed into getFormula and then stored as the column's
                // field ids, so anything the formula builder adds ends up on the column.
                List<String> usedFieldIds = new ArrayList<>();
                usedFieldIds.add(dateFieldId);
                MetricBase metric = calculation.getMetric();

                // 创建计算列对象
                AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
                addCalculatedColumn.setName(dateRange.getDisplay_mention());
                addCalculatedColumn.setFormula(getFormula(metric, condition, usedFieldIds, context));

                // 构建指标名
                String name = String.format("%s到%s的%s-%s", dateRange.getFrom_date(), dateRange.getTo_date(), metric.getDisplay_mention(), UUID.randomUUID());
                addCalculatedColumn.setName(name);
                addCalculatedColumn.setFieldIds(usedFieldIds);

                Metric metricItem = new Metric();
                metricItem.setName(name);
                // The table is the range's dimension table when it matches the metric's table, and
                // "public_fields" otherwise; see getTableName.
                metricItem.setTableName(getTableName(dateRange.getDimension(), metric));

                // 创建选择项对象，并添加预处理行为和项
                SelectItem selectItem = new SelectItem();
                // The column is a preprocessing behaviour, so it is created before the item that
                // selects it by name.
                selectItem.addPreprocessingBehaviour(addCalculatedColumn);
                selectItem.setItem(metricItem);

                // 如果是度量计算指标，则添加数据格式化处理
                if (metric instanceof MetricModel) {
                    addDataFormatIfNecessary((MetricModel) metric, context, calculation, selectItem);
                }

                // 将选择项对象添加到全局行为列表
                behaviours.add(selectItem);
            }
        }
    }

    /**
     * Produces one SelectItem for every combination of filter, filter value and calculation. For
     * example, one filter with values X and Y and two calculations gives 4 items.
     */
    private void handleDimensionFilter(List<DimensionFilter> dimensionFilterList, ParserContext context, List<GlobalBehaviour> behaviours) {
        List<Calculation> calculationList = context.intention().getCalculation_list();
        for (DimensionFilter dimensionFilter : dimensionFilterList) {
            // The field id is resolved once per filter and shared by all of that filter's values.
            String conditionFieldId = getConditionFieldId(dimensionFilter, context);
            for (String value : dimensionFilter.getValues()) {
                // The loop runs once per value even for IS_NULL and IS_NOT_NULL, whose condition
                // ignores the value. Such a filter therefore still yields one item per listed
                // value.
                String condition = constructDimensionCondition(conditionFieldId, dimensionFilter.getOperator(), value);

                for (Calculation calculation : calculationList) {
                    MetricBase metric = calculation.getMetric();

                    List<String> usedFieldIds = new ArrayList<>();
                    usedFieldIds.add(conditionFieldId);

                    AddCalculatedColumn addCalculatedColumn = new AddCalculatedColumn();
                    addCalculatedColumn.setName(dimensionFilter.getDisplay_mention());

                    addCalculatedColumn.setFormula(getFormula(metric, condition, usedFieldIds, context));

                    // The name has the form "<value>的<metric mention>-<uuid>" and, as in the date
                    // path, is shared by the column and the Metric item.
                    String name = String.format("%s的%s-%s" , value, metric.getDisplay_mention(), UUID.randomUUID());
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
     * Only the first range's dimension is used to resolve the field, so all ranges are filtered on
     * that one field. The ranges are OR-combined, so a row falling in any of them is kept.
     */
    private void handleSingleDateDimension(List<DateRange> dateRangeList, ParserContext context, List<GlobalBehaviour> behaviours) {
        DimensionModel dateDimension = dateRangeList.get(0).getDimension();
        String dateFieldId = FormulaUtils.getFieldId(dateDimension.getDefault_table(), dateDimension.getTable_field(), context);

        // 创建日期范围组合过滤器
        CombineOrFilterBean orFilterBean = new CombineOrFilterBean();
        // Each range becomes a DateBelongFilterBean whose bounds come from DateRangeUtil's start
        // and end dates for that range.
        List<FilterBean> filterValue = dateRangeList.stream()
                .map(d -> getDateBelongFilter(DateRangeUtil.getStartDate(d.getFrom_date()), DateRangeUtil.getEndDate(d.getTo_date()), dateFieldId))
                .collect(Collectors.toList());
        orFilterBean.setFilterValue(filterValue);

        // 创建日期分组过滤器
        DateGroupFilter dateGroupFilter = new DateGroupFilter();
        dateGroupFilter.setFilterBean(orFilterBean);

        // 创建选择过滤项对象
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        // The displayed name comes from the context's field info (its transfer name), not from the
        // dimension model.
        Dimension dateFilterDimension = new Dimension();
        dateFilterDimension.setName(context.getFieldInfo(dateDimension.getDefault_table(), dateDimension.getTable_field()).getTransferName());
        dateFilterDimension.setTableName(dateDimension.getDefault_table());
        selectFilterItem.setItem(dateFilterDimension);
        selectFilterItem.addAnalysisBehaviour(dateGroupFilter);

        // 创建时间转换维度对象
        TransferTimeDimension selectTransferTimeDimension = new TransferTimeDimension();
        // The filter item is fixed at day granularity, independent of the span of the ranges.
        selectTransferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY);
        selectFilterItem.addAnalysisBehaviour(selectTransferTimeDimension);
        // The filter item is added before the select item, so the list holds the filter first.
        behaviours.add(selectFilterItem);

        // 创建选择维度对象
        SelectItem selectItem = new SelectItem();
        Dimension dateSelectDimension = new Dimension();
        dateSelectDimension.setName(context.getFieldInfo(dateDimension.getDefault_table(), dateDimension.getTable_field()).getTransferName());
        dateSelectDimension.setTableName(dateDimension.getDefault_table());

        // 创建时间转换维度对象
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
        // The select item's granularity is derived only from the first range's start and end, so
        // later ranges do not influence it.
        transferTimeDimension.setTimeType(DateRangeUtil.parseTimeType(DateRangeUtil.getStartDate(dateRangeList.get(0).getFrom_date()), DateRangeUtil.getEndDate(dateRangeList.get(0).getTo_date())));
        selectItem.addAnalysisBehaviour(transferTimeDimension);
        // The select item takes its position from the first range's dimension index.
        selectItem.setIndex(dateRangeList.get(0).getDimension().getIndex());

        // 设置选择维度对象，并将其添加到全局行为列表
        selectItem.setItem(dateSelectDimension);
        behaviours.add(selectItem);
    }


    /**
     * When transferDateStaticValueBean returns null for a bound, that side is left unset on the
     * range bean, which leaves the range open on that side.
     */
    private DateBelongFilterBean getDateBelongFilter(LocalDate startDate, LocalDate endDate, String fieldId) {
        DateBelongFilterBean dateBelongFilterBean = new DateBelongFilterBean();
        DateRangeValueBean dateRangeValueBean = new DateRangeValueBean();
        DateStaticValueWrapperBean startDateValueWrapperBean = new DateStaticValueWrapperBean();
        DateStaticValueWrapperBean endDateValueWrapperBean = new DateStaticValueWrapperBean();
        DateStaticValueBean startDateValue = transferDateStaticValueBean(startDate);
        DateStaticValueBean endDateValue = transferDateStaticValueBean(endDate);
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
     * LocalDate.MIN marks a missing bound and maps to null. Otherwise the date's parts become
     * unpadded strings, so the third of March becomes year "<y>", month "3" and day "3".
     */
    private DateStaticValueBean transferDateStaticValueBean(LocalDate date) {
        if (Objects.equals(date, LocalDate.MIN)) {
            return null;
        }
        DateStaticValueBean dateStaticValueBean = new DateStaticValueBean();
        dateStaticValueBean.setYear(String.valueOf(date.getYear()));
        dateStaticValueBean.setMonth(String.valueOf(date.getMonthValue()));
        dateStaticValueBean.setDay(String.valueOf(date.getDayOfMonth()));
        return dateStaticValueBean;
    }

    /**
     * Chooses the FormulaUtils builder by metric subtype; for Count only its dimension is passed.
     * Any other subtype leaves the formula null.
     */
    private String getFormula(MetricBase metric, String condition, List<String> usedFieldIds, ParserContext context) {
        String formula = null;
        if (metric instanceof MetricModel) {
            // 根据 MetricModel 构建计算列表达式
            formula = FormulaUtils.parseDimensionVs(((MetricModel) metric), condition, usedFieldIds, context);
        } else if (metric instanceof Expression) {
            // 根据表达式构建计算列表达式
            formula = FormulaUtils.parseDimensionExpressionVs(((Expression) metric), condition, usedFieldIds, context);
        } else if (metric instanceof Count) {
            DimensionModel countDimension = ((Count) metric).getDimension();
            formula = FormulaUtils.parseDimensionVsCount(countDimension, condition, usedFieldIds, context);
        }
        return formula;
    }
        /**
         * For a MetricModel, the dimension's table is returned when it equals the metric's table,
         * so dimension T1 with metric T1 gives T1 and with metric T2 gives "public_fields". An
         * Expression spanning more than one table always gives "public_fields", and one spanning a
         * single table is compared like a MetricModel. A Count returns its own table regardless of
         * the dimension, and any other subtype throws.
         */
        private String getTableName(DimensionModel dimensionModel,MetricBase metricBase) {
        if (metricBase instanceof MetricModel) {
            return CompareUtils.isEqual(dimensionModel.getDefault_table(), ((MetricModel) metricBase).getDefault_table()) ? dimensionModel.getDefault_table() : "public_fields";
        }else if (metricBase instanceof Expression){
            Set<String>tableNames = getTableNamesInExpression((Expression) metricBase);
            // An expression with no MetricModel anywhere in its tree, for instance one built only
            // from Counts, yields no tables and is rejected here.
            if (tableNames.isEmpty()){
                throw new RuntimeException("Invalid expression");
            }
            if (tableNames.size()>1){
                return  "public_fields";
            }else{
                return CompareUtils.isEqual(new ArrayList<>(tableNames).get(0), dimensionModel.getDefault_table()) ? dimensionModel.getDefault_table() : "public_fields";
            }
        } else if (metricBase instanceof Count) {
            return ((Count) metricBase).getDefault_table();
        } else {
           throw new RuntimeException("Unsupported metric base:"+metricBase.getClass().getSimpleName());
        }
    }

    /**
     * 递归获取表达式中涉及的所有表名
     *
     * @param expression 要解析的表达式
     * @return 表达式中涉及的表名集合
     */
    private Set<String> getTableNamesInExpression(Expression expression) {
        // Walks the left and right operands recursively. Only MetricModel leaves contribute a
        // table; Count and other operands add nothing, and the set removes duplicate tables.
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
     * Resolves the filter dimension's default table and table field to the field id used inside
     * ${...} in conditions.
     */
    private String getConditionFieldId(DimensionFilter dimensionFilter, ParserContext context) {
        String table = dimensionFilter.getDimension().getDefault_table();
        String tableField = dimensionFilter.getDimension().getTable_field();
        return FormulaUtils.getFieldId(table, tableField, context);
    }

    /**
     * Builds the per-value condition; the value is wrapped in double quotes. For example,
     * NOT_BEGIN_WITH with field f1 and value A gives NOT(STARTWITH(${f1}, "A")), while the null
     * checks ignore the value entirely.
     */
    private String constructDimensionCondition(String fieldId, String operator, String value) {
        // A switch on a null String throws NullPointerException, so a filter without an operator
        // fails here.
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
                // Any operator outside the eight listed aborts the whole parse, since the
                // exception is not caught here.
                throw new UnsupportedOperationException();
        }
    }

}
