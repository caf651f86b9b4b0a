package com.solberix.dashboard.api.bean.widget.control.other;

import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's FilterWidgetBean, with only the members the plug-in calls.
 */
public class FilterWidgetBean extends AbstractControlWidgetBean {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
