package com.solberix.dashboard.api.bean.widget.multitab;

import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import java.util.List;

/**
 * Host stand-in: the BI platform's MultiTabWidgetBean, with only the members the plug-in calls.
 */
public class MultiTabWidgetBean extends AbstractWidgetBean {
    private List<WidgetTabBean> tabs;

    public List<WidgetTabBean> getTabs() {
        return tabs;
    }

    public void setTabs(List<WidgetTabBean> tabs) {
        this.tabs = tabs;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
