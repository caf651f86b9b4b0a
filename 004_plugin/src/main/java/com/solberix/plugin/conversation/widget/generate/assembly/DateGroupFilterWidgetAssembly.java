/*
 * Attaches a date-group filter to the widget measure of the field being processed, keyed by the
 * time grouping chosen for that field. assemble needs a current item whose global behaviour is a
 * SelectFilterItem; it finds or appends the measure whose id equals the field id and passes
 * date-typed fields to handleDateDimensionFilter. That helper reads the TransferTimeDimension
 * among the item's analysis behaviours and converts its time unit to a group type. It then writes
 * a cloned filter into the measure's group map under "group_<type>", combining it with any filter
 * already stored there.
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
import com.solberix.plugin.conversation.model.bi.widget.behaviour.DateGroupFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.solberix.utils.RandomUtils;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@AutoBind
public class DateGroupFilterWidgetAssembly implements BehaviourWidgetAssembly<DateGroupFilter> {

    @Override
    public void assemble(WidgetGenerationContext context, DateGroupFilter behaviour, ChartType chartType) {
        // Without a current item there is no field to attach the filter to, so the widget is left
        // unchanged.
        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        GlobalBehaviour globalBehaviour = currentItemContext.getCurrentGlobalBehaviour();
        // Other global behaviours are ignored; the filter only applies to a field picked through
        // SelectFilterItem.
        if (globalBehaviour instanceof SelectFilterItem) {
            SelectFilterItem selectFilterItem = (SelectFilterItem) globalBehaviour;
            TableWidgetBean currentWidget = context.getWidget();
            List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
            TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
            String fieldId = tableFieldInfo.getId();
            // Measures are matched to the field by id, and only the first match is used.
            Optional<WidgetMeasureBean> optionalWidgetMeasureBean = widgetMeasures.stream().filter(widgetMeasureBean -> StringUtils.equals(widgetMeasureBean.getId(), fieldId)).findFirst();
            WidgetMeasureBean widgetMeasureBean;
            if (optionalWidgetMeasureBean.isPresent()) {
                widgetMeasureBean = optionalWidgetMeasureBean.get();
            } else {
                // The new measure is appended to the widget's measure list before the date check,
                // so it is added even when the field turns out not to be a date.
                widgetMeasureBean = new WidgetMeasureBean();
                widgetMeasureBean.setId(fieldId);
                widgetMeasures.add(widgetMeasureBean);
            }
            // Non-date fields get a measure entry but no group filter.
            if (SchemaUtil.isDate(tableFieldInfo.getType())) {
                handleDateDimensionFilter(behaviour, selectFilterItem, widgetMeasureBean, fieldId);
            }
        }
    }

    private static void handleDateDimensionFilter(GroupFilter behaviour, SelectFilterItem selectFilterItem, WidgetMeasureBean widgetMeasureBean, String fieldId) {
        List<AnalysisBehaviour> analysisBehaviours = selectFilterItem.getAnalysisBehaviours();
        // Without a time-dimension transfer the group type cannot be derived, so nothing is
        // written; if there are several, findAny may pick any of them.
        Optional<AnalysisBehaviour> behaviourOptional = analysisBehaviours.stream().filter(analysisBehaviour -> analysisBehaviour instanceof TransferTimeDimension).findAny();
        if (!behaviourOptional.isPresent()) {
            return;
        }
        Map<String, FieldGroupMeasuresValue> group = widgetMeasureBean.getGroup();
        TransferTimeDimension transferTimeDimension = (TransferTimeDimension) behaviourOptional.get();
        // The group type keys both the map entry and the filter's target: field id "f1" with group
        // type 2 gives key "group_2" and target id "f1_2".
        int groupType = WidgetGeneratorUtils.transferGroupTypeFromTimeUnitType(transferTimeDimension.getTimeType());
        // First group filter on this measure: a new map with a single entry is set on the measure,
        // and in this branch the clone keeps the field id and id it had on the behaviour's filter.
        if (group == null) {
            group = new HashMap<>();
            FieldGroupMeasuresValue fieldGroupMeasuresValue = new FieldGroupMeasuresValue();
            FilterBean filterBean = behaviour.getFilterBean().clone();
            ((AbstractFilterBean) filterBean).setTargetId(fieldId + "_" + groupType);
            fieldGroupMeasuresValue.setFilter(filterBean);
            group.put("group_" + groupType, fieldGroupMeasuresValue);
            widgetMeasureBean.setGroup(group);
        } else {
            FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get("group_" + groupType);
            // An entry for this group type exists: the new filter gets its field id cleared and a
            // fresh UUID, then is combined with any filter already stored or simply set when there
            // is none.
            if (fieldGroupMeasuresValue != null) {
                FilterBean newFilterBean = behaviour.getFilterBean().clone();
                ((AbstractFilterBean) newFilterBean).setFieldId(null);
                ((AbstractFilterBean) newFilterBean).setId(RandomUtils.getUUID());
                ((AbstractFilterBean) newFilterBean).setTargetId(fieldId + "_" + groupType);
                if (fieldGroupMeasuresValue.getFilter() != null) {
                    FilterBean existedFilter = fieldGroupMeasuresValue.getFilter();
                    WidgetGeneratorUtils.combineFiltersInMeasuresValue(existedFilter, newFilterBean, fieldGroupMeasuresValue);
                } else {
                    fieldGroupMeasuresValue.setFilter(newFilterBean);
                }
            } else {
                // No entry for this group type yet: one is added alongside the entries of other
                // group types, which are kept.
                FieldGroupMeasuresValue newFieldGroupMeasuresValue = new FieldGroupMeasuresValue();
                FilterBean newFilterBean = behaviour.getFilterBean().clone();
                ((AbstractFilterBean) newFilterBean).setFieldId(null);
                ((AbstractFilterBean) newFilterBean).setId(RandomUtils.getUUID());
                ((AbstractFilterBean) newFilterBean).setTargetId(fieldId + "_" + groupType);
                newFieldGroupMeasuresValue.setFilter(newFilterBean);
                group.put("group_" + groupType, newFieldGroupMeasuresValue);
            }
        }
    }

    @Override
    public int getAssembleOrder() {
        // The same order value as DetailFilterWidgetAssembly.
        return 5;
    }

    @Override
    public Class<DateGroupFilter> getBehaviourClass() {
        return DateGroupFilter.class;
    }
}
