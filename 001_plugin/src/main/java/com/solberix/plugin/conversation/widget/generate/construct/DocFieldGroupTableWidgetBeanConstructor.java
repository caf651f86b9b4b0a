/*
 * Builds table widget beans from a bundled JSON template. Each instance reads and parses the
 * template once, in its instance initializer, and keeps the result. Every construct call then
 * returns a clone of that parsed bean with a fresh random UUID as its wid, so the cached template
 * itself is never returned.
 */
package com.solberix.plugin.conversation.widget.generate.construct;

import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationPluginFileUtils;
import com.solberix.plugin.conversation.widget.generate.WidgetBeanConstructor;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetObjectMapper;
import com.solberix.utils.RandomUtils;

public class DocFieldGroupTableWidgetBeanConstructor implements WidgetBeanConstructor {

    private final TableWidgetBean tableWidgetBean;


    {
        tableWidgetBean = initTableWidgetBean();
    }

    private TableWidgetBean initTableWidgetBean() {
        String defaultTableJson = ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation/widget/default_field_group_table.json");
        return WidgetObjectMapper.readValue(defaultTableJson, TableWidgetBean.class);
    }

    @Override
    public TableWidgetBean construct() {
        // The new id goes on the copy only, so every result gets its own wid.
        TableWidgetBean widgetBean = tableWidgetBean.clone();
        widgetBean.setWid(RandomUtils.getUUID());
        return widgetBean;
    }

    @Override
    public ChartType getChartType() {
        // Reports no chart type.
        return null;
    }
}
