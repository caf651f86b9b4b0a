/*
 * Handles group-by filters on ordinary dimensions. It places the behaviour's filter, under one
 * targetId, into three fixed group keys of the field's measure bean: "group_11", "group_22" and
 * "group_23". setFilterBean is this class's override of the AbstractGroupByFilterWidgetAssembly
 * hook. It only chooses between building a new group map and updating the entries of an existing
 * one.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.behaviour;

import com.solberix.plugin.conversation.widget.generate.assembly.AbstractGroupByFilterWidgetAssembly;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupByDimensionFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupByFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 分组分析但是给指定的维度操作：过滤条件同时写入 group_11、group_22、group_23
 */
@AutoBind
public class GroupByDimensionFilterWidgetAssembly extends AbstractGroupByFilterWidgetAssembly<GroupByDimensionFilter> {

    /**
     * With no group map, each of the three keys gets its own clone, so the entries never share one
     * filter object. The map is set on the bean only after all three entries are added. With an
     * existing map, setFilterInMeasuresValue receives the behaviour itself, the targetId and
     * whatever entry each key currently holds.
     */
    @Override
    protected void setFilterBean(GroupByFilter behaviour, WidgetMeasureBean widgetMeasureBean, String targetId, WidgetGenerationContext context, SelectFilterItem selectFilterItem) {
        Map<String, FieldGroupMeasuresValue> group = widgetMeasureBean.getGroup();
        if (group == null) {
            group = new HashMap<>();
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean().clone(), targetId, group, "group_11");
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean().clone(), targetId, group, "group_22");
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean().clone(), targetId, group, "group_23");
            widgetMeasureBean.setGroup(group);
        } else {
            WidgetGeneratorUtils.setFilterInMeasuresValue(behaviour, group.get("group_11"), targetId);
            WidgetGeneratorUtils.setFilterInMeasuresValue(behaviour, group.get("group_22"), targetId);
            WidgetGeneratorUtils.setFilterInMeasuresValue(behaviour, group.get("group_23"), targetId);
        }
    }

    /**
     * Ties this assembly to GroupByDimensionFilter behaviours.
     */
    @Override
    public Class<GroupByDimensionFilter> getBehaviourClass() {
        return GroupByDimensionFilter.class;
    }
}
