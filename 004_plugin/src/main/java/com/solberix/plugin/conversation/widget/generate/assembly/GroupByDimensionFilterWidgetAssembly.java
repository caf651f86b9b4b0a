/*
 * Writes the filter of a GroupByDimensionFilter into three fixed keys of a widget measure's group
 * map: "group_11", "group_22" and "group_23". A null map is replaced by a new map in which each
 * key is filled by generateMeasureValueInGroup from its own clone() result. An existing map has
 * the three entries updated through setFilterInMeasuresValue instead. Unlike the date variant,
 * context and selectFilterItem are not read.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupByDimensionFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupByFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 处理{@link GroupByDimensionFilter}行为的widget组装器
 *
 */
@AutoBind
public class GroupByDimensionFilterWidgetAssembly extends AbstractGroupByFilterWidgetAssembly<GroupByDimensionFilter> {
    @Override
    protected void setFilterBean(GroupByFilter behaviour, WidgetMeasureBean widgetMeasureBean, String targetId, WidgetGenerationContext context, SelectFilterItem selectFilterItem) {
        Map<String, FieldGroupMeasuresValue> group = widgetMeasureBean.getGroup();
        if (group == null) {
            group = new HashMap<>();
            // Each key gets the result of a separate clone() call, so the three entries are not
            // handed the same returned object.
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean().clone(), targetId, group, "group_11");
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean().clone(), targetId, group, "group_22");
            WidgetGeneratorUtils.generateMeasureValueInGroup(behaviour.getFilterBean().clone(), targetId, group, "group_23");
            widgetMeasureBean.setGroup(group);
        } else {
            // group.get returns null for an absent key, and that null is passed on unchanged.
            WidgetGeneratorUtils.setFilterInMeasuresValue(behaviour, group.get("group_11"), targetId);
            WidgetGeneratorUtils.setFilterInMeasuresValue(behaviour, group.get("group_22"), targetId);
            WidgetGeneratorUtils.setFilterInMeasuresValue(behaviour, group.get("group_23"), targetId);
        }
    }


    @Override
    public Class<GroupByDimensionFilter> getBehaviourClass() {
        return GroupByDimensionFilter.class;
    }
}
