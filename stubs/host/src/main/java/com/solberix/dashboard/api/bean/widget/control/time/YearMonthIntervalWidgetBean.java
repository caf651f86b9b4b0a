package com.solberix.dashboard.api.bean.widget.control.time;

import com.solberix.dashboard.api.bean.widget.filter.value.date.DateRangeValueBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's YearMonthIntervalWidgetBean, with only the members the plug-in calls.
 */
public class YearMonthIntervalWidgetBean extends AbstractTimeControlBean<DateRangeValueBean> {
    @Override
    public <T> T accept(AbstractWidgetBeanVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
