/*
 * Applies the styling that every generated chart shares, whatever its type: solid grid lines and
 * an axis in fixed colors, a legend that is hidden for pie and KPI charts and otherwise centered
 * at the top without a title, and an inner gap of 4 at top and bottom and 0 at the sides. Each
 * step edits the widget's settings in place.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.visual;

import com.solberix.dashboard.api.bean.widget.setting.style.LegendStyleBean;
import com.solberix.dashboard.api.bean.widget.setting.style.LineStyleBean;
import com.solberix.dashboard.api.bean.widget.setting.style.WidgetGapStyleBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.WidgetSettingsBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetVisualizationAssembly;

@AutoBind
public class WidgetCommonStyleAssembly implements WidgetVisualizationAssembly {
    /**
     * Used for both the horizontal and the vertical grid lines.
     */
    public static final String GRID_COLOR = "#5d6c7e";
    public static final String AXIS_COLOR = "#384451";

    @Override
    public void assemble(WidgetGenerationContext context) {
        TableWidgetBean tableWidgetBean = context.getWidget();
        WidgetSettingsBean settings = tableWidgetBean.getSettings();
        setGridStyle(settings);
        //坐标轴颜色
        setAxisStyle(settings);
        //图例
        setLegendStyle(context, tableWidgetBean);
        //组间距
        setInnerGap(settings);
    }

    private static void setInnerGap(WidgetSettingsBean settings) {
        WidgetGapStyleBean innerGap = settings.getInnerGap();
        // The gap bean is created when absent, so the fixed gap values are written either way.
        if (innerGap == null) {
            innerGap = new WidgetGapStyleBean();
            settings.setInnerGap(innerGap);
        }
        innerGap.setTopGap(4);
        innerGap.setBottomGap(4);
        innerGap.setLeftGap(0);
        innerGap.setRightGap(0);
    }

    private static void setLegendStyle(WidgetGenerationContext context, TableWidgetBean tableWidgetBean) {
        // Pie and KPI charts lose the legend entirely; every other type leaves its enabled flag as
        // it was and only gets the position and title changes.
        if (context.getChartType() == ChartType.PIE || context.getChartType() == ChartType.KPI) {
            LegendStyleBean legend = tableWidgetBean.getSettings().getChartStyle().getLegend();
            legend.setEnabled(false);
        } else {
            LegendStyleBean legend = tableWidgetBean.getSettings().getChartStyle().getLegend();
            legend.setPosition("top-center");
            legend.setTitleEnabled(false);
        }
    }

    private static void setAxisStyle(WidgetSettingsBean settings) {
        LineStyleBean axis = settings.getChartStyle().getAxis();
        axis.setColor(AXIS_COLOR);
    }

    /**
     * The chart style and its grid and axis beans are used without null checks, unlike the gap
     * bean, so they must already exist.
     */
    private static void setGridStyle(WidgetSettingsBean settings) {
        //网格线
        LineStyleBean hGrid = settings.getChartStyle().gethGrid();
        LineStyleBean vGrid = settings.getChartStyle().getvGrid();
        hGrid.setType("solid");
        hGrid.setColor(GRID_COLOR);
        vGrid.setType("solid");
        vGrid.setColor(GRID_COLOR);
    }
}
