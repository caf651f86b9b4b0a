package com.solberix.dashboard.api.bean.widget.control.time;

import com.solberix.dashboard.api.bean.widget.filter.value.date.DateValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's QuarterControlWidgetBean, with only the members the plug-in calls.
 */
public class QuarterControlWidgetBean extends AbstractTimeControlBean<DateValueWrapperBean<?>> {
    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
