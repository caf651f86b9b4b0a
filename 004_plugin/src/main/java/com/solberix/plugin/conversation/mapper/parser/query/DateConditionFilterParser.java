/*
 * Turns a date-condition filter intent into one select item per calculation of the current
 * intention. parse walks the calculation list and hands each metric to handleMetricModel or
 * handleCount. Those methods copy the source field under a generated name and then attach one
 * condition per operator, built by getMetricConditions. Each condition compares two compare
 * dimensions by their field ids, so the copied metric is filtered row by row before it is
 * selected.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddMetricCondition;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CopyItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DateConditionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Parser("DateConditionFilter")
public class DateConditionFilterParser implements QueryIntentModelParser<DateConditionFilter> {
    /**
     * 日期条件过滤解析 例: 去年每个客单ID下消费金额超过客单x的客单数
     *
     * 在MetricModel,Count中解析成copyitem，并为其逐个附加过滤条件
     */
    @Override
    public List<GlobalBehaviour> parse(DateConditionFilter intentModel, ParserContext context) {
        // Operators pair with dimension pairs, so if either list is empty there is nothing to
        // filter and no behaviour is produced, for any calculation.
        if (intentModel.getOperator_list().isEmpty() || intentModel.getCompare_dimension_list().isEmpty()) {
            return Collections.emptyList();
        }
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        List<Calculation> calculationList = context.intention().getCalculation_list();
        // 每个指标都加上过滤条件
        for (Calculation calculation : calculationList) {
            // The random suffix keeps names distinct when two calculations share a display
            // mention. The same name links the copy, its conditions and the selected metric.
            String name = calculation.getDisplay_mention() + "-" + UUID.randomUUID();
            MetricBase metric = calculation.getMetric();
            if (metric instanceof MetricModel) {
                behaviours.add(handleMetricModel((MetricModel) metric, name, intentModel, context));
            } else if (metric instanceof Count) {
                behaviours.add(handleCount((Count) metric, name, intentModel, context));
            } else {
                // Any metric other than MetricModel or Count aborts the whole parse rather than
                // skipping that calculation.
                throw new UnsupportedOperationException("不支持的指标类型");
            }
        }
        return behaviours;
    }

    /**
     * The copy is added to preprocessing first, so the conditions, which refer to it by name, act
     * on a column that already exists. The selected item is a fresh Metric pointing at that copy,
     * not at the source field.
     */
    private SelectItem handleMetricModel(MetricModel metricModel, String name, DateConditionFilter intentModel, ParserContext context) {
        CopyItem copyItem = new CopyItem();
        Metric targetItem = new Metric();
        targetItem.setTableName(metricModel.getDefault_table());
        // The target field is resolved to its transfer name, whereas the conditions below refer to
        // fields by id.
        targetItem.setName(context.getFieldInfo(metricModel.getDefault_table(), metricModel.getTable_field()).getTransferName());
        copyItem.setTargetItem(targetItem);
        copyItem.setName(name);

        // 重新构造一个指标被设置成最终中间表的中间字段
        Metric copyItemMetric = new Metric();
        copyItemMetric.setTableName(targetItem.getTableName());
        copyItemMetric.setName(name);

        SelectItem selectItem = new SelectItem();
        selectItem.addPreprocessingBehaviour(copyItem);
        selectItem.addPreprocessingBehaviours(getMetricConditions(name, intentModel, context));
        selectItem.setItem(copyItemMetric);
        return selectItem;
    }

    /**
     * Follows the same flow as handleMetricModel but for record counts. The target is a
     * CountMetric with the fixed name "记录数" and the count's dimension field, which is null when
     * the count has no dimension.
     */
    private SelectItem handleCount(Count count, String name, DateConditionFilter intentModel, ParserContext context) {
        CopyItem copyItem = new CopyItem();
        DimensionModel dimension = count.getDimension();
        CountMetric targetItem = new CountMetric();
        targetItem.setTableName(count.getDefault_table());
        targetItem.setName("记录数");
        targetItem.setDimension(dimension == null ? null : dimension.getTable_field());
        copyItem.setTargetItem(targetItem);
        copyItem.setName(name);

        // 重新构造一个指标被设置成最终中间表的中间字段
        CountMetric copyItemMetric = new CountMetric();
        copyItemMetric.setTableName(targetItem.getTableName());
        copyItemMetric.setName(name);
        // The copy keeps the same count dimension, so the filtered count is taken over the same
        // field.
        copyItemMetric.setDimension(targetItem.getDimension());

        SelectItem selectItem = new SelectItem();
        selectItem.addPreprocessingBehaviour(copyItem);
        selectItem.addPreprocessingBehaviours(getMetricConditions(name, intentModel, context));
        selectItem.setItem(copyItemMetric);
        return selectItem;
    }

    /**
     * 获取每行数据的过滤条件
     *
     * @param name 过滤后的指标名
     */
    private List<AddMetricCondition> getMetricConditions(String name, DateConditionFilter intentModel, ParserContext context) {

        if (CollectionUtils.isEmpty(intentModel.getCompare_dimension_list()) || CollectionUtils.isEmpty(intentModel.getOperator_list())) {
            return Collections.emptyList();
        }
        List<AddMetricCondition> metricConditions = new ArrayList<>();
        // Operators and dimensions are paired by position: operator i compares dimensions 2i and
        // 2i+1. For operators [">"] and dimensions [A, B], one condition is built with formula
        // "${idA} > ${idB}". The dimension list must hold at least twice as many entries as
        // operators, or get throws IndexOutOfBoundsException; extra dimensions are ignored.
        for (int i = 0; i < intentModel.getOperator_list().size(); i++) {
            String operator = intentModel.getOperator_list().get(i);
            DimensionModel left = intentModel.getCompare_dimension_list().get(i * 2);
            DimensionModel right = intentModel.getCompare_dimension_list().get(i * 2 + 1);
            AddMetricCondition condition = constructAddMetricCondition(left, right, operator, context);
            condition.setName(name);
            // Field ids are listed left then right, the same order they appear in the formula.
            condition.setFieldIds(Arrays.asList(getFieldInfo(left, context), getFieldInfo(right, context)));
            metricConditions.add(condition);
        }
        return metricConditions;
    }

    /**
     * build a metric condition whose formula compares two fields with the operator
     */
    private AddMetricCondition constructAddMetricCondition(DimensionModel left, DimensionModel right, String operator, ParserContext context) {
        AddMetricCondition addMetricCondition = new AddMetricCondition();
        // Each operand is wrapped as ${fieldId}, and the operator string is inserted verbatim
        // between them.
        String formula = String.format("${%s} %s ${%s}",
                getFieldInfo(left, context), operator, getFieldInfo(right, context));
        addMetricCondition.setFormula(formula);

        return addMetricCondition;
    }

    /**
     * Resolves a dimension through the context by table and field and returns the field id, not
     * the transfer name.
     */
    private String getFieldInfo(DimensionModel dimension, ParserContext context) {
        TableFieldInfo fieldInfo = context.getFieldInfo(dimension.getDefault_table(), dimension.getTable_field());
        return fieldInfo.getId();
    }
}
