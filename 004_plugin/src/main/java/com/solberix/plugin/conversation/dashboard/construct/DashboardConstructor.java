/*
 * Parses the bundled default report JSON into a template once per instance, then serves copies of
 * that template.
 */
package com.solberix.plugin.conversation.dashboard.construct;

import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.ConversationPluginFileUtils;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetObjectMapper;

@AutoBind
public class DashboardConstructor {
    private final ReportBean reportBean;

    public DashboardConstructor() {
        String defaultDashboard = ConversationPluginFileUtils.readFileAsString("com/solberix/plugin/conversation/widget/default_report.json");
        this.reportBean = WidgetObjectMapper.readValue(defaultDashboard, ReportBean.class);
    }

    public ReportBean construct() {
        // Returns a clone, so each caller can edit its copy without touching the template that
        // every call shares.
        return this.reportBean.clone();
    }
}
