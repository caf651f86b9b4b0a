/*
 * Sets the widget's page value by chart type. A group table gets page 0. A detail table gets page
 * 1 and a table-style total row count of 20000. Any other chart type leaves the widget unchanged.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.setting.table.TableStyleBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;

@AutoBind
public class TablePageWidgetAssembly implements WidgetComputationalAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {

        ChartType chartType = context.getChartType();
        if (chartType == ChartType.GROUP_TABLE) {
            context.getWidget().setPage(0);
        } else if (chartType == ChartType.DETAIL_TABLE) {
            context.getWidget().setPage(1);
            TableStyleBean tableStyle = context.getWidget().getSettings().getTableStyle();
            tableStyle.setTotalRows(20000);
        }


    }
}
