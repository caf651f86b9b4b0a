package com.solberix.dashboard.api.bean.widget;

import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;

/**
 * Host stand-in: the BI platform's AbstractWidgetBean, with only the members the plug-in calls.
 */
public abstract class AbstractWidgetBean extends WidgetBean {
    private WidgetQueryInfoBean queryInfo;

    public WidgetQueryInfoBean getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(WidgetQueryInfoBean queryInfo) {
        this.queryInfo = queryInfo;
    }
}
