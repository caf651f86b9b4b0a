package com.solberix.dashboard.api.bean.widget.chart;

/**
 * Host stand-in: the BI platform's TemplateStyleBean, with only the members the plug-in calls.
 */
public class TemplateStyleBean {
    private TemplateChartStyleBean chart;

    public TemplateChartStyleBean getChart() {
        return chart;
    }

    public void setChart(TemplateChartStyleBean chart) {
        this.chart = chart;
    }
}
