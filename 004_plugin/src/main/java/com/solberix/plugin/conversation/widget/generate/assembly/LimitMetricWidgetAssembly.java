/*
 * Applies a LimitMetric behaviour to a table widget by attaching a top-N or bottom-N number filter
 * to the current item's measure entry. The behaviour's isMax flag picks top or bottom, and its
 * limit becomes the filter value. assemble first appends the current item id to the widget's
 * result filter. It then takes one of three paths by the current item's field type. A metric or
 * calculated item is limited by its own summary and calculation taken from the global
 * CalculateMetric, while a dimension or date item gets a filter aimed at the group id of the
 * metric named in the behaviour. Group ids follow a type-dependent format, built in assemble and
 * again in buildLimitedMetricGroupId.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.filter.number.AbstractNumberFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberBottomNFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberTopNFilterBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.CountMetric;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.LimitMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext.CurrentItemContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Marked AutoBind and holds no fields, so each call works only on the widget and current item
 * reached through the context passed in.
 */
@AutoBind
public class LimitMetricWidgetAssembly implements BehaviourWidgetAssembly<LimitMetric> {

    /**
     * Entry point for one LimitMetric. It reads the widget's measures and result filter and
     * changes them in place; the helpers below add or update filter entries inside the matching
     * measure's group map.
     */
    @Override
    public void assemble(WidgetGenerationContext context, LimitMetric behaviour, ChartType chartType) {
        TableWidgetBean widget = context.getWidget();
        Optional<CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        // Without a current item context the call returns before touching the widget, so not even
        // the result filter gains an id.
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        CurrentItemContext currentItemContext = currentItemContextOptional.get();
        List<WidgetMeasureBean> widgetMeasures = widget.getWidgetMeasures();
        TableFieldInfo currentItemTableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        Metric metric = behaviour.getMetric();
        List<String> resultFilter = widget.getResultFilter();
        String itemId = currentItemContext.getCurrentItemId();
        // The item id is appended before any type check or lookup, so it stays in the result
        // filter even when a later step logs an error and returns.
        resultFilter.add(itemId);
        //先处理字段指标的
        if (SchemaUtil.isMetricOrCalculate(currentItemTableFieldInfo.getType())) {
            GlobalBehaviour currentGlobalBehaviour = currentItemContext.getCurrentGlobalBehaviour();
            // Only the first CalculateMetric among the global behaviour's analysis behaviours is
            // used; it supplies the aggregate and compute types for the item's own measure.
            Optional<AnalysisBehaviour> analysisBehaviourOptional = currentGlobalBehaviour.getAnalysisBehaviours().stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
            if (!analysisBehaviourOptional.isPresent()) {
                FineLoggerFactory.getLogger().error("The CalculateMetric is not found, cannot limit the metric field");
                return;
            }
            CalculateMetric calculateMetric = (CalculateMetric) analysisBehaviourOptional.get();
            int summaryType = WidgetGeneratorUtils.transferAggregateTypeToSummaryType(calculateMetric.getAggregateType());
            int calculateType = WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute());
            // The id the filter targets is built from the current field itself, because in this
            // path the limited value is the item's own summary.
            String limitedMetricGroupId = WidgetGeneratorUtils.buildGroupId(currentItemTableFieldInfo.getId(), summaryType, calculateType, true);
            processLimitCurrentMetric(behaviour, widgetMeasures, currentItemTableFieldInfo, summaryType, calculateType, currentItemContext, limitedMetricGroupId);
        } else {
            //处理挂在维度或者日期上面的
            CalculateMetric calculateMetric = behaviour.getCalculateMetric();
            // In this path the metric and its CalculateMetric come from the LimitMetric behaviour
            // rather than from the global behaviour, and both are required.
            if (metric == null || calculateMetric == null) {
                FineLoggerFactory.getLogger().error("The metric or CalculateMetric is null, cannot limit the metric field");
                return;
            }
            Optional<TableFieldInfo> tableFieldInfoOptional;
            // A CountMetric is resolved by table, name and its dimension; any other metric is
            // resolved by table and name only.
            if (metric instanceof CountMetric) {
                tableFieldInfoOptional = context.getTableFieldInfoOfCountMetric(metric.getTableName(), metric.getName(), ((CountMetric) metric).getDimension());
            } else {
                tableFieldInfoOptional = context.getTableFieldInfoByName(metric.getTableName(), metric.getName());
            }

            if (!tableFieldInfoOptional.isPresent()) {
                FineLoggerFactory.getLogger().error("The metric field is not found in the table, cannot limit the metric field");
                return;
            }
            TableFieldInfo metricTableFieldInfo = tableFieldInfoOptional.get();
            int summaryType = WidgetGeneratorUtils.transferAggregateTypeToSummaryType(calculateMetric.getAggregateType());
            int calculateType = WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute());
            String limitedMetricGroupId;
            // Counter fields get "<count field id>_<field id>_<calculateType>". The count field id
            // is rebuilt from the field's table and the literal "count-field-id", and summaryType
            // is not part of the id. For a field "F" with calculateType 3 this gives "<count field
            // id>_F_3".
            if (SchemaUtil.isCounter(metricTableFieldInfo.getType())) {
                String tableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(metricTableFieldInfo.getId());
                String countFieldId = ServiceFieldIdUtils.createFineFieldId(tableId, "count-field-id");
                limitedMetricGroupId = countFieldId + "_" + metricTableFieldInfo.getId() + "_" + calculateType;
            } else if (metricTableFieldInfo.getType() == 100 || metricTableFieldInfo.getType() == 101) {
                limitedMetricGroupId = metricTableFieldInfo.getId() + "_" + "TOTAL_ROWS" + "_" + calculateType;
            } else {
                limitedMetricGroupId = WidgetGeneratorUtils.buildGroupId(metricTableFieldInfo.getId(), summaryType, calculateType, true);
            }
            // An item that is neither a dimension nor a date gets no filter here, only the
            // result-filter entry added above.
            if (SchemaUtil.isDimension(currentItemTableFieldInfo.getType())) {
                processAttachDimension(behaviour, widgetMeasures, currentItemTableFieldInfo, currentItemContext, limitedMetricGroupId);
            } else if (SchemaUtil.isDate(currentItemTableFieldInfo.getType())) {
                // This call gets the metric field and types instead of limitedMetricGroupId and
                // rebuilds the id in the same type-dependent format.
                processAttachDateDimension(behaviour, widgetMeasures, currentItemTableFieldInfo, currentItemContext, metricTableFieldInfo, summaryType, calculateType);
            }
        }

    }

    /**
     * Walks every measure whose id equals the current field id and drills down to group["summary_"
     * + summaryType].cal["cal_" + calculateType]. For summaryType 2 and calculateType 0 the keys
     * are "summary_2" and "cal_0". No entries are created: a missing group map or summary entry is
     * logged, and a missing cal map or cal entry leaves the filter unset.
     */
    private static void processLimitCurrentMetric(LimitMetric behaviour, List<WidgetMeasureBean> widgetMeasures, TableFieldInfo currentItemTableFieldInfo, int summaryType, int calculateType, CurrentItemContext currentItemContext, String limitedMetricGroupId) {
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            if (StringUtils.equals(widgetMeasure.getId(), currentItemTableFieldInfo.getId())) {
                Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
                if (group == null) {
                    FineLoggerFactory.getLogger().error("The metric summaryKey is not found in the table, cannot limit the metric field");
                    continue;
                }
                String summaryKey = "summary_" + summaryType;
                FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get(summaryKey);
                if (fieldGroupMeasuresValue != null) {
                    Map<String, FieldGroupMeasuresValue> cal = fieldGroupMeasuresValue.getCal();
                    if (cal != null) {
                        FieldGroupMeasuresValue calMeasureValue = cal.get("cal_" + calculateType);
                        // A new filter object is built for each matching measure, so two matching
                        // measures never share one filter instance.
                        AbstractNumberFilterBean<?> filterBean = createTopNFilterBean(behaviour);
                        filterBean.setId(currentItemContext.getCurrentItemId());
                        int limit = behaviour.getLimit();
                        setTopNFilterValue(filterBean, limit);
                        // Filter level 2 is set identically in all three attach paths.
                        filterBean.setFilterLevel(2);
                        filterBean.setTargetId(limitedMetricGroupId);
                        if (calMeasureValue != null) {
                            calMeasureValue.setFilter(filterBean);
                        }
                    }
                } else {
                    FineLoggerFactory.getLogger().error("The metric summaryKey is not found in the table, cannot limit the metric field");
                }
            }
        }
    }

    /**
     * Like processAttachDimension, but with one group key taken from the TransferTimeDimension's
     * time unit. The target id is rebuilt from the metric field and the two types passed in.
     */
    private static void processAttachDateDimension(LimitMetric behaviour, List<WidgetMeasureBean> widgetMeasures, TableFieldInfo currentItemTableFieldInfo, CurrentItemContext currentItemContext, TableFieldInfo metricTableFieldInfo, int summaryType, int calculateType) {
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            if (StringUtils.equals(widgetMeasure.getId(), currentItemTableFieldInfo.getId())) {
                AbstractNumberFilterBean<?> filterBean = createTopNFilterBean(behaviour);
                filterBean.setId(currentItemContext.getCurrentItemId());
                int limit = behaviour.getLimit();
                setTopNFilterValue(filterBean, limit);
                filterBean.setFilterLevel(2);
                String limitedMetricGroupId = buildLimitedMetricGroupId(metricTableFieldInfo, summaryType, calculateType);
                filterBean.setTargetId(limitedMetricGroupId);
                Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
                List<AnalysisBehaviour> analysisBehaviours = currentItemContext.getCurrentGlobalBehaviour().getAnalysisBehaviours();
                Optional<AnalysisBehaviour> analysisBehaviourOptional = analysisBehaviours.stream().filter(analysisBehaviour -> analysisBehaviour instanceof TransferTimeDimension).findFirst();
                // Without a TransferTimeDimension the method returns at once, so no later matching
                // measure in the list is visited either.
                if (!analysisBehaviourOptional.isPresent()) {
                    return;
                }
                TransferTimeDimension transferTimeDimension = (TransferTimeDimension) analysisBehaviourOptional.get();
                int groupType = WidgetGeneratorUtils.transferGroupTypeFromTimeUnitType(transferTimeDimension.getTimeType());
                // The key is "group_" followed by the group type converted from the time unit, and
                // it must match the key under which the date grouping is stored on the measure.
                String groupKey = "group_" + groupType;
                // A missing group map is created and stored on the measure, and it gets one entry
                // marked as a dependent group that carries the filter. An existing map only has
                // its filter replaced when the key is already present; no new key is added.
                if (group == null) {
                    group = new HashMap<>();
                    widgetMeasure.setGroup(group);
                    FieldGroupMeasuresValue fieldGroupMeasuresValue = new FieldGroupMeasuresValue();
                    fieldGroupMeasuresValue.setDepGroup(true);
                    fieldGroupMeasuresValue.setFilter(filterBean);
                    group.put(groupKey, fieldGroupMeasuresValue);
                } else {
                    FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get(groupKey);
                    if (fieldGroupMeasuresValue != null) {
                        fieldGroupMeasuresValue.setFilter(filterBean);
                    }
                }
            }
        }
    }

    /**
     * Produces the same three id formats as the inline code in assemble, so both must change
     * together: counter, types 100 and 101 with TOTAL_ROWS, and buildGroupId for the rest.
     */
    private static String buildLimitedMetricGroupId(TableFieldInfo metricTableFieldInfo, int summaryType, int calculateType) {
        if (SchemaUtil.isCounter(metricTableFieldInfo.getType())) {
            String tableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(metricTableFieldInfo.getId());
            String countFieldId = ServiceFieldIdUtils.createFineFieldId(tableId, "count-field-id");
            return countFieldId + "_" + metricTableFieldInfo.getId() + "_" + calculateType;
        } else if (metricTableFieldInfo.getType() == 100 || metricTableFieldInfo.getType() == 101) {
            return metricTableFieldInfo.getId() + "_" + "TOTAL_ROWS" + "_" + calculateType;
        }
        return WidgetGeneratorUtils.buildGroupId(metricTableFieldInfo.getId(), summaryType, calculateType, true);
    }

    /**
     * Targets the metric's group id from a dimension item and always uses the three fixed keys
     * group_11, group_22 and group_23.
     */
    private static void processAttachDimension(LimitMetric behaviour, List<WidgetMeasureBean> widgetMeasures, TableFieldInfo currentItemTableFieldInfo, CurrentItemContext currentItemContext, String limitedMetricGroupId) {
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            if (StringUtils.equals(widgetMeasure.getId(), currentItemTableFieldInfo.getId())) {
                AbstractNumberFilterBean<?> filterBean = createTopNFilterBean(behaviour);
                filterBean.setId(currentItemContext.getCurrentItemId());
                int limit = behaviour.getLimit();
                setTopNFilterValue(filterBean, limit);
                filterBean.setFilterLevel(2);
                filterBean.setTargetId(limitedMetricGroupId);
                Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
                if (group == null) {
                    group = new HashMap<>();
                    widgetMeasure.setGroup(group);
                    // A single FieldGroupMeasuresValue instance is stored under all three keys, so
                    // a later change through one key shows under the other two.
                    FieldGroupMeasuresValue fieldGroupMeasuresValue = new FieldGroupMeasuresValue();
                    fieldGroupMeasuresValue.setDepGroup(true);
                    fieldGroupMeasuresValue.setFilter(filterBean);
                    group.put("group_11", fieldGroupMeasuresValue);
                    group.put("group_22", fieldGroupMeasuresValue);
                    group.put("group_23", fieldGroupMeasuresValue);
                } else {
                    // Apply the filter to every dimension group key that is present
                    FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get("group_11");
                    // One filterBean instance is shared by every existing entry it is set on.
                    if (fieldGroupMeasuresValue != null) {
                        fieldGroupMeasuresValue.setFilter(filterBean);
                    }
                    FieldGroupMeasuresValue fieldGroupMeasuresValue1 = group.get("group_22");
                    if (fieldGroupMeasuresValue1 != null) {
                        fieldGroupMeasuresValue1.setFilter(filterBean);
                    }
                    FieldGroupMeasuresValue fieldGroupMeasuresValue2 = group.get("group_23");
                    if (fieldGroupMeasuresValue2 != null) {
                        fieldGroupMeasuresValue2.setFilter(filterBean);
                    }
                }
            }
        }
    }

    @NotNull
    private static AbstractNumberFilterBean<?> createTopNFilterBean(LimitMetric behaviour) {
        // isMax true gives a top-N filter; false gives a bottom-N filter.
        return behaviour.isMax() ? new NumberTopNFilterBean() : new NumberBottomNFilterBean();
    }

    /**
     * Writes the limit as its decimal string, so 10 becomes "10", onto whichever of the two filter
     * types createTopNFilterBean returned. Any other subclass would be left without a value.
     */
    private static void setTopNFilterValue(AbstractNumberFilterBean<?> filterBean, int limit) {
        if (filterBean instanceof NumberTopNFilterBean) {
            ((NumberTopNFilterBean) filterBean).setFilterValue(String.valueOf(limit));
        } else if (filterBean instanceof NumberBottomNFilterBean) {
            ((NumberBottomNFilterBean) filterBean).setFilterValue(String.valueOf(limit));
        }
    }

    /**
     * Returns 4. SelectFilterItemWidgetAssembly returns -1 and adds the measure entries, keyed by
     * field id, that the helpers here search for.
     */
    @Override
    public int getAssembleOrder() {
        return 4;
    }

    /**
     * Binds this assembly to LimitMetric behaviours.
     */
    @Override
    public Class<LimitMetric> getBehaviourClass() {
        return LimitMetric.class;
    }
}
