/*
 * Builds one WidgetBean and reports the ChartType that construction targets.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.type.ChartType;

public interface WidgetBeanConstructor {
    WidgetBean construct();

    ChartType getChartType();
}
