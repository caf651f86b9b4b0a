package com.solberix.dashboard.api.bean.widget.custom;

import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's CustomWidgetBean, with only the members the plug-in calls.
 */
public class CustomWidgetBean extends AbstractWidgetBean {
    @Override
    public <T> T accept(AbstractWidgetBeanVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
