/*
 * Turns a date-group filter behaviour into a filter stored on the measure bean of a date field in
 * the widget being generated. assemble runs only when the context has a current item whose global
 * behaviour is a SelectFilterItem. It finds or creates the WidgetMeasureBean whose id matches the
 * current field and, for date-typed fields only, hands over to handleDateDimensionFilter. That
 * helper needs a TransferTimeDimension among the item's analysis behaviours and turns its time
 * type into a group type. It then writes a cloned filter under the key "group_" plus that type,
 * combining it with any filter already stored there.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.behaviour;

import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.filter.AbstractFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.DateGroupFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.BehaviourWidgetAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.solberix.utils.RandomUtils;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 分组筛选：给指定的维度分「年」、「年季」等属性来辅助过滤数据，使用日期下的group进行过滤
 * <pre>
 *
 *     {
 *      "id": "18a4d664-00a6-4dfa-a176-e000e7e4004a",
 *      "group": {
 *       "group_5": {
 *        "goal": [],
 *        "filter": {
 *           "conditions": [
 *            {
 *             "rightValue": "2019",
 *             "targetId": "7add9759-af2c-4018-891d-74c09703806c_1",
 *             ...
 *            },
 *       }
 *     }
 *
 *
 *
 *
 * </pre>
 */
@AutoBind
public class DateGroupFilterWidgetAssembly implements BehaviourWidgetAssembly<DateGroupFilter> {

    /**
     * Does nothing unless a current item exists and its global behaviour is a SelectFilterItem.
     * The bean lookup and creation happen before the date check, so a field of any type ends up
     * with a bean in the widget's measure list.
     */
    @Override
    public void assemble(WidgetGenerationContext context, DateGroupFilter behaviour, ChartType chartType) {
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
        // Beans are matched by id with StringUtils.equals. Only the first bean carrying the
        // field's id is used, so any later bean with the same id is left untouched.
        Optional<WidgetMeasureBean> optionalWidgetMeasureBean = widgetMeasures.stream()
                .filter(widgetMeasureBean -> StringUtils.equals(widgetMeasureBean.getId(), fieldId))
                .findFirst();
        WidgetMeasureBean widgetMeasureBean;
        if (optionalWidgetMeasureBean.isPresent()) {
            widgetMeasureBean = optionalWidgetMeasureBean.get();
        } else {
            widgetMeasureBean = new WidgetMeasureBean();
            widgetMeasureBean.setId(fieldId);
            // The new bean goes into the widget's own measure list, so later lookups by id on that
            // list will find it instead of creating another.
            widgetMeasures.add(widgetMeasureBean);
        }
        // For a field that is not a date, nothing more is written and the method ends here.
        if (SchemaUtil.isDate(tableFieldInfo.getType())) {
            // 日期维度
            handleDateDimensionFilter(behaviour,
                    selectFilterItem,
                    widgetMeasureBean,
                    fieldId
            );
        }
    }

    /**
     * Returns without change when the item has no TransferTimeDimension. Otherwise both the group
     * key and the targetId are derived from the group type. For example, field id "f1" with a
     * group type of 7 gives key "group_7" and targetId "f1_7".
     */
    private static void handleDateDimensionFilter(GroupFilter behaviour,
                                                  SelectFilterItem selectFilterItem,
                                                  WidgetMeasureBean widgetMeasureBean,
                                                  String fieldId) {
        List<AnalysisBehaviour> analysisBehaviours = selectFilterItem.getAnalysisBehaviours();
        // findAny makes no promise about which one is picked when the list holds more than one
        // TransferTimeDimension.
        Optional<AnalysisBehaviour> behaviourOptional = analysisBehaviours.stream()
                .filter(analysisBehaviour -> analysisBehaviour instanceof TransferTimeDimension)
                .findAny();
        if (!behaviourOptional.isPresent()) {
            return;
        }
        Map<String, FieldGroupMeasuresValue> group = widgetMeasureBean.getGroup();
        // The cast cannot fail, because the stream kept only TransferTimeDimension instances.
        TransferTimeDimension transferTimeDimension = (TransferTimeDimension) behaviourOptional.get();
        int groupType = WidgetGeneratorUtils.transferGroupTypeFromTimeUnitType(transferTimeDimension.getTimeType());
        // There are three cases: no group map, a map without this key, and a map with this key.
        // Each case writes a clone of the behaviour's filter with fieldId cleared, a new random id
        // and the field-plus-group-type targetId. The casts assume that filter is an
        // AbstractFilterBean, and any other FilterBean throws ClassCastException.
        if (group == null) {
            group = new HashMap<>();
            FieldGroupMeasuresValue fieldGroupMeasuresValue = new FieldGroupMeasuresValue();
            // This is a clone, so the behaviour's own bean is left unchanged. As in the branches
            // below, the clone has its fieldId cleared and gets a new random id.
            FilterBean filterBean = behaviour.getFilterBean().clone();
            ((AbstractFilterBean<?>) filterBean).setFieldId(null);
            ((AbstractFilterBean<?>) filterBean).setId(RandomUtils.getUUID());
            ((AbstractFilterBean<?>) filterBean).setTargetId(fieldId + "_" + groupType);
            fieldGroupMeasuresValue.setFilter(filterBean);
            group.put("group_" + groupType, fieldGroupMeasuresValue);
            // The new map has to be set on the bean, because until then it exists only in this
            // method.
            widgetMeasureBean.setGroup(group);
        } else {
            FieldGroupMeasuresValue fieldGroupMeasuresValue = group.get("group_" + groupType);
            // When an entry already exists for this key, the clone is joined with that entry's
            // filter through combineFiltersInMeasuresValue, which is also given the entry. An
            // entry without a filter simply takes the clone.
            if (fieldGroupMeasuresValue != null) {
                FilterBean newFilterBean = behaviour.getFilterBean().clone();
                ((AbstractFilterBean<?>) newFilterBean).setFieldId(null);
                ((AbstractFilterBean<?>) newFilterBean).setId(RandomUtils.getUUID());
                ((AbstractFilterBean<?>) newFilterBean).setTargetId(fieldId + "_" + groupType);
                if (fieldGroupMeasuresValue.getFilter() != null) {
                    FilterBean existedFilter = fieldGroupMeasuresValue.getFilter();
                    WidgetGeneratorUtils.combineFiltersInMeasuresValue(existedFilter, newFilterBean, fieldGroupMeasuresValue);
                } else {
                    fieldGroupMeasuresValue.setFilter(newFilterBean);
                }
            } else {
                // When the key is missing, only a new entry for it is added, and the other group
                // keys in the map are kept as they are.
                FieldGroupMeasuresValue newFieldGroupMeasuresValue = new FieldGroupMeasuresValue();
                FilterBean newFilterBean = behaviour.getFilterBean().clone();
                ((AbstractFilterBean<?>) newFilterBean).setFieldId(null);
                ((AbstractFilterBean<?>) newFilterBean).setId(RandomUtils.getUUID());
                ((AbstractFilterBean<?>) newFilterBean).setTargetId(fieldId + "_" + groupType);
                newFieldGroupMeasuresValue.setFilter(newFilterBean);
                group.put("group_" + groupType, newFieldGroupMeasuresValue);
            }
        }
    }

    /**
     * Reports assembly order 5, the same value that DetailFilterWidgetAssembly returns.
     */
    @Override
    public int getAssembleOrder() {
        return 5;
    }

    /**
     * Ties this assembly to DateGroupFilter behaviours, which are passed on to
     * handleDateDimensionFilter as a GroupFilter.
     */
    @Override
    public Class<DateGroupFilter> getBehaviourClass() {
        return DateGroupFilter.class;
    }
}
