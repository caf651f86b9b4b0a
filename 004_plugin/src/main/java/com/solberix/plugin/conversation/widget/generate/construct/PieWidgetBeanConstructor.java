/*
 * Builds pie chart widget beans from the bundled default_pie.json template. The template is parsed
 * into a VanChartWidgetBean once, at instance creation. construct() copies it and gives the copy
 * its own wid. getChartType returns PIE, so the factory routes PIE requests here.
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
public class PieWidgetBeanConstructor implements WidgetBeanConstructor {

    /**
     * This field is filled during instance creation, before any construct() call, and reused by
     * every later call.
     */
    private final VanChartWidgetBean pieWidgetBean = initPieWidgetBean();

    private VanChartWidgetBean initPieWidgetBean() {
        String defaultPieJson = ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation/widget/default_pie.json");
        return WidgetObjectMapper.readValue(defaultPieJson, VanChartWidgetBean.class);
    }

    @Override
    public VanChartWidgetBean construct() {
        // Working on a copy lets the wid be set per widget without changing the shared template.
        // Each call therefore returns a bean with a distinct id.
        VanChartWidgetBean vanChartWidgetBean=pieWidgetBean.clone();
        vanChartWidgetBean.setWid(RandomUtils.getUUID());
        return vanChartWidgetBean;
    }
    @Override
    public ChartType getChartType() {
        return ChartType.PIE;
    }
}
