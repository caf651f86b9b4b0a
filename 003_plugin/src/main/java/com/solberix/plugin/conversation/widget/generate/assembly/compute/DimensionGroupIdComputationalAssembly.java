/*
 * Groups the widget's dimensions by a computed key and stores the result as the widget's dimension
 * groups, replacing the map the widget held. Each dimension's key is built from its field id plus
 * group, counter or calculation details, and one of three branches picks the recipe. Dimensions
 * with the same key share one group bean, whose list collects their dimension ids in map iteration
 * order. A dimension that reaches the schema branch but has no schema entry is left out of every
 * group.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.compute;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetComputationalAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * 给维度分组
 */
@AutoBind
public class DimensionGroupIdComputationalAssembly implements WidgetComputationalAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {
        TableWidgetBean currentWidget = context.getWidget();
        Map<String, DimensionGroupIdBean> dimensionGroups = new HashMap<>();
        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        for (Map.Entry<String, WidgetDimensionBean> dimensionBeanEntry : dimensions.entrySet()) {
            // 维度唯一id
            String dimensionId = dimensionBeanEntry.getKey();
            // 维度
            WidgetDimensionBean widgetDimensionBean = dimensionBeanEntry.getValue();
            //字段id
            String fieldId = widgetDimensionBean.getFieldId();
            // getGroup() is read for every dimension before a branch is chosen, so each dimension
            // needs a non-null group even when the count branch does not use its type.
            int groupType = widgetDimensionBean.getGroup().getType();

            String groupKey;
            // 目标字段
            if (MeasureUtils.isNewTargetName(fieldId)) {
                // 分组：字段ID_分组类型
                groupKey = fieldId + "_" + groupType;
            } else if (MeasureUtils.isNewCountField(widgetDimensionBean.getFieldId())
                    || widgetDimensionBean.getType() == 10 || widgetDimensionBean.getType() == 11) {
                // 计数及计数去重，同字段计数及计数不同列表项时特殊处理
                groupKey = fieldId + "_" + widgetDimensionBean.getCounterDep() + "_" +
                        widgetDimensionBean.getCalculation().getType();
            } else {
                // The schema is consulted only in this branch, and only here can a dimension be
                // skipped.
                Optional<TableFieldInfo> tableFieldInfoByName = context.getTableFieldInfoById(fieldId);
                if (!tableFieldInfoByName.isPresent()) {
                    continue;
                }
                TableFieldInfo tableFieldInfo = tableFieldInfoByName.get();
                // 分组：带上原有的后端字段 即：ID_时间类型_汇总方式_是否计算字段
                groupKey = WidgetGeneratorUtils.buildGroupId(
                        fieldId,
                        groupType,
                        widgetDimensionBean.getCalculation().getType(),
                        SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType())
                );
            }

            // computeIfAbsent creates the bean with an empty id list the first time a key appears;
            // later dimensions with the same key only append their id.
            dimensionGroups.computeIfAbsent(groupKey, DimensionGroupIdComputationalAssembly::buildDimensionGroupIdBean)
                    .getDimensionIds().add(dimensionId);
        }
        // The map is built fresh on each run, so groups from an earlier run are discarded rather
        // than merged.
        currentWidget.setDimensionGroups(dimensionGroups);
    }

    @NotNull
    private static DimensionGroupIdBean buildDimensionGroupIdBean(String key) {
        DimensionGroupIdBean dimensionGroupIdBean = new DimensionGroupIdBean();
        dimensionGroupIdBean.setGroup(key);
        dimensionGroupIdBean.setDimensionIds(new ArrayList<>());
        return dimensionGroupIdBean;
    }
}
