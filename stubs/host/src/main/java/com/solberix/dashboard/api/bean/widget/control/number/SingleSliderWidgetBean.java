package com.solberix.dashboard.api.bean.widget.control.number;

import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberValue;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's SingleSliderWidgetBean, with only the members the plug-in calls.
 */
public class SingleSliderWidgetBean extends AbstractControlWidgetBean {
    private NumberValue value;

    public NumberValue getValue() {
        return value;
    }

    public void setValue(NumberValue value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
