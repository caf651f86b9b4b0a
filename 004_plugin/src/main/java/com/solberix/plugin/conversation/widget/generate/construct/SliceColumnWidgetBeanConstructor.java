/*
 * Builds slice column chart widget beans from the bundled default_slice_column.json template. The
 * template is parsed once into a field at instance creation. construct() copies it and stamps a
 * fresh wid on the copy. getChartType returns SLICE_COLUMN, which is how the factory finds this
 * constructor.
 */
package com.solberix.plugin.conversation.widget.generate.construct;

import com.solberix.dashboard.api.bean.widget.chart.VanChartWidgetBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationPluginFileUtils;
import com.solberix.plugin.conversation.widget.generate.WidgetBeanConstructor;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetObjectMapper;
import com.solberix.utils.RandomUtils;

@AutoBind
public class SliceColumnWidgetBeanConstructor implements WidgetBeanConstructor {

    /**
     * This field is parsed during instance creation, before any construct() call, and reused by
     * every later call.
     */
    private final VanChartWidgetBean widgetBean = initWidgetBean();

    private VanChartWidgetBean initWidgetBean() {
        String defaultSeriesLineJson = ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation/widget/default_slice_column.json");
        return WidgetObjectMapper.readValue(defaultSeriesLineJson, VanChartWidgetBean.class);
    }

    @Override
    public VanChartWidgetBean construct() {
        // The template is copied first so that setting the wid does not touch the cached instance.
        // Each returned bean therefore gets its own id.
        VanChartWidgetBean clone = widgetBean.clone();
        clone.setWid(RandomUtils.getUUID());
        return clone;
    }

    @Override
    public ChartType getChartType() {
        return ChartType.SLICE_COLUMN;
    }
}
