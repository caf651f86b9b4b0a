package com.solberix.dashboard.api.bean.widget.control.other;

import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's ContentWidgetBean, with only the members the plug-in calls.
 */
public class ContentWidgetBean extends AbstractWidgetBean {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
