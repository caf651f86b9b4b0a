package com.solberix.dashboard.api.bean.widget.detail;

import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's DetailWidgetBean, with only the members the plug-in calls.
 */
public class DetailWidgetBean extends TableWidgetBean {
    @Override
    public DetailWidgetBean clone() {
        return (DetailWidgetBean) super.clone();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
