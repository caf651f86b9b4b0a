package com.solberix.dashboard.api.bean.widget.control.tree;

import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import java.util.List;

/**
 * Host stand-in: the BI platform's TreeLabelWidgetBean, with only the members the plug-in calls.
 */
public class TreeLabelWidgetBean extends AbstractControlWidgetBean {
    private List<String> value;

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
