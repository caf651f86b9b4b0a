/*
 * Builds detail-table widget beans from a bundled JSON template. The template is read and parsed
 * once, when the instance is created. Each construct() call copies it and gives the copy a new
 * wid. getChartType reports DETAIL_TABLE, which FineDefaultWidgetFactory uses as this
 * constructor's map key.
 */
package com.solberix.plugin.conversation.widget.generate.construct;

import com.solberix.dashboard.api.bean.widget.detail.DetailWidgetBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationPluginFileUtils;
import com.solberix.plugin.conversation.widget.generate.WidgetBeanConstructor;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetObjectMapper;
import com.solberix.utils.RandomUtils;

@AutoBind
public class DetailTableWidgetBeanConstructor implements WidgetBeanConstructor {

    /**
     * The template is parsed once per instance and shared by every later construct() call.
     */
    private final DetailWidgetBean detailTableWidgetBean = initDetailTableWidgetBean();


    private DetailWidgetBean initDetailTableWidgetBean() {
        String defaultTableJson = ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation/widget/default_detail_table.json");
        return WidgetObjectMapper.readValue(defaultTableJson, DetailWidgetBean.class);
    }

    @Override
    public DetailWidgetBean construct() {
        // Callers get a copy, not the cached template. The new wid is set only on that copy, so
        // two widgets built here get different ids.
        DetailWidgetBean detailWidgetBean=detailTableWidgetBean.clone();
        detailWidgetBean.setWid(RandomUtils.getUUID());
        return detailWidgetBean;
    }

    @Override
    public ChartType getChartType() {
        return ChartType.DETAIL_TABLE;
    }
}
