/*
 * Turns a group-by filter behaviour into a filter on the current item's widget measure. It acts
 * only when the current global behaviour is a select-filter item. It resolves the behaviour's
 * metric to a table field and finds or creates the measure keyed by the current dimension's field
 * id. It then builds a target id that names the metric and its calculation, and passes all of
 * these to the subclass through setFilterBean. With no current item context or an unresolvable
 * metric, the widget is left as it is.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.model.bi.widget.CountMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupByFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.Optional;

public abstract class AbstractGroupByFilterWidgetAssembly<T extends GroupByFilter> implements BehaviourWidgetAssembly<T>  {


    @Override
    public void assemble(WidgetGenerationContext context, T behaviour, ChartType chartType) {
        Optional<WidgetGenerationContext.CurrentItemContext> itemContextOptional = context.getCurrentItemContext();
        if (!itemContextOptional.isPresent()){
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = itemContextOptional.get();
        GlobalBehaviour globalBehaviour = currentItemContext.getCurrentGlobalBehaviour();
        if (globalBehaviour instanceof SelectFilterItem) {
            SelectFilterItem selectFilterItem = (SelectFilterItem) globalBehaviour;
            TableWidgetBean currentWidget = context.getWidget();
            List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
            TableFieldInfo dimension = currentItemContext.getCurrentItemTableFieldInfo();
            String dimensionId = dimension.getId();
            Optional<TableFieldInfo> tableFieldInfoByName;
            // A count metric is looked up with its counted dimension as an extra argument, while
            // every other metric is looked up by table name and field name only.
            if (behaviour.getMetric() instanceof CountMetric) {
                tableFieldInfoByName = context.getTableFieldInfoOfCountMetric(behaviour.getMetric().getTableName(), behaviour.getMetric().getName(), ((CountMetric) (behaviour.getMetric())).getDimension());
            } else {
                tableFieldInfoByName = context.getTableFieldInfoByName(behaviour.getMetric().getTableName(), behaviour.getMetric().getName());
            }
            if (!tableFieldInfoByName.isPresent()) {
                return;
            }
            TableFieldInfo metricField = tableFieldInfoByName.get();
            String metricId = metricField.getId();
            // A measure whose id equals the dimension's field id is reused; otherwise a new one
            // carrying only that id is appended, so the widget's measure list must accept
            // additions.
            Optional<WidgetMeasureBean> optionalWidgetMeasureBean = widgetMeasures.stream().filter(widgetMeasureBean -> StringUtils.equals(widgetMeasureBean.getId(), dimensionId)).findFirst();
            WidgetMeasureBean widgetMeasureBean;
            if (optionalWidgetMeasureBean.isPresent()) {
                widgetMeasureBean = optionalWidgetMeasureBean.get();
            } else {
                widgetMeasureBean = new WidgetMeasureBean();
                widgetMeasureBean.setId(dimensionId);
                widgetMeasures.add(widgetMeasureBean);
            }
            // getCalculateMetric is dereferenced without a check, so a group-by filter reaching
            // this point must carry a calculate metric.
            CalculateMetric calculateMetric = behaviour.getCalculateMetric();
            // 还需要处理一下计算
            int calculateType = WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute());
            String targetId;
            // Counter fields join the table's count-field id, the metric id and the calculation
            // type with underscores, e.g. countFieldId_metricId_calcType; fields of type 100 or
            // 101 give metricId_TOTAL_ROWS_calcType; any other field uses buildGroupId with the
            // summary type from the aggregate type, the calculation type and true.
            if (SchemaUtil.isCounter(metricField.getType())) {
                String tableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(metricField.getId());
                String countFieldId = ServiceFieldIdUtils.createFineFieldId(tableId, "count-field-id");
                targetId = countFieldId + "_" + metricId + "_" + calculateType;
            } else if(metricField.getType() == 100 || metricField.getType() == 101) {
                targetId = metricField.getId() + "_" + "TOTAL_ROWS" + "_" + calculateType;
            } else {
                targetId = WidgetGeneratorUtils.buildGroupId(metricId, WidgetGeneratorUtils.transferAggregateTypeToSummaryType(calculateMetric.getAggregateType()), calculateType, true);
            }
            setFilterBean(behaviour, widgetMeasureBean, targetId, context, selectFilterItem);
        }
    }

    /**
     * Subclass hook that writes the filter; the measure it receives is already part of the
     * widget's measure list, so changes made to it show up on the widget.
     */
    protected abstract void setFilterBean(GroupByFilter behaviour, WidgetMeasureBean widgetMeasureBean, String targetId, WidgetGenerationContext context, SelectFilterItem selectFilterItem);

    /**
     * Every group-by filter subclass shares the fixed assemble order 5, while
     * CalculateMetricAssembly uses 0.
     */
    @Override
    public int getAssembleOrder() {
        return 5;
    }
}
