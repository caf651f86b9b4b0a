/*
 * Rebuilds the widget's dimension groups by bucketing each dimension id under a group key derived
 * from its field. Keys follow three rules: a new target name uses field id plus group type; count
 * fields and dimensions of type 10 or 11 use field id, counter dependency and calculation type;
 * other fields use WidgetGeneratorUtils.buildGroupId, with a flag telling whether the field is a
 * metric or calculation. Dimensions whose keys match share one DimensionGroupIdBean, and the
 * finished map replaces whatever groups the widget held before.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class DimensionGroupIdComputationalAssembly implements WidgetComputationalAssembly {

    @Override
    public void assemble(WidgetGenerationContext context) {
        TableWidgetBean currentWidget = context.getWidget();
        Map<String, DimensionGroupIdBean> dimensionGroups = new HashMap<>();
        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        for (Map.Entry<String, WidgetDimensionBean> dimensionBeanEntry : dimensions.entrySet()) {
            String dimensionId = dimensionBeanEntry.getKey();
            WidgetDimensionBean widgetDimensionBean = dimensionBeanEntry.getValue();
            String fieldId = widgetDimensionBean.getFieldId();
            int groupType = widgetDimensionBean.getGroup().getType();
            String groupKey;
            if (MeasureUtils.isNewTargetName(fieldId)) {
                // Field "t1" with group type 2 gives key "t1_2".
                groupKey = fieldId + "_" + groupType;
            } else if (MeasureUtils.isNewCountField(widgetDimensionBean.getFieldId()) || widgetDimensionBean.getType() == 10 || widgetDimensionBean.getType() == 11) {
                /*
                    目前计数字段全部独立不聚合
                 */
                groupKey = fieldId + "_" + widgetDimensionBean.getCounterDep() + "_" + widgetDimensionBean.getCalculation().getType();
            } else {
                // Fields not found by id are skipped, so their dimensions end up in no group.
                Optional<TableFieldInfo> tableFieldInfoByName = context.getTableFieldInfoById(fieldId);
                if (!tableFieldInfoByName.isPresent()) {
                    continue;
                }
                TableFieldInfo tableFieldInfo = tableFieldInfoByName.get();
                // The metric-or-calculation flag lets buildGroupId build different keys for
                // measures and plain dimensions of the same field.
                groupKey = WidgetGeneratorUtils.buildGroupId(fieldId, groupType, widgetDimensionBean.getCalculation().getType(), SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType()));
            }
            // The first dimension with a key creates its bean; later dimensions with the same key
            // are appended to that bean's id list.
            dimensionGroups.computeIfAbsent(groupKey, DimensionGroupIdComputationalAssembly::buildDimensionGroupIdBean).getDimensionIds().add(dimensionId);
        }
        // The widget's previous groups are replaced; an empty dimensions map yields an empty group
        // map.
        currentWidget.setDimensionGroups(dimensionGroups);
    }

    @NotNull
    private static DimensionGroupIdBean buildDimensionGroupIdBean(String key) {
        // The bean's group is the key itself, with an empty mutable id list for the caller to
        // fill.
        DimensionGroupIdBean dimensionGroupIdBean = new DimensionGroupIdBean();
        dimensionGroupIdBean.setGroup(key);
        dimensionGroupIdBean.setDimensionIds(new ArrayList<>());
        return dimensionGroupIdBean;
    }
}
