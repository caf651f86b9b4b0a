/*
 * Applies a SortItem behaviour to the widget's measure groups in one of two modes. If the sort
 * item lists no dimensions, it chooses one from the global select behaviours, stores it on the
 * sort item and attaches the sort item to it in the context, writing no sort beans. Otherwise it
 * resolves the metric's table field and builds a sort-target group key from it. That key is
 * attached, with ascending or descending order, to the group entries of each listed dimension's
 * measure. Finally it marks the metric's own calculation entry with sort type 3 and the same key.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.sort.DimensionTargetSortBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.ai.base.model.bi.widget.CountMetric;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.Item;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SortItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class SortItemWidgetAssembly implements BehaviourWidgetAssembly<SortItem> {
    @Override
    public void assemble(WidgetGenerationContext context, SortItem sortItem, ChartType chartType) {
        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        CalculateMetric calculateMetric = sortItem.getCalculateMetric();
        TableWidgetBean currentWidget = context.getWidget();
        // Both types are converted up front because they feed the group key and the metric's
        // "summary_"/"cal_" lookup.
        int groupType = WidgetGeneratorUtils.transferAggregateTypeToSummaryType(calculateMetric.getAggregateType());
        int calculationType = WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute());

        List<Dimension> dimensions = sortItem.getDimensions();

        // No dimensions given: the sort dimension is inferred from the select behaviours instead.
        if (CollectionUtils.isEmpty(dimensions)) {
            List<GlobalBehaviour> allGlobalBehaviours = context.getAllGlobalBehaviours();

            // Dimensions that are filter selections are gathered so that selected dimensions which
            // are also filters can be passed over.
            List<Item> filterDimensions = allGlobalBehaviours.stream().filter(select -> select instanceof SelectFilterItem && select.getItem() instanceof Dimension).map(GlobalBehaviour::getItem).collect(Collectors.toList());
            List<GlobalBehaviour> selectItemDimensions = allGlobalBehaviours.stream().filter(select -> select instanceof SelectItem && select.getItem() instanceof Dimension).collect(Collectors.toList());

            // Prefers the first selected dimension that is not also a filter; equality decides
            // what counts as the same item.
            Optional<GlobalBehaviour> selectDimensionOptional = selectItemDimensions.stream().filter(select -> !filterDimensions.contains(select.getItem())).findFirst();
            if (selectDimensionOptional.isPresent()) {
                SelectItem selectItem = (SelectItem) selectDimensionOptional.get();
                Dimension dimension = (Dimension) selectItem.getItem();
                sortItem.setDimensions(Collections.singletonList(dimension));
                context.addAttachedAnalysisBehaviour(dimension, sortItem);
            } else {
                // If every selected dimension is also a filter, the first one is used; with no
                // selected dimension at all, nothing happens.
                if (selectItemDimensions.isEmpty()) {
                    return;
                }
                SelectItem selectItem = (SelectItem) selectItemDimensions.get(0);
                Dimension dimension = (Dimension) selectItem.getItem();
                sortItem.setDimensions(Collections.singletonList(dimension));
                context.addAttachedAnalysisBehaviour(dimension, sortItem);
            }
        } else {
            Metric metric = sortItem.getMetric();

            // Count metrics are resolved together with their dimension; an unresolved metric ends
            // the call with no sort applied.
            Optional<TableFieldInfo> metricTableFieldInfoByName = metric instanceof CountMetric
                    ? context.getTableFieldInfoOfCountMetric(metric.getTableName(), metric.getName(), ((CountMetric) metric).getDimension())
                    : context.getTableFieldInfoByName(metric.getTableName(), metric.getName());
            if (!metricTableFieldInfoByName.isPresent()) {
                return;
            }
            TableFieldInfo metricTableFieldInfo = metricTableFieldInfoByName.get();
            String metricId = metricTableFieldInfo.getId();

            String groupKey;

            // Three key formats are used. For a counter field it is the table's count field id,
            // the field id and the calculation type. For field types 100 or 101 it is the field
            // id, "TOTAL_ROWS" and the calculation type, so id "t.f" with calculation 0 gives
            // "t.f_TOTAL_ROWS_0". Any other field goes through buildGroupId.
            if (SchemaUtil.isCounter(metricTableFieldInfo.getType())) {
                String tableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(metricTableFieldInfo.getId());
                String countFieldId = ServiceFieldIdUtils.createFineFieldId(tableId, "count-field-id");
                groupKey = countFieldId + "_" + metricTableFieldInfo.getId() + "_" + calculationType;
            } else if (metricTableFieldInfo.getType() == 100 || metricTableFieldInfo.getType() == 101) {
                groupKey = metricTableFieldInfo.getId() + "_" + "TOTAL_ROWS" + "_" + calculationType;
            } else {
                groupKey = WidgetGeneratorUtils.buildGroupId(metricTableFieldInfo.getId(), groupType, calculationType, true);
            }


            // Each listed dimension is resolved by table and name; unresolved ones are skipped.
            for (Dimension dimension : sortItem.getDimensions()) {
                Optional<TableFieldInfo> dimensionTableFieldInfoByName = context.getTableFieldInfoByName(dimension.getTableName(), dimension.getName());
                if (!dimensionTableFieldInfoByName.isPresent()) {
                    continue;
                }
                TableFieldInfo dimensionTableFieldInfo = dimensionTableFieldInfoByName.get();
                String dimensionTableFieldInfoId = dimensionTableFieldInfo.getId();

                List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
                for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
                    // A fresh sort bean is built for every matching measure, each carrying the
                    // same sort target.
                    if (StringUtils.equals(widgetMeasure.getId(), dimensionTableFieldInfoId)) {
                        DimensionTargetSortBean dimensionTargetSortBean = new DimensionTargetSortBean();
                        dimensionTargetSortBean.setSortTarget(groupKey);
                        // Ascending maps to sort type 0, descending to 1.
                        dimensionTargetSortBean.setType(sortItem.isAsc() ? 0 : 1);

                        // Only dimension and date fields receive a sort; any other field type gets
                        // nothing here.
                        if (SchemaUtil.isDimension(dimensionTableFieldInfo.getType())) {
                            addSortWhenDimension(widgetMeasure, dimensionTargetSortBean);
                        } else if (SchemaUtil.isDate(dimensionTableFieldInfo.getType())) {
                            addSortWhenDate(widgetMeasure, currentItemContext, dimensionTargetSortBean);
                        }

                    }

                }

            }

            // Runs after the dimension loop and marks the metric's own measure as sorted by the
            // same group key.
            List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
            for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
                if (StringUtils.equals(widgetMeasure.getId(), metricId)) {
                    addSortWhenMetric(widgetMeasure, groupType, calculationType, groupKey);
                }
            }

        }
    }

    /**
     * Acts only when the current global behaviour carries a TransferTimeDimension; the first one
     * found picks the "group_" key through its converted time unit. If that entry is absent,
     * nothing is set.
     */
    private static void addSortWhenDate(WidgetMeasureBean widgetMeasure, WidgetGenerationContext.CurrentItemContext currentItemContext, DimensionTargetSortBean dimensionTargetSortBean) {
        Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
        Optional<AnalysisBehaviour> transferTimeDimensionOptional = currentItemContext.getCurrentGlobalBehaviour().getAnalysisBehaviours().stream().filter(analysisBehaviour -> analysisBehaviour instanceof TransferTimeDimension).findFirst();
        if (transferTimeDimensionOptional.isPresent()) {
            TransferTimeDimension transferTimeDimension = (TransferTimeDimension) transferTimeDimensionOptional.get();
            String dateDimensionGroupKey = "group_" + WidgetGeneratorUtils.transferGroupTypeFromTimeUnitType(transferTimeDimension.getTimeType());
            FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get(dateDimensionGroupKey);
            if (fieldGroupMeasuresValue != null) {
                fieldGroupMeasuresValue.setSort(dimensionTargetSortBean);
            }
        }
    }

    /**
     * Follows "summary_" plus the group type and then "cal_" plus the calculation type. It sets
     * sort type 3 on that entry, with the group key as sort target.
     */
    private static void addSortWhenMetric(WidgetMeasureBean widgetMeasure, int groupType, int calculationType, String groupKey) {
        // 按上述指标排序
        Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
        FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get("summary_" + groupType);
        if (fieldGroupMeasuresValue != null) {
            Map<String, FieldGroupMeasuresValue> cal = fieldGroupMeasuresValue.getCal();
            FieldGroupMeasuresValue calFieldGroupMeasuresValue = cal.get("cal_" + calculationType);
            if (calFieldGroupMeasuresValue != null) {
                DimensionTargetSortBean sortBean = new DimensionTargetSortBean();
                sortBean.setType(3);
                sortBean.setSortTarget(groupKey);
                calFieldGroupMeasuresValue.setSort(sortBean);
            }
        }
    }

    /**
     * Each of "group_11", "group_22" and "group_23" that exists receives the same sort bean
     * instance, independently of the others.
     */
    private static void addSortWhenDimension(WidgetMeasureBean widgetMeasure, DimensionTargetSortBean dimensionTargetSortBean) {
        Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
        FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get("group_11");
        if (fieldGroupMeasuresValue != null) {

            fieldGroupMeasuresValue.setSort(dimensionTargetSortBean);
        }
        FieldGroupMeasuresValue fieldGroupMeasuresValue2 = group.get("group_22");
        if (fieldGroupMeasuresValue2 != null) {

            fieldGroupMeasuresValue2.setSort(dimensionTargetSortBean);
        }
        FieldGroupMeasuresValue fieldGroupMeasuresValue3 = group.get("group_23");
        if (fieldGroupMeasuresValue3 != null) {

            fieldGroupMeasuresValue3.setSort(dimensionTargetSortBean);
        }
    }

    @Override
    public int getAssembleOrder() {
        // Returns 3 as this assembly's order value, compared with the values other assemblies
        // return.
        return 3;
    }

    @Override
    public Class<SortItem> getBehaviourClass() {
        return SortItem.class;
    }
}
