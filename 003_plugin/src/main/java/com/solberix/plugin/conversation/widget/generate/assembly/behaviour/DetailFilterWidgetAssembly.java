/*
 * Writes a detail-filter behaviour onto the measure bean of the current field, choosing where it
 * goes by field type and chart type. After the same SelectFilterItem check and find-or-create bean
 * step as DateGroupFilterWidgetAssembly, two kinds of field go through handleDimensionFilter:
 * metric or calculated fields in a detail table, and dimension or date fields in any chart. That
 * helper stores the filter as the bean's detail filter and resets its group map. Other metric
 * fields get the filter nested under a summary key and then a cal key, built in
 * assembleSummaryMeasuresValue. Those keys and the targetId come from the first CalculateMetric
 * behaviour, or from fixed defaults when there is none. Unlike the group filter assemblies, this
 * one stores the behaviour's own filter bean rather than a clone.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.behaviour;

import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.filter.AbstractFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.BehaviourWidgetAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 过滤设置（注意底层设计把这个概念统一成了过滤条件，是会依附在数据上的）
 *
 * <pre>
 *
 * 维度、日期字段以及明细表中的指标：过滤条件写入 detailFilter
 *
 * {
 *   "id": "dimension_id",
 *   "detailFilter": {
 *     "id": "dimension_filter",
 *     "filterType": 5,
 *     "conditions": [
 *       {
 *         "oper": 1,
 *         "rightValue": "兰州市",
 *         "rightType": 0
 *       }
 *     ]
 *   },
 *   "group": {}
 * }
 *
 * 其他图表中的指标：过滤条件写入 group 下对应汇总方式、计算方式的 filter，
 * targetId 为 字段id_汇总方式_计算方式
 *
 * {
 *   "id": "metric_id",
 *   "group": {
 *     "summary_3": {
 *       "cal": {
 *         "cal_0": {
 *           "filter": {
 *             "id": "metric_filter",
 *             "filterType": 3,
 *             "conditions": [
 *               {
 *                 "oper": 5,
 *                 "rightValue": 83265,
 *                 "rightType": 0
 *               }
 *             ],
 *             "targetId": "metric_id_3_0"
 *           }
 *         }
 *       }
 *     }
 *   }
 * }
 * </pre>
 */
@AutoBind
public class DetailFilterWidgetAssembly implements BehaviourWidgetAssembly<DetailFilter> {


    /**
     * Returns early unless a current item exists and its global behaviour is a SelectFilterItem. A
     * field type that matches none of the checks below still gets a bean added to the widget, but
     * no filter.
     */
    @Override
    public void assemble(WidgetGenerationContext context, DetailFilter behaviour, ChartType chartType) {
        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        GlobalBehaviour globalBehaviour = currentItemContext.getCurrentGlobalBehaviour();
        if (!(globalBehaviour instanceof SelectFilterItem)) {
            return;
        }
        SelectFilterItem selectFilterItem = (SelectFilterItem) globalBehaviour;

        TableWidgetBean currentWidget = context.getWidget();
        List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        String fieldId = tableFieldInfo.getId();
        // Matching is by id, and only the first bean with the field's id is used. A missing bean
        // is appended to the widget's own list.
        Optional<WidgetMeasureBean> optionalWidgetMeasureBean = widgetMeasures.stream()
                .filter(widgetMeasureBean -> StringUtils.equals(widgetMeasureBean.getId(), fieldId))
                .findFirst();
        WidgetMeasureBean widgetMeasureBean;
        if (optionalWidgetMeasureBean.isPresent()) {
            widgetMeasureBean = optionalWidgetMeasureBean.get();
        } else {
            widgetMeasureBean = new WidgetMeasureBean();
            widgetMeasureBean.setId(fieldId);
            widgetMeasures.add(widgetMeasureBean);
        }

        if (SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType())) {
            // 指标维度
            if (ChartType.DETAIL_TABLE == chartType) {
                // 明细表中的指标按明细过滤处理
                handleDimensionFilter(
                        behaviour,
                        widgetMeasureBean,
                        fieldId);
                // Returning here keeps a detail-table metric from also getting the summary/cal
                // group filter built below.
                return;
            }

            // 指标
            Map<String, FieldGroupMeasuresValue> groupMap = widgetMeasureBean.getGroup();
            List<AnalysisBehaviour> analysisBehaviours = selectFilterItem.getAnalysisBehaviours();
            // Only the first CalculateMetric is used. Its summary type and calculate type build
            // all three ids. For example, field "m1" with summary type 3 and calculate type 0
            // gives "summary_3", "cal_0" and targetId "m1_3_0", following the targetId pattern
            // shown in the class comment.
            Optional<AnalysisBehaviour> optionalCalculateMetric = analysisBehaviours.stream()
                    .filter(analysisBehaviour -> analysisBehaviour instanceof CalculateMetric)
                    .findFirst();
            String summaryId;
            String calId;
            String targetId;
            if (optionalCalculateMetric.isPresent()) {
                CalculateMetric calculateMetric = (CalculateMetric) optionalCalculateMetric.get();
                int summaryType = WidgetGeneratorUtils.generateSummaryType(calculateMetric);
                summaryId = "summary_" + summaryType;
                int calculateType = WidgetGeneratorUtils.transferSwiftComputeToRapidCalculateType(calculateMetric.getSwiftCompute());
                calId = "cal_" + calculateType;
                targetId = fieldId + "_" + summaryType + "_" + calculateType;
            } else {
                // 没有计算指标时：计算字段用 -1，其余用 3，计算方式为 0
                int summaryType = SchemaUtil.isCalculate(tableFieldInfo.getType()) ? -1 : 3;
                summaryId = "summary_" + summaryType;
                calId = "cal_0";
                targetId = fieldId + "_" + summaryType + "_" + 0;
            }
            // When there is no group map, a new map holding only this summary entry is filled and
            // then set on the bean. When a map exists, the summary entry is reused if its key is
            // present and added otherwise. Other summary keys are never touched.
            if (groupMap == null) {
                groupMap = new HashMap<>();
                FieldGroupMeasuresValue summaryMeasuresValue = new FieldGroupMeasuresValue();
                groupMap.put(summaryId, summaryMeasuresValue);
                assembleSummaryMeasuresValue(behaviour,
                        calId,
                        summaryMeasuresValue,
                        targetId);
                widgetMeasureBean.setGroup(groupMap);
            } else {
                FieldGroupMeasuresValue summaryMeasuresValue;
                if (groupMap.containsKey(summaryId)) {
                    summaryMeasuresValue = groupMap.get(summaryId);
                } else {
                    summaryMeasuresValue = new FieldGroupMeasuresValue();
                    groupMap.put(summaryId, summaryMeasuresValue);
                }
                assembleSummaryMeasuresValue(behaviour,
                        calId,
                        summaryMeasuresValue,
                        targetId);
            }
        } else if (SchemaUtil.isDimension(tableFieldInfo.getType()) || SchemaUtil.isDate(tableFieldInfo.getType())) {
            // 非指标维度
            handleDimensionFilter(
                    behaviour,
                    widgetMeasureBean,
                    fieldId);
        }
    }

    /**
     * A null cal map is created holding calId. An existing cal map without calId gets a new calId
     * entry holding the filter. An existing calId entry has its filter
     * replaced, not combined.
     */
    private static void assembleSummaryMeasuresValue(DetailFilter behaviour,
                                                     String calId,
                                                     FieldGroupMeasuresValue summaryMeasuresValue,
                                                     String targetId) {
        // Both branches set repeatCal to false and store the behaviour's own filter bean after
        // writing targetId onto it. This changes the behaviour's bean itself, so it keeps the last
        // targetId it was given.
        if (summaryMeasuresValue.getCal() == null) {
            Map<String, FieldGroupMeasuresValue> calMap = new HashMap<>();
            summaryMeasuresValue.setCal(calMap);
            FieldGroupMeasuresValue calMeasureValue = new FieldGroupMeasuresValue();
            calMeasureValue.setRepeatCal(false);
            // The cast assumes the DetailFilter carries an AbstractFilterBean. Any other
            // FilterBean implementation throws ClassCastException.
            FilterBean filterBean = behaviour.getFilterBean();
            ((AbstractFilterBean<?>) filterBean).setTargetId(targetId);
            calMeasureValue.setFilter(filterBean);
            calMap.put(calId, calMeasureValue);
        } else {
            Map<String, FieldGroupMeasuresValue> calMap = summaryMeasuresValue.getCal();
            // computeIfAbsent creates the cal entry only when calId is missing. An existing entry
            // keeps its other settings and only has its filter overwritten.
            FieldGroupMeasuresValue calMeasureValue = calMap.computeIfAbsent(calId, key -> new FieldGroupMeasuresValue());
            calMeasureValue.setRepeatCal(false);
            FilterBean filterBean = behaviour.getFilterBean();
            ((AbstractFilterBean<?>) filterBean).setTargetId(targetId);
            calMeasureValue.setFilter(filterBean);
        }
    }

    /**
     * Sets the behaviour's own filter bean's fieldId to the field id, whereas the cloned beans in
     * the group assemblies have it cleared. The bean is stored as the detail filter, with the used
     * field ids being just that id. The group map is replaced with an empty one, which discards
     * any group entries the bean already had.
     */
    private static void handleDimensionFilter(DetailFilter behaviour, WidgetMeasureBean widgetMeasureBean, String fieldId) {
        FilterBean filterBean = behaviour.getFilterBean();
        ((AbstractFilterBean<?>) filterBean).setFieldId(fieldId);
        widgetMeasureBean.setDetailFilter(filterBean);
        // Collections.singleton returns an immutable set, so anything that later tries to add to
        // these used field ids gets UnsupportedOperationException.
        widgetMeasureBean.setDetailFilterUsedFieldIds(Collections.singleton(fieldId));
        widgetMeasureBean.setGroup(new HashMap<>());
    }


    /**
     * Reports assembly order 5, the same value DateGroupFilterWidgetAssembly returns.
     */
    @Override
    public int getAssembleOrder() {
        return 5;
    }

    /**
     * Ties this assembly to DetailFilter behaviours.
     */
    @Override
    public Class<DetailFilter> getBehaviourClass() {
        return DetailFilter.class;
    }
}
