/*
 * Gives every dimension of a column chart a title through the shared visual utility, for both
 * series and slice columns; series columns then also get the dual-axis layout from the same
 * utility, so titles are set before the axes are built.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.visual;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetVisualizationAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetVisualUtils;

import java.util.Map;

@AutoBind
public class ColumnWidgetStyleAssembly implements WidgetVisualizationAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {
        if (context.getChartType() == ChartType.SERIES_COLUMN || context.getChartType() == ChartType.SLICE_COLUMN) {
            TableWidgetBean tableWidgetBean = context.getWidget();
            Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();
            for (WidgetDimensionBean widgetDimensionBean : dimensions.values()) {
                WidgetVisualUtils.setTitle(widgetDimensionBean);
            }
        }
        // Only the series variant goes dual-axis; a slice column keeps its single axis and gets
        // only the titles applied above.
        if (context.getChartType() == ChartType.SERIES_COLUMN) {
            WidgetVisualUtils.dualAxisWidgetAssembly(context);
        }
    }
}
