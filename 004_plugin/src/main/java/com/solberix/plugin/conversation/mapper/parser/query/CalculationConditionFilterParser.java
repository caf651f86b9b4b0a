/*
 * Turns a CalculationConditionFilter intent into one selectable metric per calculation in the
 * context's intention, each carrying formula conditions built from pairs of compared calculations.
 * For every calculation, a CopyItem duplicates the source metric under a unique name,
 * AddMetricCondition behaviours attach to that same name, and the SelectItem selects the copy.
 * Plain metrics may also get a data-format analysis behaviour. Comparison operands resolve to
 * field ids through the context, and only plain metric models are accepted as operands.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionParserUtils;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AddMetricCondition;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CopyItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.CalculationConditionFilter;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Parser("CalculationConditionFilter")
public class CalculationConditionFilterParser implements QueryIntentModelParser<CalculationConditionFilter> {
    @Override
    public List<GlobalBehaviour> parse(CalculationConditionFilter intentModel, ParserContext context) {
        // Nothing is produced only when both lists are empty; if just one is empty the metrics are
        // still built, but getMetricConditions adds no conditions to them.
        if (CollectionUtils.isEmpty(intentModel.getCompare_calculation_list()) && CollectionUtils.isEmpty(intentModel.getOperator_list())) {
            return Collections.emptyList();
        }
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        List<Calculation> calculationList = context.intention().getCalculation_list();
        for (Calculation calculation : calculationList) {
            // The random UUID suffix keeps each copy distinct even when two calculations share a
            // display mention, e.g. "sales-<uuid>".
            String name = calculation.getDisplay_mention() + "-" + UUID.randomUUID();
            MetricBase metric = calculation.getMetric();
            if (metric instanceof MetricModel) {
                behaviours.add(handleMetricModel((MetricModel) metric, name, intentModel, context, calculation));
            } else if (metric instanceof Count) {
                behaviours.add(handleCount((Count) metric, name, intentModel, context));
            } else {
                // Any other metric type aborts the whole parse, so no partial list is returned.
                throw new UnsupportedOperationException("不支持的指标类型");
            }
        }
        return behaviours;
    }

    private SelectItem handleMetricModel(MetricModel metricModel, String name, CalculationConditionFilter intentModel, ParserContext context, Calculation calculation) {
        CopyItem copyItem = new CopyItem();
        Metric targetItem = new Metric();
        targetItem.setTableName(metricModel.getDefault_table());
        // The source field is looked up by default table and table field, and its transfer name
        // identifies the metric being copied.
        targetItem.setName(context.getFieldInfo(metricModel.getDefault_table(), metricModel.getTable_field()).getTransferName());
        copyItem.setTargetItem(targetItem);
        copyItem.setName(name);

        // The selected item refers to the copy by name in the same table, not to the original
        // field.
        Metric copyItemMetric = new Metric();
        copyItemMetric.setTableName(targetItem.getTableName());
        copyItemMetric.setName(name);

        SelectItem selectItem = new SelectItem();
        selectItem.addPreprocessingBehaviour(copyItem);
        // The conditions carry the copy's name, so they attach to the copy rather than to the
        // source field.
        selectItem.addPreprocessingBehaviours(getMetricConditions(name, intentModel, context));
        selectItem.setItem(copyItemMetric);

        addDataFormatIfNecessary(metricModel, context, calculation, selectItem);
        return selectItem;
    }

    private static void addDataFormatIfNecessary(MetricModel metricModel, ParserContext context, Calculation calculation, SelectItem selectItem) {
        // A scratch CalculateMetric receives whatever format handleDataFormat derives; it becomes
        // an analysis behaviour only when a format was set, otherwise it is discarded.
        CalculateMetric calculateMetric = new CalculateMetric();
        IntentionParserUtils.handleDataFormat(context, calculation, metricModel, null, calculateMetric);
        if (calculateMetric.getMetricDataFormat() != null) {
            selectItem.addAnalysisBehaviour(calculateMetric);
        }
    }

    private SelectItem handleCount(Count count, String name, CalculationConditionFilter intentModel, ParserContext context) {
        CopyItem copyItem = new CopyItem();
        DimensionModel dimension = count.getDimension();
        CountMetric targetItem = new CountMetric();
        targetItem.setTableName(count.getDefault_table());
        // The target uses a fixed name instead of a field lookup, and this path applies no data
        // format.
        targetItem.setName("记录数");
        // Without a dimension the count keeps a null dimension, and the copy below repeats
        // whatever the target holds.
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

    private List<AddMetricCondition> getMetricConditions(String name, CalculationConditionFilter intentModel, ParserContext context) {
        if (CollectionUtils.isEmpty(intentModel.getCompare_calculation_list()) || CollectionUtils.isEmpty(intentModel.getOperator_list())) {
            return Collections.emptyList();
        }
        List<AddMetricCondition> metricConditions = new ArrayList<>();
        // each operator compares a consecutive pair of calculations
        for (int i = 0; i < intentModel.getOperator_list().size(); i++) {
            String operator = intentModel.getOperator_list().get(i);
            // Operator i takes operands at indices 2i and 2i+1, e.g. operators [">", "<"] with
            // calculations [a, b, c, d] give a > b and c < d. The compare list needs at least
            // twice as many entries as operators, otherwise get throws IndexOutOfBoundsException.
            Calculation left = intentModel.getCompare_calculation_list().get(i * 2);
            Calculation right = intentModel.getCompare_calculation_list().get(i * 2 + 1);
            AddMetricCondition condition = constructAddMetricCondition(left, right, operator, context);
            condition.setName(name);
            // The field ids placed in the formula are also listed, left then right, as the
            // condition's fields.
            condition.setFieldIds(Arrays.asList(getFieldInfo(left, context), getFieldInfo(right, context)));
            metricConditions.add(condition);

        }
        return metricConditions;
    }

    private AddMetricCondition constructAddMetricCondition(Calculation left, Calculation right, String operator, ParserContext context) {
        AddMetricCondition addMetricCondition = new AddMetricCondition();
        // Each operand becomes a ${id} placeholder around the raw operator, e.g. "${f1} > ${f2}"
        // for field ids f1 and f2.
        String formula = String.format("${%s} %s ${%s}", getFieldInfo(left, context), operator, getFieldInfo(right, context));
        addMetricCondition.setFormula(formula);
        return addMetricCondition;
    }

    /**
     * Only MetricModel operands resolve to a field id; a Count here throws, so a count can head a
     * calculation but cannot be compared.
     */
    private String getFieldInfo(Calculation calculation, ParserContext context) {
        MetricBase metric = calculation.getMetric();
        if (metric instanceof MetricModel) {
            MetricModel metricModel = ((MetricModel) metric);
            TableFieldInfo fieldInfo = context.getFieldInfo(metricModel.getDefault_table(), metricModel.getTable_field());
            return fieldInfo.getId();
        }else {
            throw new UnsupportedOperationException("不支持的指标类型");
        }
    }
}
