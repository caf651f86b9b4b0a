/*
 * Gives label and color their own dimension copies in axis-based charts. For each chart attribute,
 * every dimension id listed under label or color is replaced in place by the id of a clone. The
 * clone is registered in the dimensions map under a fresh UUID, while the original entry stays in
 * the map. Ids that MeasureUtils treats as target-name fields are left as they are. Other chart
 * types are not changed.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.geom.GeomAttr;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.solberix.utils.RandomUtils;

import java.util.List;
import java.util.Map;

@AutoBind

public class WidgetSettingAssembly implements WidgetComputationalAssembly {

    @Override

    public void assemble(WidgetGenerationContext context) {

        TableWidgetBean widget = context.getWidget();

        if (WidgetGeneratorUtils.isAxisBasedChart(context.getChartType())) {

            Map<String, WidgetDimensionBean> dimensionBeanMap = widget.getDimensions();

            for (GeomAttr geomAttr : widget.getSettings().getChartAttr().values()) {

                if (geomAttr.getLabel() != null) {

                    processDimensionId(dimensionBeanMap, geomAttr.getLabel().getDimensionIds());

                }

                if (geomAttr.getColor() != null) {

                    processDimensionId(dimensionBeanMap, geomAttr.getColor().getDimensionIds());

                }

            }

        }

    }

    /**
     * Uses an index loop because the list is rewritten at position i, so it must be mutable. A
     * dimension id listed twice gets two separate clones.
     */
    private void processDimensionId(Map<String, WidgetDimensionBean> dimensionBeanMap, List<String> dimensionIds) {

        for (int i = 0; i < dimensionIds.size(); i++) {

            String dimensionId = dimensionIds.get(i);

            if (!MeasureUtils.isTargetNameField(dimensionId)) {

                // Any listed id, other than a target-name field, must be a key of the dimensions
                // map, or generation fails here.
                if (!dimensionBeanMap.containsKey(dimensionId)) {

                    throw new IllegalArgumentException("Dimension id [" + dimensionId + "] is not exists");

                }


                WidgetDimensionBean bean = dimensionBeanMap.get(dimensionId);

                WidgetDimensionBean clone = bean.clone();

                String cloneId = RandomUtils.getUUID();

                clone.setId(cloneId);

                dimensionBeanMap.put(cloneId, clone);

                dimensionIds.set(i, cloneId);

            }

        }

    }

}
