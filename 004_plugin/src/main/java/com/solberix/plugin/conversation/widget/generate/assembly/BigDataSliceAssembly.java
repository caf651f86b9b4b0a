/*
 * Makes sure the widget's chart style carries a big-data slice setting. If none is set, a new one
 * bound to the widget's id is attached; an existing one is kept, so running this again changes
 * nothing.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.setting.style.BigDataSliceBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;

@AutoBind
public class BigDataSliceAssembly implements WidgetComputationalAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {
        TableWidgetBean widget = context.getWidget();
        // The widget's settings and chart style are dereferenced directly and must already exist.
        if (widget.getSettings().getChartStyle().getBigDataSlice() == null) {
            BigDataSliceBean bigDataSlice = new BigDataSliceBean();
            bigDataSlice.setWidgetId(context.getWidget().getWid());
            widget.getSettings().getChartStyle().setBigDataSlice(bigDataSlice);
        }
    }
}
