package com.solberix.dashboard.api.bean.widget.chart;

/**
 * Host stand-in: the BI platform's TemplateChartStyleBean, with only the members the plug-in calls.
 */
public class TemplateChartStyleBean {
    private String[] chartColor;

    public String[] getChartColor() {
        return chartColor;
    }

    public void setChartColor(String[] chartColor) {
        this.chartColor = chartColor;
    }
}
