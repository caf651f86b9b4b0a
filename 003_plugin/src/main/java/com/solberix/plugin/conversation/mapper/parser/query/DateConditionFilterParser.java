/*
 * Turns a dimension-comparison filter into one SelectItem per calculation of the current
 * intention. For each calculation, parse builds a copy of its metric or count under a fresh name.
 * getMetricConditions adds one condition per operator comparing two dimensions, written through
 * constructAddMetricCondition as a formula over the field ids that getFieldInfo resolves. Unlike
 * the calculation filter, no data format is added; intentions flagged as DC are rejected.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.widget.CountMetric;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddMetricCondition;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CopyItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Count;
import com.solberix.plugin.ai.base.model.intent.DateConditionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.exception.dc.DCQueryNotSupportedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Parser("DateConditionFilter")
public class DateConditionFilterParser implements QueryIntentModelParser<DateConditionFilter> {
    
    @Override
    public List<GlobalBehaviour> parse(DateConditionFilter intentModel, ParserContext context) {
        // Either list empty ends with no behaviours, so any item built below carries at least one
        // condition.
        if (CollectionUtils.isEmpty(intentModel.getOperator_list())
                || CollectionUtils.isEmpty(intentModel.getCompare_dimension_list())) {
            return Collections.emptyList();
        }
        // Tested after the emptiness check, so an empty filter returns nothing even for a DC
        // intention.
        if(context.isDcIntention()){
            throw new DCQueryNotSupportedException();
        }
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        // Each calculation of the intention is copied and filtered, whatever dimensions are
        // compared.
        List<Calculation> calculationList = context.intention().getCalculation_list();
        for (Calculation calculation : calculationList) {
            // The UUID suffix separates copies of calculations that share a mention. The same name
            // ties the CopyItem, the copied metric and every condition together.
            String name = calculation.getDisplay_mention() + "-" + UUID.randomUUID();
            MetricBase metric = calculation.getMetric();
            if(metric instanceof MetricModel) {
                behaviours.add(handleMetricModel((MetricModel) metric, name, intentModel, context));
            } else if(metric instanceof Count) {
                behaviours.add(handleCount((Count) metric, name, intentModel, context));
            } else {
                // Other metric types abort the whole parse.
                throw new UnsupportedOperationException("不支持的指标类型");
            }
        }
        return behaviours;
    }
    
    private SelectItem handleMetricModel(MetricModel metricModel, String name, DateConditionFilter intentModel, ParserContext context) {
        // The target metric names the source field by its transfer name. The copy keeps the table
        // but takes the generated name. The SelectItem selects the copy after queuing the CopyItem
        // and then the conditions.
        CopyItem copyItem = new CopyItem();
        Metric targetItem = new Metric();
        targetItem.setTableName(metricModel.getDefault_table());
        targetItem.setName(context.getFieldInfo(metricModel.getDefault_table(),
                metricModel.getTable_field()).getTransferName());
        copyItem.setTargetItem(targetItem);
        copyItem.setName(name);
        Metric copyItemMetric = new Metric();
        copyItemMetric.setTableName(targetItem.getTableName());
        copyItemMetric.setName(name);
        SelectItem selectItem = new SelectItem();
        selectItem.addPreprocessingBehaviour(copyItem);
        selectItem.addPreprocessingBehaviours(getMetricConditions(name, intentModel, context));
        selectItem.setItem(copyItemMetric);
        return selectItem;
    }
    
    private SelectItem handleCount(Count count, String name, DateConditionFilter intentModel, ParserContext context) {
        // The target is a CountMetric with the fixed name "记录数". The copy takes the same table and
        // dimension, and a null dimension stays null in both.
        CopyItem copyItem = new CopyItem();
        DimensionModel dimension = count.getDimension();
        CountMetric targetItem = new CountMetric();
        targetItem.setTableName(count.getDefault_table());
        targetItem.setName("记录数");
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
    
    private List<AddMetricCondition> getMetricConditions(String name, DateConditionFilter intentModel,
                                                         ParserContext context) {
        // Either list empty gives no conditions.
        if (CollectionUtils.isEmpty(intentModel.getCompare_dimension_list())
                || CollectionUtils.isEmpty(intentModel.getOperator_list())) {
            return Collections.emptyList();
        }
        List<AddMetricCondition> metricConditions = new ArrayList<>();
        // 每个运算符比较两个相邻的维度
        for (int i = 0; i < intentModel.getOperator_list().size(); i++) {
            String operator = intentModel.getOperator_list().get(i);
            // Operator i pairs dimensions 2i and 2i+1: operators ["="] with dimensions [D1, D2,
            // D3] give one condition "${idD1} = ${idD2}", and D3 is ignored. Fewer than two
            // dimensions per operator throws IndexOutOfBoundsException.
            DimensionModel left = intentModel.getCompare_dimension_list().get(i * 2);
            DimensionModel right = intentModel.getCompare_dimension_list().get(i * 2 + 1);
            AddMetricCondition condition = constructAddMetricCondition(left, right, operator, context);
            condition.setName(name);
            // Ids are listed left then right, as in the formula.
            condition.setFieldIds(Arrays.asList(getFieldInfo(left, context), getFieldInfo(right, context)));
            metricConditions.add(condition);
        }
        return metricConditions;
    }
    
    private AddMetricCondition constructAddMetricCondition(DimensionModel left, DimensionModel right, String operator,
                                                           ParserContext context) {
        AddMetricCondition addMetricCondition = new AddMetricCondition();
        // Each side is resolved to its field id, so the "${id} op ${id}" formula is built from
        // ids, not field names. The operator string is inserted unchanged.
        String formula = String.format("${%s} %s ${%s}", getFieldInfo(left, context), operator, getFieldInfo(right, context));
        addMetricCondition.setFormula(formula);
        return addMetricCondition;
    }
    
    /**
     * Dimensions are resolved by default table and table field. Unlike the calculation variant
     * there is no type check, so any dimension is accepted.
     */
    private String getFieldInfo(DimensionModel dimension, ParserContext context) {
        TableFieldInfo fieldInfo = context.getFieldInfo(dimension.getDefault_table(), dimension.getTable_field());
        return fieldInfo.getId();
    }
    
}
