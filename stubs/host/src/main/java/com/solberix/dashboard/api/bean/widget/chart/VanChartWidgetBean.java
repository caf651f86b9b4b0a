package com.solberix.dashboard.api.bean.widget.chart;

import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * Host stand-in: the BI platform's VanChartWidgetBean, with only the members the plug-in calls.
 */
public class VanChartWidgetBean extends TableWidgetBean {
    private String chartType;

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    @Override
    public VanChartWidgetBean clone() {
        return (VanChartWidgetBean) super.clone();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }
}
