/*
 * Sets table paging by chart type. A group table gets page 0, and a detail table gets page 1 plus
 * a total-rows value of 50000000 on its table style. Any other chart type is left untouched.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.compute;

import com.solberix.dashboard.api.bean.widget.setting.table.TableStyleBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetComputationalAssembly;

@AutoBind
public class TablePageWidgetAssembly implements WidgetComputationalAssembly {

    @Override
    public void assemble(WidgetGenerationContext context) {
        ChartType chartType = context.getChartType();
        if (chartType == ChartType.GROUP_TABLE) {
            context.getWidget().setPage(0);
        } else if (chartType == ChartType.DETAIL_TABLE) {
            context.getWidget().setPage(1);
            // The detail-table branch expects the widget settings to already hold a table style,
            // since a null style would fail on the next line.
            TableStyleBean tableStyle = context.getWidget().getSettings().getTableStyle();
            tableStyle.setTotalRows(50000000);
        }
    }

}
