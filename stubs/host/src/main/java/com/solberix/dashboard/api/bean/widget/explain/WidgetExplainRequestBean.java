package com.solberix.dashboard.api.bean.widget.explain;

import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainExtraSourceBean;
import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainSettingBean;
import com.solberix.dashboard.api.bean.widget.link.ClickValue;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;

/**
 * Host stand-in: the BI platform's WidgetExplainRequestBean, with only the members the plug-in calls.
 */
public class WidgetExplainRequestBean {
    private TableWidgetBean linkedWidget;

    public TableWidgetBean getLinkedWidget() {
        return linkedWidget;
    }

    public void setLinkedWidget(TableWidgetBean linkedWidget) {
        this.linkedWidget = linkedWidget;
    }

    private ClickValue clickValue;

    public ClickValue getClickValue() {
        return clickValue;
    }

    public void setClickValue(ClickValue clickValue) {
        this.clickValue = clickValue;
    }

    private WidgetExplainSettingBean setting;

    public WidgetExplainSettingBean getSetting() {
        return setting;
    }

    public void setSetting(WidgetExplainSettingBean setting) {
        this.setting = setting;
    }

    private WidgetExplainExtraSourceBean extraSources;

    public WidgetExplainExtraSourceBean getExtraSources() {
        return extraSources;
    }

    public void setExtraSources(WidgetExplainExtraSourceBean extraSources) {
        this.extraSources = extraSources;
    }
}
