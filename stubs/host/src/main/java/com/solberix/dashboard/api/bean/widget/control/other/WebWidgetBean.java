package com.solberix.dashboard.api.bean.widget.control.other;

import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's WebWidgetBean, with only the members the plug-in calls.
 */
public class WebWidgetBean extends AbstractWidgetBean {
    @Override
    public <T> T accept(AbstractWidgetBeanVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
