package com.solberix.dashboard.api.bean.widget.custom;

import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's CustomWidgetBean, with only the members the plug-in calls.
 */
public class CustomWidgetBean extends AbstractWidgetBean {
    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
