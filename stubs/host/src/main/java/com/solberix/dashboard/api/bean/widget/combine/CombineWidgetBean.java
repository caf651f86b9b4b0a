package com.solberix.dashboard.api.bean.widget.combine;

import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's CombineWidgetBean, with only the members the plug-in calls.
 */
public class CombineWidgetBean extends AbstractWidgetBean {

    /**
     * The combined child widgets, by widget id.
     */
    private Map<String, WidgetBean> widgets = new LinkedHashMap<>();

    public Map<String, WidgetBean> getWidgets() {
        return widgets;
    }

    public void setWidgets(Map<String, WidgetBean> widgets) {
        this.widgets = widgets;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
