/*
 * Applies a detail filter to the field chosen through SelectFilterItem, placing it differently by
 * field type. After finding or appending the widget measure with the field's id, metric and
 * calculated fields get the filter inside a nested map: the measure's group map holds a
 * "summary_<type>" entry, whose cal map holds a "cal_<type>" entry carrying the filter. The
 * summary and calculation types come from a CalculateMetric analysis behaviour when one is present
 * and from fixed values otherwise. Dimension and date fields instead set the filter as the
 * measure's detail filter and reset its group map.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.filter.AbstractFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@AutoBind
public class DetailFilterWidgetAssembly implements BehaviourWidgetAssembly<DetailFilter> {
    @Override
    public void assemble(WidgetGenerationContext context, DetailFilter behaviour, ChartType chartType) {
        // Without a current item there is no field to filter, so the widget is left unchanged.
        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        GlobalBehaviour globalBehaviour = currentItemContext.getCurrentGlobalBehaviour();
        // Other global behaviours are ignored.
        if (globalBehaviour instanceof SelectFilterItem) {
            SelectFilterItem selectFilterItem = (SelectFilterItem) globalBehaviour;
            TableWidgetBean currentWidget = context.getWidget();
            List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
            TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
            String fieldId = tableFieldInfo.getId();
            // Only the first measure whose id equals the field id is used.
            Optional<WidgetMeasureBean> optionalWidgetMeasureBean = widgetMeasures.stream().filter(widgetMeasureBean -> StringUtils.equals(widgetMeasureBean.getId(), fieldId)).findFirst();
            WidgetMeasureBean widgetMeasureBean;
            if (optionalWidgetMeasureBean.isPresent()) {
                widgetMeasureBean = optionalWidgetMeasureBean.get();
            } else {
                widgetMeasureBean = new WidgetMeasureBean();
                widgetMeasureBean.setId(fieldId);
                // The measure is appended before the type checks, so it is added even for a field
                // that matches none of the branches below.
                widgetMeasures.add(widgetMeasureBean);
            }
            if (SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType())) {
                Map<String, FieldGroupMeasuresValue> groupMap = widgetMeasureBean.getGroup();
                List<AnalysisBehaviour> analysisBehaviours = selectFilterItem.getAnalysisBehaviours();
                // Only the first CalculateMetric among the analysis behaviours decides the summary
                // and calculation types.
                Optional<AnalysisBehaviour> optionalCalculateMetric = analysisBehaviours.stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
                String summaryId;
                String calId;
                String targetId;
                if (optionalCalculateMetric.isPresent()) {
                    CalculateMetric calculateMetric = (CalculateMetric) optionalCalculateMetric.get();
                    int summaryType = WidgetGeneratorUtils.generateSummaryType(calculateMetric);
                    summaryId = "summary_" + summaryType;
                    int calculateType = WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute());
                    calId = "cal_" + calculateType;
                    // All three ids derive from the same two types: field "f1" with summary type 2
                    // and calculate type 1 gives "summary_2", "cal_1" and target id "f1_2_1".
                    targetId = fieldId + "_" + summaryType + "_" + calculateType;
                } else {
                    // Without a CalculateMetric, calculated fields use summary type -1 and other
                    // metrics 3, with calculation type 0, so a metric field "f1" gets "summary_3",
                    // "cal_0" and target "f1_3_0".
                    int summaryType = SchemaUtil.isCalculate(tableFieldInfo.getType()) ? -1 : 3;
                    summaryId = "summary_" + summaryType;
                    // 如果选择的是指标,直接将其计算方式设置为原始值
                    calId = "cal_" + 0;
                    targetId = fieldId + "_" + summaryType + "_" + 0;
                }
                // No group map yet: a new one holding just this summary entry is set on the
                // measure, then its cal map is filled.
                if (groupMap == null) {
                    groupMap = new HashMap<>();
                    FieldGroupMeasuresValue summaryMeasuresValue = new FieldGroupMeasuresValue();
                    groupMap.put(summaryId, summaryMeasuresValue);
                    widgetMeasureBean.setGroup(groupMap);
                    assembleSummaryMeasuresValue(behaviour, calId, summaryMeasuresValue, targetId);
                } else {
                    FieldGroupMeasuresValue summaryMeasuresValue;
                    // 如果存在对应的summaryType则将其沿用，此时需要在cal中加入对应的计算类型
                    if (groupMap.containsKey(summaryId)) {
                        summaryMeasuresValue = groupMap.get(summaryId);
                    } else {
                        // A missing summary entry is added next to the existing ones, which are
                        // left in place.
                        summaryMeasuresValue = new FieldGroupMeasuresValue();
                        groupMap.put(summaryId, summaryMeasuresValue);
                    }
                    assembleSummaryMeasuresValue(behaviour, calId, summaryMeasuresValue, targetId);
                }
            } else if (SchemaUtil.isDimension(tableFieldInfo.getType()) || SchemaUtil.isDate(tableFieldInfo.getType())) {
                // Fields that are neither metric, calculated, dimension nor date get only the
                // measure entry added above.
                handleDimensionFilter(behaviour, widgetMeasureBean, fieldId);
            }
        }
    }

    /**
     * 生成cal，并设置其中filter的targetId
     */
    private static void assembleSummaryMeasuresValue(DetailFilter behaviour, String calId, FieldGroupMeasuresValue summaryMeasuresValue, String targetId) {
        // With no cal map, one is created holding only calId. With an existing cal map, the entry
        // under calId, created when absent, receives the filter.
        if (summaryMeasuresValue.getCal() == null) {
            // A summary entry without a cal map receives a new map with this single calculation
            // entry.
            Map<String, FieldGroupMeasuresValue> calMap = new HashMap<>();
            summaryMeasuresValue.setCal(calMap);
            FieldGroupMeasuresValue calMeasureValue = new FieldGroupMeasuresValue();
            // repeatCal is set to false in both branches.
            calMeasureValue.setRepeatCal(false);
            FilterBean filterBean = behaviour.getFilterBean();
            ((AbstractFilterBean) filterBean).setTargetId(targetId);
            calMeasureValue.setFilter(filterBean);
            calMap.put(calId, calMeasureValue);
        } else {
            Map<String, FieldGroupMeasuresValue> calMap = summaryMeasuresValue.getCal();
            // An existing entry under calId has its filter replaced by this one rather than
            // combined with it.
            FieldGroupMeasuresValue calMeasureValue = calMap.computeIfAbsent(calId, key -> new FieldGroupMeasuresValue());
            calMeasureValue.setRepeatCal(false);
            FilterBean filterBean = behaviour.getFilterBean();
            ((AbstractFilterBean) filterBean).setTargetId(targetId);
            calMeasureValue.setFilter(filterBean);
        }
    }

    /**
     * 按维度情况进行过滤
     */
    private static void handleDimensionFilter(DetailFilter behaviour, WidgetMeasureBean widgetMeasureBean, String fieldId) {
        // 直接将维度当成一个外部定义的detail,然后按detail规则过滤
        FilterBean filterBean = behaviour.getFilterBean();
        ((AbstractFilterBean) filterBean).setFieldId(fieldId);
        // The filter becomes the measure's detail filter, keyed to the field through the field id
        // set just before.
        widgetMeasureBean.setDetailFilter(filterBean);
        // Only this field id is recorded as used by the detail filter.
        widgetMeasureBean.setDetailFilterUsedFieldIds(Collections.singleton(fieldId));
        // Replacing the group map with an empty one discards any summary or group entries written
        // earlier for this measure, including a date group filter.
        widgetMeasureBean.setGroup(new HashMap<>());
    }

    @Override
    public int getAssembleOrder() {
        // The same order value as DateGroupFilterWidgetAssembly.
        return 5;
    }

    @Override
    public Class<DetailFilter> getBehaviourClass() {
        return DetailFilter.class;
    }
}
