/*
 * Applies a SetAlias behaviour by writing its alias as the display name of the measure-group entry
 * behind the current item. The current item id selects a widget dimension, which supplies a field
 * id, a group type and a calculation type. For each widget measure whose id equals that field id,
 * metric or calculated fields go through a summary entry (or a counterDep entry for new count
 * fields) and then a nested "cal_" entry. Other fields use a "group_" entry. For example, group
 * type 3 and calculation type 0 on a metric lead to "summary_3" and then "cal_0".
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@AutoBind
public class SetAliasWidgetAssembly implements BehaviourWidgetAssembly<SetAlias> {
    @Override
    public void assemble(WidgetGenerationContext context, SetAlias behaviour, ChartType chartType) {
        // With no current item context there is nothing to rename.
        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        if(!currentItemContextOptional.isPresent()){
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        TableWidgetBean currentWidget = context.getWidget();
        String currentItemId = currentItemContext.getCurrentItemId();
        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        // An empty current item id also ends the call before any lookup.
        if (StringUtils.isEmpty(currentItemId)) {
            return;
        }
        WidgetDimensionBean widgetDimensionBean = dimensions.get(currentItemId);
        String fieldId = widgetDimensionBean.getFieldId();
        int groupType = widgetDimensionBean.getGroup().getType();
        int calculationType = widgetDimensionBean.getCalculation().getType();
        TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            // Measures are matched on the dimension's field id, not on the dimension id itself.
            if (StringUtils.equals(widgetMeasure.getId(), fieldId)) {
                Map<String, FieldGroupMeasuresValue> widgetMeasureGroup = widgetMeasure.getGroup();
                // A measure without a group map has no entry to rename and is skipped.
                if (widgetMeasureGroup == null) {
                    continue;
                }
                boolean isMetric = SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType());
                if (isMetric) {
                    // New count fields are keyed by the dimension's counterDep value, all other
                    // metrics by "summary_" plus the group type.
                    FieldGroupMeasuresValue fieldGroupMeasuresValue =
                            MeasureUtils.isNewCountField(fieldId)
                                    ?widgetMeasureGroup.get("counterDep_" + widgetDimensionBean.getCounterDep())
                                    :widgetMeasureGroup.get("summary_" + groupType)
                            ;
                    if (fieldGroupMeasuresValue != null) {
                        Map<String, FieldGroupMeasuresValue> cal = fieldGroupMeasuresValue.getCal();
                        if (cal != null) {
                            FieldGroupMeasuresValue calFieldGroupMeasuresValue = cal.get("cal_" + calculationType);
                            if (calFieldGroupMeasuresValue == null) {
                                // A missing calculation entry moves on to the next measure without
                                // setting an alias.
                                continue;
                            }
                            calFieldGroupMeasuresValue.setDisplayName(behaviour.getAlias());
                        }
                    }
                } else {
                    FieldGroupMeasuresValue groupMeasuresValue = widgetMeasureGroup.get("group_" + groupType);
                    if (groupMeasuresValue != null) {
                        groupMeasuresValue.setDisplayName(behaviour.getAlias());
                    }
                }
            }
        }
    }

    @Override
    public int getAssembleOrder() {
        // Returns 2 as this assembly's order value, compared with the values other assemblies
        // return.
        return 2;
    }

    @Override
    public Class<SetAlias> getBehaviourClass() {
        return SetAlias.class;
    }
}
