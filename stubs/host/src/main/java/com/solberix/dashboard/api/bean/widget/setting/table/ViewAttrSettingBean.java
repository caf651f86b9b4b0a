package com.solberix.dashboard.api.bean.widget.setting.table;

import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.ValueAxisStyleBean;

/**
 * Host stand-in: the BI platform's ViewAttrSettingBean, with only the members the plug-in calls.
 */
public class ViewAttrSettingBean {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    private ValueAxisStyleBean left;

    public ValueAxisStyleBean getLeft() {
        return left;
    }

    public void setLeft(ValueAxisStyleBean left) {
        this.left = left;
    }

    private ValueAxisStyleBean right;

    public ValueAxisStyleBean getRight() {
        return right;
    }
}
