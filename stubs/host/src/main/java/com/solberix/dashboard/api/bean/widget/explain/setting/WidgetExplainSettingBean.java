package com.solberix.dashboard.api.bean.widget.explain.setting;

import java.util.List;

/**
 * Host stand-in: the BI platform's WidgetExplainSettingBean, with only the members the plug-in calls.
 */
public class WidgetExplainSettingBean {
    private List<WidgetExplainSettingItemBean> items;

    public List<WidgetExplainSettingItemBean> getItems() {
        return items;
    }

    public void setItems(List<WidgetExplainSettingItemBean> items) {
        this.items = items;
    }
}
