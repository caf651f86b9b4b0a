/*
 * Makes sure the widget's chart style carries a big-data slice setting: when none is present, it
 * creates one tied to the widget's id and attaches it.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.compute;

import com.solberix.dashboard.api.bean.widget.setting.style.BigDataSliceBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetComputationalAssembly;

public class BigDataSliceAssembly implements WidgetComputationalAssembly {

    @Override
    public void assemble(WidgetGenerationContext context) {
        TableWidgetBean widget = context.getWidget();
        // Only the null case is filled, so an existing slice setting is never replaced and running
        // this step again changes nothing.
        if (widget.getSettings().getChartStyle().getBigDataSlice() == null) {
            BigDataSliceBean bigDataSlice = new BigDataSliceBean();
            bigDataSlice.setWidgetId(context.getWidget().getWid());
            widget.getSettings().getChartStyle().setBigDataSlice(bigDataSlice);
        }
    }
}
