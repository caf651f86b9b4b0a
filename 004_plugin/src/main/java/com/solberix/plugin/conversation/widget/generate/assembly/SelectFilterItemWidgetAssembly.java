/*
 * Adds the current item of a SelectFilterItem behaviour to a table widget as a dimension and makes
 * sure a measure entry exists for its field. The widget's table name and save extra info are set
 * from the item's field. A default dimension is stored under the item id, and the id is appended
 * to the result filter, which is created if it is missing. Each field gets at most one measure
 * entry. Counters get a "counterDep_" group, calculated fields without a CalculateMetric get
 * "summary_-1", and all other fields get an empty group map.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.TypeGroupBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetSaveExtraInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext.CurrentItemContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Marked AutoBind and has no fields; every change goes to the widget held by the context.
 */
@AutoBind
public class SelectFilterItemWidgetAssembly implements BehaviourWidgetAssembly<SelectFilterItem> {

    /**
     * Does nothing when the context has no current item. Otherwise it fills the dimension, extra
     * info, result filter and measures for that item, in that order.
     */
    @Override
    public void assemble(WidgetGenerationContext context, SelectFilterItem behaviour, ChartType chartType) {
        Optional<CurrentItemContext> optionalCurrentItemContext = context.getCurrentItemContext();
        if (!optionalCurrentItemContext.isPresent()) {
            return;
        }
        CurrentItemContext currentItemContext = optionalCurrentItemContext.get();
        String itemId = currentItemContext.getCurrentItemId();
        TableWidgetBean currentWidget = context.getWidget();
        TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        WidgetGeneratorUtils.setTableName(currentWidget, context, tableFieldInfo);
        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        WidgetDimensionBean widgetDimensionBean = WidgetGeneratorUtils.buildDefaultWidgetDimensionBean(itemId, tableFieldInfo);
        // A metric or calculated field that has no CalculateMetric among the behaviour's analysis
        // behaviours is given a TypeGroupBean of type -1 on its dimension.
        if (SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType()) && behaviour.getAnalysisBehaviours().stream().noneMatch(b -> b instanceof CalculateMetric)) {
            TypeGroupBean typeGroupBean = new TypeGroupBean();
            typeGroupBean.setType(-1);
            widgetDimensionBean.setGroup(typeGroupBean);
        }
        // put replaces any dimension already stored under the same item id.
        dimensions.put(itemId, widgetDimensionBean);
        WidgetSaveExtraInfoBean saveExtraInfo = currentWidget.getSaveExtraInfo();
        WidgetGeneratorUtils.setWidgetExtraInfo(context, saveExtraInfo, tableFieldInfo);
        setResultFilter(currentWidget, itemId);
        List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        // With a null measures list no measure entry is added, unlike the result filter, which
        // setResultFilter creates when it is missing.
        if (widgetMeasures != null) {
            if (SchemaUtil.isCounter(tableFieldInfo.getType())) {
                // Counters are matched by the dimension's field id, and the single group key is
                // "counterDep_" plus the dimension's counterDep value, so a value of 1 gives
                // "counterDep_1".
                if (widgetMeasures.stream().noneMatch(m -> StringUtils.equals(m.getId(), widgetDimensionBean.getFieldId()))) {
                    WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                    widgetMeasureBean.setId(widgetDimensionBean.getFieldId());
                    Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
                    group.put("counterDep_" + widgetDimensionBean.getCounterDep(), new FieldGroupMeasuresValue());
                    widgetMeasureBean.setGroup(group);
                    widgetMeasures.add(widgetMeasureBean);
                }
            } else if (SchemaUtil.isCalculate(tableFieldInfo.getType()) && behaviour.getAnalysisBehaviours().stream().noneMatch(b -> b instanceof CalculateMetric)) {
                if (widgetMeasures.stream().noneMatch(m -> StringUtils.equals(m.getId(), widgetDimensionBean.getFieldId()))) {
                    WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                    widgetMeasureBean.setId(widgetDimensionBean.getFieldId());
                    Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
                    group.put("summary_-1", new FieldGroupMeasuresValue());
                    widgetMeasureBean.setGroup(group);
                    widgetMeasures.add(widgetMeasureBean);
                }
            } else {
                // This branch matches by the table field id instead of the dimension's field id,
                // and it adds an entry only when none exists.
                Optional<WidgetMeasureBean> optionalWidgetMeasureBean = widgetMeasures.stream().filter(widgetMeasureBean -> widgetMeasureBean.getId().equals(tableFieldInfo.getId())).findFirst();
                if (!optionalWidgetMeasureBean.isPresent()) {
                    WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                    widgetMeasureBean.setGroup(new HashMap<>());
                    widgetMeasureBean.setId(tableFieldInfo.getId());
                    widgetMeasures.add(widgetMeasureBean);
                }
            }
        }
    }

    /**
     * Appends without checking for duplicates, so the same id added twice appears twice; a null
     * list is replaced by a new list holding just this id.
     */
    private static void setResultFilter(TableWidgetBean currentWidget, String dimensionId) {
        List<String> resultFilter = currentWidget.getResultFilter();
        if (resultFilter != null) {
            resultFilter.add(dimensionId);
        } else {
            resultFilter = new ArrayList<>();
            resultFilter.add(dimensionId);
            currentWidget.setResultFilter(resultFilter);
        }

    }

    /**
     * Returns -1, below the 4 that LimitMetricWidgetAssembly returns.
     */
    @Override
    public int getAssembleOrder() {
        return -1;
    }

    /**
     * Binds this assembly to SelectFilterItem behaviours.
     */
    @Override
    public Class<SelectFilterItem> getBehaviourClass() {
        return SelectFilterItem.class;
    }
}
