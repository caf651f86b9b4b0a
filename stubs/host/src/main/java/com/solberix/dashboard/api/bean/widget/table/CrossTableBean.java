package com.solberix.dashboard.api.bean.widget.table;

import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's CrossTableBean, with only the members the plug-in calls.
 */
public class CrossTableBean extends TableWidgetBean {
    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
