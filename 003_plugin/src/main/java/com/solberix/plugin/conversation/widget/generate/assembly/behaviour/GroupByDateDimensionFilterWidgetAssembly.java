/*
 * Handles group-by filters on date dimensions. It writes a cloned filter into the date group entry
 * chosen by the item's TransferTimeDimension and marks that entry as depending on its group.
 * setFilterBean overrides the hook of AbstractGroupByFilterWidgetAssembly and takes the targetId
 * from its caller as given, instead of building one from the field id. Without a
 * TransferTimeDimension among the item's analysis behaviours, the bean is left unchanged.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.behaviour;

import com.solberix.plugin.conversation.widget.generate.assembly.AbstractGroupByFilterWidgetAssembly;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.filter.AbstractFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupByDateDimensionFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupByFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.solberix.utils.RandomUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 分组分析并且是给日期维度操作，这里表现为使用日期属性 group 方式：
 * 过滤条件写入对应日期分组（group_分组类型）的 filter，并设置依赖于 group
 */
@AutoBind
public class GroupByDateDimensionFilterWidgetAssembly extends AbstractGroupByFilterWidgetAssembly<GroupByDateDimensionFilter> {


    public static final String DEFAULT_DATE_GROUP_KEY = "group_5";

    /**
     * The group type from the TransferTimeDimension's time type picks the key, so a group type of
     * 7 gives "group_7". The targetId argument is written onto the clone unchanged. findAny makes
     * no promise about which TransferTimeDimension is picked when there are several.
     */
    @Override
    protected void setFilterBean(GroupByFilter behaviour, WidgetMeasureBean widgetMeasureBean, String targetId, WidgetGenerationContext context, SelectFilterItem selectFilterItem) {
        List<AnalysisBehaviour> analysisBehaviours = selectFilterItem.getAnalysisBehaviours();
        Optional<AnalysisBehaviour> behaviourOptional = analysisBehaviours.stream()
                .filter(analysisBehaviour -> analysisBehaviour instanceof TransferTimeDimension)
                .findAny();
        if (!behaviourOptional.isPresent()) {
            return;
        }
        TransferTimeDimension transferTimeDimension = (TransferTimeDimension) behaviourOptional.get();
        Map<String, FieldGroupMeasuresValue> group = widgetMeasureBean.getGroup();
        int groupType = WidgetGeneratorUtils.transferGroupTypeFromTimeUnitType(transferTimeDimension.getTimeType());
        String groupKey = "group_" + groupType;
        // When there is no group map, a new map with one entry is created. That entry holds a
        // clone whose fieldId is cleared, with a new random id, the given targetId and depGroup
        // set to true. The map is then set on the bean, since until then it exists only in this
        // method.
        if (group == null) {
            group = new HashMap<>();
            FieldGroupMeasuresValue fieldGroupMeasuresValue = new FieldGroupMeasuresValue();
            // As in the update branch, the clone has its fieldId cleared and gets a new random id.
            FilterBean filterBean = behaviour.getFilterBean().clone();
            ((AbstractFilterBean<?>) filterBean).setFieldId(null);
            ((AbstractFilterBean<?>) filterBean).setId(RandomUtils.getUUID());
            ((AbstractFilterBean<?>) filterBean).setTargetId(targetId);
            fieldGroupMeasuresValue.setFilter(filterBean);
            // 设置依赖于 group
            fieldGroupMeasuresValue.setDepGroup(true);
            group.put(groupKey, fieldGroupMeasuresValue);
            widgetMeasureBean.setGroup(group);
        } else {
            FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get(groupKey);
            if (fieldGroupMeasuresValue != null) {
                FilterBean newFilterBean = behaviour.getFilterBean().clone();
                // One cast is reused for all three setters. It assumes the behaviour's filter is
                // an AbstractFilterBean, and any other FilterBean throws ClassCastException.
                final AbstractFilterBean<?> abstractFilterBean = (AbstractFilterBean<?>) newFilterBean;
                abstractFilterBean.setFieldId(null);
                abstractFilterBean.setId(RandomUtils.getUUID());
                abstractFilterBean.setTargetId(targetId);
                // 设置依赖于 group
                fieldGroupMeasuresValue.setDepGroup(true);
                // An existing entry is marked as depending on its group before its filter is
                // handled. Its current filter is then combined with the clone through
                // combineFiltersInMeasuresValue, or, when it has no filter, the clone is simply
                // stored.
                if (fieldGroupMeasuresValue.getFilter() != null) {
                    FilterBean existedFilter = fieldGroupMeasuresValue.getFilter();
                    WidgetGeneratorUtils.combineFiltersInMeasuresValue(existedFilter, newFilterBean, fieldGroupMeasuresValue);
                } else {
                    fieldGroupMeasuresValue.setFilter(newFilterBean);
                }
            }
        }
    }

    /**
     * Ties this assembly to GroupByDateDimensionFilter behaviours.
     */
    @Override
    public Class<GroupByDateDimensionFilter> getBehaviourClass() {
        return GroupByDateDimensionFilter.class;
    }
}
