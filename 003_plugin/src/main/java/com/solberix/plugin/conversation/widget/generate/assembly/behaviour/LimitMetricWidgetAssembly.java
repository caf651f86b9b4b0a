/*
 * Turns a LimitMetric behaviour into a top-N or bottom-N number filter on the widget held by the
 * generation context. assemble reads the current item and adds its id to the widget's result
 * filter. If the item is itself a metric or calculated field, processLimitCurrentMetric puts the
 * filter under that measure's own summary and calculation entry. Otherwise a group id for the
 * limited metric is built from the behaviour's own Metric and CalculateMetric, and the filter is
 * attached to the group entries of the matching dimension or date measure. Each filter carries the
 * current item id, the limit as text, a filter level and that group id as its target.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.behaviour;

import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.filter.number.AbstractNumberFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberBottomNFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.number.NumberTopNFilterBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.model.bi.widget.CountMetric;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.LimitMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.BehaviourWidgetAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps no state of its own; all input comes from the context and the behaviour, and all output is
 * written into the widget beans in place.
 */
@AutoBind
public class LimitMetricWidgetAssembly implements BehaviourWidgetAssembly<LimitMetric> {
    /**
     * Every missing piece (no current item, no CalculateMetric, null metric, unknown field) ends
     * in an early return, and the widget keeps whatever was changed before that point.
     */
    @Override
    public void assemble(WidgetGenerationContext context, LimitMetric limitMetric, ChartType chartType) {
        TableWidgetBean widget = context.getWidget();
        // 当前维表
        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        // With no current item nothing is touched, not even the result filter.
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        List<WidgetMeasureBean> widgetMeasures = widget.getWidgetMeasures();
        TableFieldInfo currentItemTableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        Metric metric = limitMetric.getMetric();
        List<String> resultFilter = widget.getResultFilter();
        String itemId = currentItemContext.getCurrentItemId();
        // No null check is made here, so the widget must already hold a result filter list when
        // this runs; SelectFilterItemWidgetAssembly.setResultFilter is one place that creates it.
        resultFilter.add(itemId);
        // 针对顶部的限制条件直接可以找到相关的指标
        if (SchemaUtil.isMetricOrCalculate(currentItemTableFieldInfo.getType())) {
            GlobalBehaviour currentGlobalBehaviour = currentItemContext.getCurrentGlobalBehaviour();
            // Only the first CalculateMetric among the global behaviours is used; any later ones
            // are ignored.
            Optional<AnalysisBehaviour> analysisBehaviourOptional = currentGlobalBehaviour.getAnalysisBehaviours().stream().filter(analysisBehaviour ->
                    analysisBehaviour instanceof CalculateMetric).findFirst();
            if (!analysisBehaviourOptional.isPresent()) {
                FineLoggerFactory.getLogger().error("The CalculateMetric is not found, cannot limit the metric field");
                return;
            }
            CalculateMetric calculateMetric = (CalculateMetric) analysisBehaviourOptional.get();
            // Both codes feed the group id built in processLimitCurrentMetric and the measure keys
            // that locate the filter.
            int summaryType = WidgetGeneratorUtils.transferAggregateTypeToSummaryType(calculateMetric.getAggregateType());
            int calculateType = WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute());
            // 针对顶部字段本身的限制条件
            processLimitCurrentMetric(limitMetric, widgetMeasures, currentItemTableFieldInfo, summaryType, calculateType, currentItemContext);
        } else {
            // 针对其他的字段限制条件
            // 包括别的表或者本表的衍生指标
            CalculateMetric calculateMetric = limitMetric.getCalculateMetric();
            if (metric == null || calculateMetric == null) {
                FineLoggerFactory.getLogger().error("The metric or CalculateMetric is null, cannot limit the metric field");
                return;
            }
            // A CountMetric is looked up with its dimension as well as its table and name; any
            // other metric is looked up by table and name only.
            Optional<TableFieldInfo> tableFieldInfoOptional = metric instanceof CountMetric ?
                    context.getTableFieldInfoOfCountMetric(metric.getTableName(), metric.getName(), ((CountMetric) metric).getDimension()) :
                    context.getTableFieldInfoByName(metric.getTableName(), metric.getName());
            if (!tableFieldInfoOptional.isPresent()) {
                FineLoggerFactory.getLogger().error("The metric field is not found in the table, cannot limit the metric field");
                return;
            }
            TableFieldInfo metricTableFieldInfo = tableFieldInfoOptional.get();
            int summaryType = WidgetGeneratorUtils.transferAggregateTypeToSummaryType(calculateMetric.getAggregateType());
            int calculateType = WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute());
            String limitedMetricGroupId;
            // Three group id forms: counter fields give
            // "<countFieldId>_<fieldId>_<calculateType>"; types 100 and 101 give
            // "<fieldId>_TOTAL_ROWS_<calculateType>", e.g. id "F" and calculateType 0 give
            // "F_TOTAL_ROWS_0"; every other type uses buildGroupId.
            if (SchemaUtil.isCounter(metricTableFieldInfo.getType())) {
                String tableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(metricTableFieldInfo.getId());
                String countFieldId = ServiceFieldIdUtils.createFineFieldId(tableId, "count-field-id");
                limitedMetricGroupId = countFieldId + "_" + metricTableFieldInfo.getId() + "_" + calculateType;
            } else if (metricTableFieldInfo.getType() == 100
                    || metricTableFieldInfo.getType() == 101) {
                limitedMetricGroupId = metricTableFieldInfo.getId() + "_" + "TOTAL_ROWS" + "_" + calculateType;
            } else {
                limitedMetricGroupId = WidgetGeneratorUtils.buildGroupId(metricTableFieldInfo.getId(), summaryType, calculateType, true);
            }
            // 执行过滤的过滤等级
            int filterLevel = getFilterLevel(context.getCurrentIntention());
            // Only dimension and date items get a filter; for any other type the widget changes
            // only by the result filter entry added above.
            if (SchemaUtil.isDimension(currentItemTableFieldInfo.getType())) {
                // 离散型的维度条件
                processAttachDimension(limitMetric, widgetMeasures, currentItemTableFieldInfo, currentItemContext, limitedMetricGroupId, filterLevel);
            } else if (SchemaUtil.isDate(currentItemTableFieldInfo.getType())) {
                // 时间序列
                processAttachDateDimension(limitMetric, widgetMeasures, currentItemTableFieldInfo, currentItemContext, limitedMetricGroupId, filterLevel);
            }
        }

    }

    // 针对字段本身作为指标字段的限制条件，如计数字段
    private static void processLimitCurrentMetric(LimitMetric limitMetric, List<WidgetMeasureBean> widgetMeasures, TableFieldInfo metricTableFieldInfo,
                                                  int summaryType, int calculateType, WidgetGenerationContext.CurrentItemContext currentItemContext) {
        // The metric is only checked for null here; the group id and keys come from
        // metricTableFieldInfo.
        Metric metric = limitMetric.getMetric();
        if (metric == null) {
            FineLoggerFactory.getLogger().error("The metric is null, cannot limit the metric field");
            return;
        }
        String limitedMetricGroupId;
        String measureKey;
        // Uses the same three-way group id as assemble and also picks the measure key:
        // "counterDep_<fieldId>", "counterDep_TOTAL_ROWS", or "summary_<summaryType>", e.g.
        // summaryType 2 gives "summary_2".
        if (SchemaUtil.isCounter(metricTableFieldInfo.getType())) {
            String tableId = ServiceFieldIdUtils.getFineTableNameFromFineFieldId(metricTableFieldInfo.getId());
            String countFieldId = ServiceFieldIdUtils.createFineFieldId(tableId, "count-field-id");
            limitedMetricGroupId = countFieldId + "_" + metricTableFieldInfo.getId() + "_" + calculateType;
            measureKey = "counterDep_" + metricTableFieldInfo.getId();
        } else if (metricTableFieldInfo.getType() == 100
                || metricTableFieldInfo.getType() == 101) {
            limitedMetricGroupId = metricTableFieldInfo.getId() + "_" + "TOTAL_ROWS" + "_" + calculateType;
            measureKey = "counterDep_TOTAL_ROWS";
        } else {
            limitedMetricGroupId = WidgetGeneratorUtils.buildGroupId(metricTableFieldInfo.getId(), summaryType, calculateType, true);
            measureKey = "summary_" + summaryType;
        }
        // 遍历寻找被限制的字段本身即可
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            boolean limitMeasure = isLimitMeasure(widgetMeasure, metricTableFieldInfo);
            if (!limitMeasure) {
                continue;
            }
            Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
            if (group == null) {
                FineLoggerFactory.getLogger().error("The metric summaryKey is not found in the table, cannot limit the metric field");
                continue;
            }
            // The measure key entry and its "cal_<calculateType>" child are created when absent,
            // so the filter always has a place to go.
            FieldGroupMeasuresValue fieldGroupMeasuresValue = group.computeIfAbsent(measureKey, e -> new FieldGroupMeasuresValue());
            Map<String, FieldGroupMeasuresValue> cal = fieldGroupMeasuresValue.getCal() == null ? new HashMap<>() : fieldGroupMeasuresValue.getCal();
            FieldGroupMeasuresValue calMeasureValue = cal.computeIfAbsent("cal_" + calculateType, e -> new FieldGroupMeasuresValue());
            AbstractNumberFilterBean<?> filterBean = createTopNFilterBean(limitMetric);
            filterBean.setId(currentItemContext.getCurrentItemId());
            int limit = limitMetric.getLimit();
            setTopNFilterValue(filterBean, limit);
            // The level is fixed at 4 on this path, while the dimension and date paths use 2 or 3
            // from getFilterLevel.
            filterBean.setFilterLevel(4);
            filterBean.setTargetId(limitedMetricGroupId);
            calMeasureValue.setFilter(filterBean);
            fieldGroupMeasuresValue.setCal(cal);
        }
    }

    /**
     * Counter fields match when any group key, read after its first underscore, equals the field
     * id, e.g. "counterDep_F1" gives "F1". A key with no underscore is compared whole, since
     * indexOf returns -1. Other fields match on the measure id.
     */
    private static boolean isLimitMeasure(WidgetMeasureBean widgetMeasureBean, TableFieldInfo metricTableFieldInfo) {
        if (SchemaUtil.isCounter(metricTableFieldInfo.getType())) {
            return widgetMeasureBean.getGroup() != null && widgetMeasureBean.getGroup().keySet().stream().anyMatch(g -> {
                String fieldId = g.substring(g.indexOf("_") + 1);
                return StringUtils.equals(fieldId, metricTableFieldInfo.getId());
            });
        }
        return StringUtils.equals(widgetMeasureBean.getId(), metricTableFieldInfo.getId());
    }

    /**
     * Only measures whose id equals the current item's field id are changed. The group key comes
     * from the TransferTimeDimension's time unit.
     */
    private static void processAttachDateDimension(LimitMetric limitMetric, List<WidgetMeasureBean> widgetMeasures, TableFieldInfo currentItemTableFieldInfo,
                                                   WidgetGenerationContext.CurrentItemContext currentItemContext, String limitedMetricGroupId, int filterLevel) {
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            if (StringUtils.equals(widgetMeasure.getId(), currentItemTableFieldInfo.getId())) {
                AbstractNumberFilterBean<?> filterBean = createTopNFilterBean(limitMetric);
                filterBean.setId(currentItemContext.getCurrentItemId());
                int limit = limitMetric.getLimit();
                setTopNFilterValue(filterBean, limit);
                filterBean.setFilterLevel(filterLevel);
                filterBean.setTargetId(limitedMetricGroupId);
                Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
                List<AnalysisBehaviour> analysisBehaviours = currentItemContext.getCurrentGlobalBehaviour().getAnalysisBehaviours();
                Optional<AnalysisBehaviour> analysisBehaviourOptional = analysisBehaviours.stream().filter(analysisBehaviour -> analysisBehaviour instanceof TransferTimeDimension).findFirst();
                if (!analysisBehaviourOptional.isPresent()) {
                    // This return ends the whole method, so later measures in the list are not
                    // visited either.
                    return;
                }
                TransferTimeDimension transferTimeDimension = (TransferTimeDimension) analysisBehaviourOptional.get();
                int groupType = WidgetGeneratorUtils.transferGroupTypeFromTimeUnitType(transferTimeDimension.getTimeType());
                // e.g. a groupType of 5 gives the key "group_5".
                String groupKey = "group_" + groupType;
                // A missing group map is created with one entry marked depGroup. An existing map
                // only gets the filter if the key is already present; no new key is added.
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
     * Works like the date path, but uses the three fixed keys group_11, group_22 and group_23
     * instead of one key derived from a time unit.
     */
    private static void processAttachDimension(LimitMetric limitMetric, List<WidgetMeasureBean> widgetMeasures, TableFieldInfo currentItemTableFieldInfo,
                                               WidgetGenerationContext.CurrentItemContext currentItemContext, String limitedMetricGroupId, int filterLevel) {
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            if (StringUtils.equals(widgetMeasure.getId(), currentItemTableFieldInfo.getId())) {
                AbstractNumberFilterBean<?> filterBean = createTopNFilterBean(limitMetric);
                filterBean.setId(currentItemContext.getCurrentItemId());
                int limit = limitMetric.getLimit();
                setTopNFilterValue(filterBean, limit);
                filterBean.setFilterLevel(filterLevel);
                filterBean.setTargetId(limitedMetricGroupId);
                Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();
                if (group == null) {
                    group = new HashMap<>();
                    widgetMeasure.setGroup(group);
                    FieldGroupMeasuresValue fieldGroupMeasuresValue = new FieldGroupMeasuresValue();
                    fieldGroupMeasuresValue.setDepGroup(true);
                    fieldGroupMeasuresValue.setFilter(filterBean);
                    // All three keys hold the same instance, so a later change through one key
                    // shows under the other two.
                    group.put("group_11", fieldGroupMeasuresValue);
                    group.put("group_22", fieldGroupMeasuresValue);
                    group.put("group_23", fieldGroupMeasuresValue);
                } else {
                    FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get("group_11");
                    if (fieldGroupMeasuresValue != null) {
                        fieldGroupMeasuresValue.setFilter(filterBean);
                    }
                    FieldGroupMeasuresValue fieldGroupMeasuresValue22 = group.get("group_22");
                    if (fieldGroupMeasuresValue22 != null) {
                        fieldGroupMeasuresValue22.setFilter(filterBean);
                    }
                    FieldGroupMeasuresValue fieldGroupMeasuresValue23 = group.get("group_23");
                    if (fieldGroupMeasuresValue23 != null) {
                        fieldGroupMeasuresValue23.setFilter(filterBean);
                    }
                }
            }
        }
    }

    @NotNull
    private static AbstractNumberFilterBean<?> createTopNFilterBean(LimitMetric limitMetric) {
        // isMax true gives a top-N filter, false a bottom-N filter.
        return limitMetric.isMax() ? new NumberTopNFilterBean() : new NumberBottomNFilterBean();
    }

    // 获取过滤的等级
    private static int getFilterLevel(Intention intention) {
        // The calculation list must be non-null; an empty list gives level 2.
        return intention.getCalculation_list()
                .stream()
                .anyMatch(c -> c.getCalc_date_range() != null) ? 3 : 2;
    }

    // 将值设置为过滤值
    private static void setTopNFilterValue(AbstractNumberFilterBean<?> filterBean, int limit) {
        // setFilterValue is reached through the subclasses, hence the casts; the limit is stored
        // as decimal text, e.g. 10 becomes "10".
        if (filterBean instanceof NumberTopNFilterBean) {
            ((NumberTopNFilterBean) filterBean).setFilterValue(String.valueOf(limit));
        } else if (filterBean instanceof NumberBottomNFilterBean) {
            ((NumberBottomNFilterBean) filterBean).setFilterValue(String.valueOf(limit));
        }
    }

    @Override
    public int getAssembleOrder() {
        // The order value of this assembly is 4.
        return 4;
    }

    @Override
    public Class<LimitMetric> getBehaviourClass() {
        return LimitMetric.class;
    }
}
