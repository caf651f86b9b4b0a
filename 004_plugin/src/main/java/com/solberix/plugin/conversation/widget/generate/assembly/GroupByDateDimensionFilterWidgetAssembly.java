/*
 * Attaches the filter of a GroupByDateDimensionFilter to one date group of a widget measure, and
 * only when the selected filter item also carries a TransferTimeDimension behaviour. The time type
 * of that behaviour becomes a group key of the form "group_<n>". The result of cloning the
 * behaviour's filter bean, with its field id cleared, a fresh UUID id and the given target id, is
 * then either placed under that key or merged with a filter already there. The class supplies
 * setFilterBean and getBehaviourClass for AbstractGroupByFilterWidgetAssembly.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.filter.AbstractFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupByDateDimensionFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupByFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.solberix.utils.RandomUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 处理{@link GroupByDateDimensionFilter}行为的widget组装类
 *
 */
@AutoBind
public class GroupByDateDimensionFilterWidgetAssembly extends AbstractGroupByFilterWidgetAssembly<GroupByDateDimensionFilter> {
    /**
     * Has the same "group_<n>" form as the key built in setFilterBean, with group type 5.
     */
    public static final String DEFAULT_DATE_GROUP_KEY = "group_5";

    @Override
    protected void setFilterBean(GroupByFilter behaviour, WidgetMeasureBean widgetMeasureBean, String targetId, WidgetGenerationContext context, SelectFilterItem selectFilterItem) {
        List<AnalysisBehaviour> analysisBehaviours = selectFilterItem.getAnalysisBehaviours();
        // If several TransferTimeDimension behaviours are present, findAny may return any one of
        // them.
        Optional<AnalysisBehaviour> behaviourOptional = analysisBehaviours.stream().filter(analysisBehaviour -> analysisBehaviour instanceof TransferTimeDimension).findAny();
        // Without a time dimension the measure's group map is left untouched.
        if (!behaviourOptional.isPresent()) {
            return;
        }
        TransferTimeDimension transferTimeDimension = (TransferTimeDimension) behaviourOptional.get();
        Map<String, FieldGroupMeasuresValue> group = widgetMeasureBean.getGroup();
        //查看生成的key
        int groupType = WidgetGeneratorUtils.transferGroupTypeFromTimeUnitType(transferTimeDimension.getTimeType());
        // Worked example: if transferGroupTypeFromTimeUnitType returns 5, the key is "group_5",
        // equal to DEFAULT_DATE_GROUP_KEY.
        String groupKey = "group_" + groupType;
        // Only a null map creates a group here. The new map then holds just this one key, and the
        // clone has its field id cleared and gets a new id, as in the update branch.
        if (group == null) {
            group = new HashMap<>();
            FieldGroupMeasuresValue fieldGroupMeasuresValue = new FieldGroupMeasuresValue();
            FilterBean filterBean = behaviour.getFilterBean().clone();
            ((AbstractFilterBean) filterBean).setFieldId(null);
            ((AbstractFilterBean) filterBean).setId(RandomUtils.getUUID());
            ((AbstractFilterBean) filterBean).setTargetId(targetId);
            fieldGroupMeasuresValue.setFilter(filterBean);
            fieldGroupMeasuresValue.setDepGroup(true);
            group.put(groupKey, fieldGroupMeasuresValue);
            widgetMeasureBean.setGroup(group);
        } else {
            // An existing map that lacks groupKey gets no new entry, so the filter is not applied
            // to this measure.
            FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get(groupKey);
            if (fieldGroupMeasuresValue != null) {
                // The id setters below act on the object returned by clone(), not on the bean held
                // by the behaviour.
                FilterBean newFilterBean = behaviour.getFilterBean().clone();
                ((AbstractFilterBean) newFilterBean).setFieldId(null);
                ((AbstractFilterBean) newFilterBean).setId(RandomUtils.getUUID());
                ((AbstractFilterBean) newFilterBean).setTargetId(targetId);
                // The entry is marked as a dependent group whether the filter is merged or set.
                fieldGroupMeasuresValue.setDepGroup(true);
                // An existing filter is combined with the new one, and the measures value itself
                // is passed so combineFiltersInMeasuresValue can store the result; otherwise the
                // new filter is set directly.
                if (fieldGroupMeasuresValue.getFilter() != null) {
                    FilterBean existedFilter = fieldGroupMeasuresValue.getFilter();
                    WidgetGeneratorUtils.combineFiltersInMeasuresValue(existedFilter, newFilterBean, fieldGroupMeasuresValue);
                } else {
                    fieldGroupMeasuresValue.setFilter(newFilterBean);
                }
            }
        }
    }

    @Override
    public Class<GroupByDateDimensionFilter> getBehaviourClass() {
        return GroupByDateDimensionFilter.class;
    }
}
