/*
 * Builds KPI widget beans, typed as VanChartWidgetBean, from the bundled default_kpi.json
 * template. The template is read and parsed once into a field when the instance is created. Each
 * construct() call then copies it and assigns a fresh wid. getChartType returns KPI, the key under
 * which the factory finds this constructor.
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
public class KPIWidgetBeanConstructor implements WidgetBeanConstructor {

    /**
     * This cached template is the source of every bean built here, and it is never returned
     * directly.
     */
    private final VanChartWidgetBean kpiWidgetBean = initKPIWidgetBean();


    private VanChartWidgetBean initKPIWidgetBean() {
        String defaultKPIJson = ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation/widget/default_kpi.json");
        return WidgetObjectMapper.readValue(defaultKPIJson, VanChartWidgetBean.class);
    }

    @Override
    public VanChartWidgetBean construct() {
        // The local variable shadows the field, so this.kpiWidgetBean is needed to reach the
        // cached template. Only the copy receives the new wid.
        VanChartWidgetBean kpiWidgetBean=this.kpiWidgetBean.clone();
        kpiWidgetBean.setWid(RandomUtils.getUUID());
        return kpiWidgetBean;
    }

    @Override
    public ChartType getChartType() {
        return ChartType.KPI;
    }

}
