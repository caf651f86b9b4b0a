/*
 * Builds the initial widget bean for a chart type; BehaviourWidgetGenerator accepts only table
 * widgets from it.
 */
package com.solberix.plugin.conversation.widget.generate;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.type.ChartType;

public interface DefaultWidgetFactory {
    WidgetBean construct(ChartType chartType);
}
