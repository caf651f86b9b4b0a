package com.solberix.dashboard.api.bean.widget.control.tree;

import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import java.util.Map;

/**
 * Host stand-in: the BI platform's TreeListBean, with only the members the plug-in calls.
 */
public class TreeListBean extends AbstractControlWidgetBean {
    private Map<String, Object> value;

    public Map<String, Object> getValue() {
        return value;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
