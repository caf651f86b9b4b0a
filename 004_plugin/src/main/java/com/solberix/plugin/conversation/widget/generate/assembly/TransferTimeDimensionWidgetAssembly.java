/*
 * Switches one time dimension of the widget being built to the group type derived from the
 * behaviour's time unit. It runs only when the context has a current item. That item's id is used
 * in three places: its dimension's TypeGroupBean gets the new type, the dimension group that lists
 * the item is re-keyed to "<fieldId>_<groupType>", and any widget measure whose id equals the
 * item's field id gains a "group_<groupType>" entry. All three read and mutate the widget's maps
 * in place.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.AbstractDimensionGroupBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.TypeGroupBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

@AutoBind
public class TransferTimeDimensionWidgetAssembly implements BehaviourWidgetAssembly<TransferTimeDimension> {
    @Override
    public void assemble(WidgetGenerationContext context, TransferTimeDimension behaviour, ChartType chartType) {

        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        String itemId = currentItemContext.getCurrentItemId();
        TableWidgetBean currentWidget = context.getWidget();
        currentItemContext.getCurrentGlobalBehaviour();
        TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();

        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        // One group type value drives the dimension type, the dimension-group key and the measure
        // group key, so all three stay consistent. For example, field "f1" with group type 3
        // yields "f1_3" and "group_3".
        int groupType = WidgetGeneratorUtils.transferGroupTypeFromTimeUnitType(behaviour.getTimeType());

        // The current item must already have an entry in the dimensions map under its item id.
        WidgetDimensionBean widgetDimensionBean = dimensions.get(itemId);

        AbstractDimensionGroupBean widgetDimensionBeanGroup = widgetDimensionBean.getGroup();

        // Any group that is not a TypeGroupBean keeps its type unchanged. The dimension-group and
        // measure steps below still run.
        if (widgetDimensionBeanGroup instanceof TypeGroupBean) {

            TypeGroupBean typeGroupBean = (TypeGroupBean) widgetDimensionBeanGroup;

            typeGroupBean.setType(groupType);

        }

        Map<String, DimensionGroupIdBean> dimensionGroups = currentWidget.getDimensionGroups();

        // Only the first group whose dimension ids contain the item is re-keyed; any others stay
        // as they are.
        Optional<DimensionGroupIdBean> dimensionGroupIdBeanOpt = dimensionGroups.values().stream()

                .filter(g -> g.getDimensionIds().contains(itemId))

                .findFirst();

        if (dimensionGroupIdBeanOpt.isPresent()) {

            DimensionGroupIdBean groupIdBean = dimensionGroupIdBeanOpt.get();

            // The old key is removed before the put, so the map does not keep a second key
            // pointing at the same bean.
            dimensionGroups.remove(groupIdBean.getGroup());

            String groupId = tableFieldInfo.getId() + "_" + groupType;

            groupIdBean.setGroup(groupId);

            dimensionGroups.put(groupId, groupIdBean);

        }

        for (WidgetMeasureBean widgetMeasure : currentWidget.getWidgetMeasures()) {

            if (Objects.equals(widgetMeasure.getId(), tableFieldInfo.getId())) {

                Map<String, FieldGroupMeasuresValue> group = widgetMeasure.getGroup();

                String groupKey = "group_" + groupType;

                // An existing entry under this key is left untouched, so running the step again
                // does not reset its flags.
                if (!group.containsKey(groupKey)) {

                    FieldGroupMeasuresValue groupMeasuresValue = new FieldGroupMeasuresValue();

                    groupMeasuresValue.setDepGroup(true);

                    group.put(groupKey, groupMeasuresValue);

                }

            }

        }

    }

    @Override

    public int getAssembleOrder() {

        return 1;

    }

    @Override

    public Class<TransferTimeDimension> getBehaviourClass() {

        return TransferTimeDimension.class;

    }

}
