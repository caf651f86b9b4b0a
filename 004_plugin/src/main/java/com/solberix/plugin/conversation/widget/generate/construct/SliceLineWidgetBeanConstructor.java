/*
 * Builds slice line chart widget beans from the bundled default_slice_line.json template. The
 * template is read and parsed once into a field when the instance is created. Each construct()
 * call copies it and assigns the copy a new wid. getChartType returns SLICE_LINE, the factory's
 * lookup key for this constructor.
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
public class SliceLineWidgetBeanConstructor implements WidgetBeanConstructor {

    /**
     * This field is the one parsed template. Every construct() call copies from it, so the JSON
     * file is read once per instance.
     */
    private final VanChartWidgetBean widgetBean = initWidgetBean();

    private VanChartWidgetBean initWidgetBean() {
        String defaultSeriesLineJson = ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation/widget/default_slice_line.json");
        return WidgetObjectMapper.readValue(defaultSeriesLineJson, VanChartWidgetBean.class);
    }

    @Override
    public VanChartWidgetBean construct() {
        // Only the copy is returned and given a new wid. The cached template keeps its own id, and
        // each call yields a bean with a distinct one.
        VanChartWidgetBean clone = widgetBean.clone();
        clone.setWid(RandomUtils.getUUID());
        return clone;
    }

    @Override
    public ChartType getChartType() {
        return ChartType.SLICE_LINE;
    }
}
