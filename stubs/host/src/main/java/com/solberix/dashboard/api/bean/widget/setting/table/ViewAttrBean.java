package com.solberix.dashboard.api.bean.widget.setting.table;

import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.ValueAxisStyleBean;

/**
 * Host stand-in: the BI platform's ViewAttrBean, with only the members the plug-in calls.
 */
public class ViewAttrBean {

    private Views views = new Views();

    public Views getViews() {
        return views;
    }

    public void setViews(Views views) {
        this.views = views;
    }

    /**
     * The value axes of a chart view.
     */
    public static class Views extends ViewAttrSettingBean {
        private ValueAxisStyleBean right;

        public ValueAxisStyleBean getRight() {
            return right;
        }

        public void setRight(ValueAxisStyleBean right) {
            this.right = right;
        }
    }
}
