/*
 * Builds group-table widget beans from the bundled default_group_table.json template, which is
 * parsed once into a field when the instance is created. construct() copies that template and
 * stamps the copy with a fresh wid. The constructor registers under GROUP_TABLE, the key the
 * factory looks up.
 */
package com.solberix.plugin.conversation.widget.generate.construct;

import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationPluginFileUtils;
import com.solberix.plugin.conversation.widget.generate.WidgetBeanConstructor;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetObjectMapper;
import com.solberix.utils.RandomUtils;

@AutoBind
public class GroupTableWidgetBeanConstructor implements WidgetBeanConstructor {

    /**
     * This field is built during instance creation, so a failure to read or parse the template
     * surfaces then, not in construct().
     */
    private final TableWidgetBean tableWidgetBean = initTableWidgetBean();


    private TableWidgetBean initTableWidgetBean() {
        String defaultTableJson = ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation/widget/default_group_table.json");
        return WidgetObjectMapper.readValue(defaultTableJson, TableWidgetBean.class);
    }

    @Override
    public TableWidgetBean construct() {
        // The copy keeps the shared template unaltered when the wid is set below. Every returned
        // bean therefore has its own id.
        TableWidgetBean widgetBean=tableWidgetBean.clone();
        widgetBean.setWid(RandomUtils.getUUID());
        return widgetBean;
    }

    @Override
    public ChartType getChartType() {
        return ChartType.GROUP_TABLE;
    }
}
