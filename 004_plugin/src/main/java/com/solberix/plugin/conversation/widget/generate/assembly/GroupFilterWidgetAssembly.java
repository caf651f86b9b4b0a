/*
 * Applies a GroupFilter to the widget being generated, but only when the current item's global
 * behaviour is a SelectFilterItem. It finds the widget measure for the item's bound field, or
 * creates and appends one. Then it routes by field type. Dimension fields get the filter in three
 * fixed group keys. Metric or calculated fields get it in a nested summary-to-cal map. Counter
 * fields are matched to a measure by a group key, all others by measure id.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.solberix.utils.CollectionUtils;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 处理{@link GroupFilter}组装
 *
 */
@AutoBind
public class GroupFilterWidgetAssembly implements BehaviourWidgetAssembly<GroupFilter> {
    @Override
    public void assemble(WidgetGenerationContext context, GroupFilter behaviour, ChartType chartType) {
        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        // Without a current item there is no bound field, so nothing is assembled.
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        GlobalBehaviour globalBehaviour = currentItemContext.getCurrentGlobalBehaviour();
        // Any other global behaviour is ignored, and this check is what makes the SelectFilterItem
        // cast in handleMetricFilter valid.
        if (globalBehaviour instanceof SelectFilterItem) {
//            1. 获取当前动作项绑定的字段是什么
//            2. 根据当前动作项绑定的字段 生成相应的filter
            TableWidgetBean currentWidget = context.getWidget();
            List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
            TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
            String fieldId = tableFieldInfo.getId();
            //如果是计数字段要特殊处理
            Optional<WidgetMeasureBean> optionalWidgetMeasureBean;
            if (SchemaUtil.isCounter(tableFieldInfo.getType())) {
                // Worked example: key "counterDep_abc" yields "abc" after the first "_" and
                // matches fieldId "abc"; a key without "_" has indexOf -1, so the whole key is
                // compared.
                optionalWidgetMeasureBean = widgetMeasures.stream().filter(measure -> measure.getGroup() != null && measure.getGroup().keySet().stream().anyMatch(k -> StringUtils.equals(k.substring(k.indexOf("_") + 1), fieldId))).findFirst();
            } else {
                // Non-counter fields are matched only by measure id equal to the field id;
                // findFirst takes the earliest match.
                optionalWidgetMeasureBean = widgetMeasures.stream().filter(widgetMeasureBean -> StringUtils.equals(widgetMeasureBean.getId(), fieldId)).findFirst();
            }
            WidgetMeasureBean widgetMeasureBean;
            if (optionalWidgetMeasureBean.isPresent()) {
                widgetMeasureBean = optionalWidgetMeasureBean.get();
            } else {
                // A missing measure is created with the field id as its id and appended to the
                // widget's measure list.
                widgetMeasureBean = new WidgetMeasureBean();
                widgetMeasureBean.setId(fieldId);
                widgetMeasures.add(widgetMeasureBean);
            }

            //区分是维度还是指标
            if (SchemaUtil.isDimension(tableFieldInfo.getType())) {
                handleDimensionFilter(behaviour, widgetMeasureBean, fieldId);
            } else if (SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType())) {
                handleMetricFilter(behaviour, widgetMeasureBean, (SelectFilterItem) globalBehaviour, fieldId, tableFieldInfo);
            }
        }
    }

    /**
     * 处理指标字段的分组筛选
     *
     * @param behaviour
     * @param widgetMeasureBean
     * @param selectFilterItem
     * @param fieldId
     * @param tableFieldInfo
     */
    private static void handleMetricFilter(GroupFilter behaviour, WidgetMeasureBean widgetMeasureBean, SelectFilterItem selectFilterItem, String fieldId, TableFieldInfo tableFieldInfo) {
        // Builds three ids, places the filter under groupMap[summaryId].cal[calId], and uses
        // targetId as the filter target. Only the first CalculateMetric in the analysis behaviours
        // is used.
        Map<String, FieldGroupMeasuresValue> groupMap = widgetMeasureBean.getGroup();
        String summaryId;
        String calId;
        String targetId;
        List<AnalysisBehaviour> analysisBehaviours = selectFilterItem.getAnalysisBehaviours();
        Optional<AnalysisBehaviour> optionalCalculateMetric = analysisBehaviours.stream().filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric).findFirst();
        if (optionalCalculateMetric.isPresent()) {
            CalculateMetric calculateMetric = (CalculateMetric) optionalCalculateMetric.get();
            int summaryType = WidgetGeneratorUtils.generateSummaryType(calculateMetric);
            summaryId = "summary_" + summaryType;
            int calculateType = WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute());
            calId = "cal_" + calculateType;
            // Worked example: fieldId "f1", summaryType 2, calculateType 0 gives "summary_2",
            // "cal_0" and targetId "f1_2_0"; for a new-count measure with id "m" the targetId is
            // "m_f1_0".
            targetId = MeasureUtils.isNewCountField(widgetMeasureBean.getId()) ? widgetMeasureBean.getId() + "_" + fieldId + "_" + calculateType : fieldId + "_" + summaryType + "_" + calculateType;
        } else {
            // Ids here have no underscore after the prefix: a non-calculated field "f1" gives
            // "summary3", "cal0" and "f1_3_0", and a calculated one gives "summary-1" and
            // "f1_-1_0".
            int summaryType = (SchemaUtil.isCalculate(tableFieldInfo.getType())) ? -1 : 3;
            summaryId = "summary" + summaryType;
            calId = "cal0";
            targetId = fieldId + "_" + summaryType + "_" + 0;

        }
        // A measure with no group map gets a new map holding just this one summary entry.
        if (groupMap == null) {
            groupMap = new HashMap<>();
            FieldGroupMeasuresValue summaryMeasuresValue = new FieldGroupMeasuresValue();
            groupMap.put(summaryId, summaryMeasuresValue);
            assembleSummaryMeasuresValue(behaviour, calId, summaryMeasuresValue, targetId);
            widgetMeasureBean.setGroup(groupMap);
        } else {
            FieldGroupMeasuresValue summaryMeasuresValue;
            //new count 特殊处理
            if (MeasureUtils.isNewCountField(widgetMeasureBean.getId())) {
                // New-count measures use the entry under "counterDep_<fieldId>" instead of
                // summaryId.
                summaryMeasuresValue = groupMap.get("counterDep_" + fieldId);
            } else if (groupMap.containsKey(summaryId)) {
                summaryMeasuresValue = groupMap.get(summaryId);
            } else {
                // A missing summary entry is created and registered before being filled.
                summaryMeasuresValue = new FieldGroupMeasuresValue();
                groupMap.put(summaryId, summaryMeasuresValue);
            }
            assembleSummaryMeasuresValue(behaviour, calId, summaryMeasuresValue, targetId);
        }

    }

    private static void assembleSummaryMeasuresValue(GroupFilter behaviour, String calId, FieldGroupMeasuresValue summaryMeasuresValue, String targetId) {
        // With no cal map, a new one is created holding only calId. With an existing map, only an
        // existing calId entry is updated and marked as a dependent group; an absent calId leaves
        // the map unchanged.
        if (summaryMeasuresValue.getCal() == null) {
            Map<String, FieldGroupMeasuresValue> calMap = new HashMap<>();
            summaryMeasuresValue.setCal(calMap);
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean(), targetId, calMap, calId);
        } else {
            Map<String, FieldGroupMeasuresValue> calMap = summaryMeasuresValue.getCal();
            if (calMap.containsKey(calId)) {
                FieldGroupMeasuresValue calMeasureValue = calMap.get(calId);
                calMeasureValue.setDepGroup(true);
                WidgetGeneratorUtils.setFilterInMeasureValue(behaviour.getFilterBean(), targetId, calMeasureValue);
            }
        }
    }

    /**
     * 处理维度字段的分组筛选
     *
     * @param behaviour
     * @param widgetMeasureBean
     */
    private static void handleDimensionFilter(GroupFilter behaviour, WidgetMeasureBean widgetMeasureBean, String fieldId) {
        // One target is shared by all three keys, e.g. fieldId "abc" gives "abc_11".
        String targetId = fieldId + "_" + 11;
        Map<String, FieldGroupMeasuresValue> group = widgetMeasureBean.getGroup();
        // This branch uses CollectionUtils.isEmptyMap rather than the null check of
        // GroupByDimensionFilterWidgetAssembly, so an empty existing map is also replaced by a
        // freshly built one.
        if (CollectionUtils.isEmptyMap(group)) {
            group = new HashMap<>();
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean().clone(), targetId, group, "group_11");
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean().clone(), targetId, group, "group_22");
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean().clone(), targetId, group, "group_23");
            widgetMeasureBean.setGroup(group);
        } else {
            // For keys absent from a non-empty map, group.get yields null, which is passed on as
            // is.
            WidgetGeneratorUtils.setFilterInMeasuresValue(behaviour, group.get("group_11"), targetId);
            WidgetGeneratorUtils.setFilterInMeasuresValue(behaviour, group.get("group_22"), targetId);
            WidgetGeneratorUtils.setFilterInMeasuresValue(behaviour, group.get("group_23"), targetId);
        }
    }

    @Override
    public int getAssembleOrder() {
        // The fixed order value required by BehaviourWidgetAssembly is 5 for this assembly.
        return 5;
    }

    @Override
    public Class<GroupFilter> getBehaviourClass() {
        return GroupFilter.class;
    }
}
