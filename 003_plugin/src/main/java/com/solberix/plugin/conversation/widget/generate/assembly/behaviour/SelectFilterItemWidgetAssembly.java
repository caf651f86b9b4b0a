/*
 * Adds the current conversation item to the widget as a dimension and makes sure a matching
 * measure entry exists. assemble builds a default dimension bean from the item's field info.
 * Numeric items with no CalculateMetric get a group of type -1. The bean is stored under the item
 * id, the save extra info and result filter are updated, and a measure is added whose group key
 * depends on whether the field is a counter, a calculated field or any other type. The order value
 * is -1.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.behaviour;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.TypeGroupBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetSaveExtraInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.BehaviourWidgetAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@AutoBind
public class SelectFilterItemWidgetAssembly implements BehaviourWidgetAssembly<SelectFilterItem> {
    @Override
    public void assemble(WidgetGenerationContext context, SelectFilterItem selectFilterItem, ChartType chartType) {
        // With no current item the widget is left unchanged.
        Optional<WidgetGenerationContext.CurrentItemContext> optionalCurrentItemContext = context.getCurrentItemContext();
        if (!optionalCurrentItemContext.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = optionalCurrentItemContext.get();
        String itemId = currentItemContext.getCurrentItemId();
        TableWidgetBean currentWidget = context.getWidget();
        TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        // The table name is set only when neither the subject id nor the field type is DC.
        if (!ConversationSubjectUtil.isDCSubjectId(context.getSubjectId()) && !SchemaUtil.isDCField(tableFieldInfo.getType())) {
            WidgetGeneratorUtils.setTableName(currentWidget, context, tableFieldInfo);
        }
        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        WidgetDimensionBean widgetDimensionBean = WidgetGeneratorUtils.buildDefaultWidgetDimensionBean(itemId, tableFieldInfo);
        // 如果字段为数值类型，未分组的话会被认为是聚合的数据，这里设置一下分组信息
        if (SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType())
                && selectFilterItem.getAnalysisBehaviours().stream().noneMatch(b -> b instanceof CalculateMetric)) {
            TypeGroupBean typeGroupBean = new TypeGroupBean();
            typeGroupBean.setType(-1);
            widgetDimensionBean.setGroup(typeGroupBean);
        }
        // Replaces any dimension already stored under the same item id.
        dimensions.put(itemId, widgetDimensionBean);
        WidgetSaveExtraInfoBean saveExtraInfo = currentWidget.getSaveExtraInfo();
        WidgetGeneratorUtils.setWidgetExtraInfo(context, saveExtraInfo, tableFieldInfo);
        setResultFilter(currentWidget, itemId);
        List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        // When the measure list is null, no measure is added.
        if (widgetMeasures != null) {
            if (SchemaUtil.isCounter(tableFieldInfo.getType())) {
                // A counter measure is keyed by the dimension's field id and added only when no
                // measure has that id; its group key is "counterDep_<counterDep>", e.g. a
                // counterDep of "X" gives "counterDep_X".
                if (widgetMeasures.stream().noneMatch(m -> StringUtils.equals(m.getId(), widgetDimensionBean.getFieldId()))) {
                    WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                    widgetMeasureBean.setId(widgetDimensionBean.getFieldId());
                    Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
                    group.put("counterDep_" + widgetDimensionBean.getCounterDep(), new FieldGroupMeasuresValue());
                    widgetMeasureBean.setGroup(group);
                    widgetMeasures.add(widgetMeasureBean);
                }
            } else if (SchemaUtil.isCalculate(tableFieldInfo.getType())
                    && selectFilterItem.getAnalysisBehaviours().stream().noneMatch(b -> b instanceof CalculateMetric)) {
                if (widgetMeasures.stream().noneMatch(m -> StringUtils.equals(m.getId(), widgetDimensionBean.getFieldId()))) {
                    WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                    widgetMeasureBean.setId(widgetDimensionBean.getFieldId());
                    Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
                    group.put("summary_-1", new FieldGroupMeasuresValue());
                    widgetMeasureBean.setGroup(group);
                    widgetMeasures.add(widgetMeasureBean);
                }
            } else {
                // Matches on tableFieldInfo's id rather than the dimension's field id, and calls
                // equals on each measure id, so every measure must have a non-null id here; a new
                // measure gets an empty group map.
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
     * Appends without checking for duplicates, and creates the list when the widget has none.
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

    @Override
    public int getAssembleOrder() {
        // The order value of this assembly is -1.
        return -1;
    }

    @Override
    public Class<SelectFilterItem> getBehaviourClass() {
        return SelectFilterItem.class;
    }
}
