package com.solberix.dashboard.api.bean.widget.control.number;

import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's NumberControlWidgetBean, with only the members the plug-in calls.
 */
public class NumberControlWidgetBean extends AbstractControlWidgetBean {
    private NumberSelectedValue value;

    public NumberSelectedValue getValue() {
        return value;
    }

    public void setValue(NumberSelectedValue value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
