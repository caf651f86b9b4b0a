package com.solberix.dashboard.api.bean.widget.control.string;

import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's StringControlWidgetBean, with only the members the plug-in calls.
 */
public class StringControlWidgetBean extends AbstractStringWidgetBean {
    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
