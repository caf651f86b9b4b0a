/*
 * Turns a calculation-comparison filter into one SelectItem per calculation of the current
 * intention. For each calculation, parse builds a copy of its metric under a fresh name through
 * handleMetricModel or handleCount. It then attaches conditions from getMetricConditions, which
 * pairs up compare calculations per operator and writes each pair as a formula over field ids via
 * constructAddMetricCondition and getFieldInfo. Metric copies also get a data-format analysis
 * behaviour when one applies. Intentions flagged as DC are rejected.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.widget.CountMetric;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AddMetricCondition;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CopyItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.CalculationConditionFilter;
import com.solberix.plugin.ai.base.model.intent.Count;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.exception.dc.DCQueryNotSupportedException;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionParserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Parser("CalculationConditionFilter")
public class CalculationConditionFilterParser implements QueryIntentModelParser<CalculationConditionFilter> {
    
    @Override
    public List<GlobalBehaviour> parse(CalculationConditionFilter intentModel, ParserContext context) {
        // Returns an empty result only when both lists are empty. With just one list empty,
        // parsing continues and each copy is selected with no conditions, because
        // getMetricConditions needs both lists.
        if (CollectionUtils.isEmpty(intentModel.getCompare_calculation_list())
                && CollectionUtils.isEmpty(intentModel.getOperator_list())) {
            return Collections.emptyList();
        }
        // Checked after the emptiness test, so an empty filter returns nothing even for a DC
        // intention.
        if(context.isDcIntention()){
            throw new DCQueryNotSupportedException();
        }
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        // Every calculation of the intention gets its own filtered copy, not only those in the
        // compare list.
        List<Calculation> calculationList = context.intention().getCalculation_list();
        for (Calculation calculation : calculationList) {
            // The random suffix keeps copies of two calculations with the same mention apart. This
            // one name links the CopyItem, the copied metric and each condition.
            String name = calculation.getDisplay_mention() + "-" + UUID.randomUUID();
            MetricBase metric = calculation.getMetric();
            if(metric instanceof MetricModel) {
                behaviours.add(handleMetricModel((MetricModel) metric, name, intentModel, context, calculation));
            } else if(metric instanceof Count) {
                behaviours.add(handleCount((Count) metric, name, intentModel, context));
            } else {
                // Any other metric type aborts the whole parse, not just this calculation.
                throw new UnsupportedOperationException("不支持的指标类型");
            }
        }
        return behaviours;
    }
    
    private SelectItem handleMetricModel(MetricModel metricModel, String name, CalculationConditionFilter intentModel, ParserContext context,
                                         Calculation calculation) {
        // The target metric points at the source field by its transfer name. The copy keeps the
        // target's table but takes the generated name. The SelectItem queues the CopyItem and then
        // the conditions as preprocessing, and selects the copy.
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
        addDataFormatIfNecessary(metricModel, context, calculation, selectItem);

        return selectItem;
    }

    /**
     * handleDataFormat fills a scratch CalculateMetric. It is attached as an analysis behaviour
     * only when a format was set, and dropped otherwise; counts skip this step.
     */
    private static void addDataFormatIfNecessary(MetricModel metricModel, ParserContext context, Calculation calculation, SelectItem selectItem) {
        CalculateMetric calculateMetric = new CalculateMetric();
        IntentionParserUtils.handleDataFormat(context, calculation, metricModel, null, calculateMetric);
        if (calculateMetric.getMetricDataFormat() != null) {
            selectItem.addAnalysisBehaviour(calculateMetric);
        }
    }

    private SelectItem handleCount(Count count, String name, CalculationConditionFilter intentModel, ParserContext context) {
        // Same shape as the metric branch, but the target is a CountMetric with the fixed name
        // "记录数". A missing dimension leaves both target and copy without one.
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
    
    private List<AddMetricCondition> getMetricConditions(String name, CalculationConditionFilter intentModel,
                                                         ParserContext context) {
        // Either list empty yields no conditions, leaving the copy unfiltered.
        if (CollectionUtils.isEmpty(intentModel.getCompare_calculation_list())
                || CollectionUtils.isEmpty(intentModel.getOperator_list())) {
            return Collections.emptyList();
        }
        List<AddMetricCondition> metricConditions = new ArrayList<>();
        // 每个运算符比较两个相邻的计算项
        for (int i = 0; i < intentModel.getOperator_list().size(); i++) {
            String operator = intentModel.getOperator_list().get(i);
            // Operator i consumes compare items 2i and 2i+1: operators [">", "<"] with
            // calculations [A, B, C, D] give "${idA} > ${idB}" and "${idC} < ${idD}". Items beyond
            // twice the operator count are ignored, and a shorter list throws
            // IndexOutOfBoundsException.
            Calculation left = intentModel.getCompare_calculation_list().get(i * 2);
            Calculation right = intentModel.getCompare_calculation_list().get(i * 2 + 1);
            AddMetricCondition condition = constructAddMetricCondition(left, right, operator, context);
            condition.setName(name);
            // Field ids are listed left then right, matching the formula's placeholders.
            condition.setFieldIds(Arrays.asList(getFieldInfo(left, context), getFieldInfo(right, context)));
            metricConditions.add(condition);
        }
        return metricConditions;
    }
    
    private AddMetricCondition constructAddMetricCondition(Calculation left, Calculation right, String operator,
                                                           ParserContext context) {
        AddMetricCondition addMetricCondition = new AddMetricCondition();
        String formula = String.format("${%s} %s ${%s}", getFieldInfo(left, context), operator, getFieldInfo(right, context));
        addMetricCondition.setFormula(formula);
        return addMetricCondition;
    }
    
    /**
     * Only MetricModel calculations can be compared. A Count in the compare list throws here,
     * although parse accepts Count as a selected calculation.
     */
    private String getFieldInfo(Calculation calculation, ParserContext context) {
        MetricBase metric = calculation.getMetric();
        if(metric instanceof MetricModel) {
            MetricModel metricModel = (MetricModel) metric;
            TableFieldInfo fieldInfo = context.getFieldInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            return fieldInfo.getId();
        }else {
            throw new UnsupportedOperationException("不支持的指标类型");
        }
    }

}
