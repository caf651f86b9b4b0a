/*
 * Turns a date-condition filter intent into select behaviours, one for each calculation in the
 * context's intention. Each SelectItem first copies the calculation's metric under a freshly
 * generated name. It then adds metric conditions whose formulas compare pairs of date fields by
 * field id, and finally selects the copy. Metric models copy a field metric resolved through the
 * context, while counts copy a count metric with an optional dimension. Empty operator or
 * compare-dimension lists produce no behaviours, and DC intentions are rejected with an exception.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.exception.dc.DCQueryNotSupportedException;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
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

    @Override
    public List<GlobalBehaviour> parse(DateConditionFilter intentModel, ParserContext context) {
        // This check runs before the DC check, so an intent with nothing to compare returns an
        // empty list even for a DC intention.
        if (CollectionUtils.isEmpty(intentModel.getOperator_list())
                || CollectionUtils.isEmpty(intentModel.getCompare_dimension_list())) {
            return Collections.emptyList();
        }

        // Only reached when there are conditions to apply, which DC queries cannot express.
        if (context.isDcIntention()) {
            throw new DCQueryNotSupportedException();
        }

        List<GlobalBehaviour> behaviours = new ArrayList<>();
        List<Calculation> calculationList = context.intention().getCalculation_list();
        for (Calculation calculation : calculationList) {
            // The display mention plus "-" and a random UUID gives each calculation a distinct
            // name, even when two calculations share a mention; the copied metric and all its
            // conditions use this same name.
            String name = calculation.getDisplay_mention() + "-" + UUID.randomUUID();
            MetricBase metric = calculation.getMetric();
            // Any metric type other than MetricModel or Count aborts the whole parse, so no
            // partial list is returned.
            if (metric instanceof MetricModel) {
                behaviours.add(handleMetricModel((MetricModel) metric, name, intentModel, context));
            } else if (metric instanceof Count) {
                behaviours.add(handleCount((Count) metric, name, intentModel, context));
            } else {
                throw new UnsupportedOperationException("不支持的指标类型");
            }
        }
        return behaviours;
    }

    /**
     * The target item points at the source field by its transfer name, and the copy keeps the same
     * table but takes the generated name, so the conditions apply to the copy only.
     */
    private SelectItem handleMetricModel(MetricModel metricModel, String name,
                                         DateConditionFilter intentModel, ParserContext context) {
        CopyItem copyItem = new CopyItem();
        com.solberix.plugin.conversation.model.bi.widget.Metric targetItem = new com.solberix.plugin.conversation.model.bi.widget.Metric();
        targetItem.setTableName(metricModel.getDefault_table());
        targetItem.setName(context.getFieldInfo(metricModel.getDefault_table(), metricModel.getTable_field()).getTransferName());
        copyItem.setTargetItem(targetItem);
        copyItem.setName(name);
        com.solberix.plugin.conversation.model.bi.widget.Metric copyItemMetric = new com.solberix.plugin.conversation.model.bi.widget.Metric();
        copyItemMetric.setTableName(targetItem.getTableName());
        copyItemMetric.setName(name);
        SelectItem selectItem = new SelectItem();
        // The copy behaviour is queued before the conditions, because the conditions refer to the
        // copy by its name.
        selectItem.addPreprocessingBehaviour(copyItem);
        selectItem.addPreprocessingBehaviours(getMetricConditions(name, intentModel, context));
        selectItem.setItem(copyItemMetric);
        return selectItem;
    }

    private SelectItem handleCount(Count count, String name, DateConditionFilter intentModel, ParserContext context) {
        CopyItem copyItem = new CopyItem();
        DimensionModel dimension = count.getDimension();
        CountMetric targetItem = new CountMetric();
        targetItem.setTableName(count.getDefault_table());
        targetItem.setName("记录数");
        // A count without a dimension leaves the dimension null on both the target and the copy.
        targetItem.setDimension(dimension == null ? null : dimension.getTable_field());
        copyItem.setTargetItem(targetItem);
        copyItem.setName(name);
        CountMetric copyItemMetric = new CountMetric();
        copyItemMetric.setTableName(targetItem.getTableName());
        copyItemMetric.setName(name);
        copyItemMetric.setDimension(targetItem.getDimension());
        SelectItem selectItem = new SelectItem();
        selectItem.addPreprocessingBehaviour(copyItem);
        selectItem.addPreprocessingBehaviours(getMetricConditions(name, intentModel, context));
        selectItem.setItem(copyItemMetric);
        return selectItem;
    }

    // 每个操作符对应比较维度列表中相邻的两个维度
    private List<AddMetricCondition> getMetricConditions(String name, DateConditionFilter intentModel, ParserContext context) {
        // Repeats the guard in parse so the method also returns an empty list when called on its
        // own.
        if (CollectionUtils.isEmpty(intentModel.getCompare_dimension_list())
                || CollectionUtils.isEmpty(intentModel.getOperator_list())) {
            return Collections.emptyList();
        }
        List<AddMetricCondition> metricConditions = new ArrayList<>();
        for (int i = 0; i < intentModel.getOperator_list().size(); i++) {
            String operator = intentModel.getOperator_list().get(i);
            // Operator i uses dimensions 2i and 2i+1; for example, two operators pair dimensions 0
            // with 1 and 2 with 3. The dimension list must hold at least twice as many entries as
            // operators, or get throws IndexOutOfBoundsException; any extra dimensions are
            // ignored.
            DimensionModel left = intentModel.getCompare_dimension_list().get(i * 2);
            DimensionModel right = intentModel.getCompare_dimension_list().get(i * 2 + 1);
            AddMetricCondition condition = constructAddMetricCondition(left, right, operator, context);
            condition.setName(name);
            // The field ids are listed in left then right order, matching the ids placed in the
            // formula.
            condition.setFieldIds(Arrays.asList(
                    getFieldInfo(left, context),
                    getFieldInfo(right, context)
            ));
            metricConditions.add(condition);
        }
        return metricConditions;
    }

    private AddMetricCondition constructAddMetricCondition(DimensionModel left, DimensionModel right, String operator, ParserContext context) {
        AddMetricCondition addMetricCondition = new AddMetricCondition();
        // For example, operator ">" with left id a and right id b yields "${a} > ${b}".
        String formula = String.format("${%s} %s ${%s}", getFieldInfo(left, context), operator, getFieldInfo(right, context));
        addMetricCondition.setFormula(formula);
        return addMetricCondition;
    }

    /**
     * Looks up the field by the dimension's default table and table field, and returns its id
     * rather than the transfer name used for item names.
     */
    private String getFieldInfo(DimensionModel dimension, ParserContext context) {
        TableFieldInfo fieldInfo = context.getFieldInfo(dimension.getDefault_table(), dimension.getTable_field());
        return fieldInfo.getId();
    }
}
