package com.solberix.dashboard.api.bean.widget.table;

import com.solberix.dashboard.api.bean.widget.setting.style.WidgetGapStyleBean;

import com.solberix.dashboard.api.bean.widget.geom.GeomAttr;
import com.solberix.dashboard.api.bean.widget.setting.style.ChartStyleBean;
import com.solberix.dashboard.api.bean.widget.setting.table.GisBackgroundStyleBean;
import com.solberix.dashboard.api.bean.widget.setting.table.TableStyleBean;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's WidgetSettingsBean, with only the members the plug-in calls.
 */
public class WidgetSettingsBean {
    private Map<String, GeomAttr> chartAttr = new HashMap<>();
    private ChartStyleBean chartStyle = new ChartStyleBean();
    private TableStyleBean tableStyle = new TableStyleBean();

    public Map<String, GeomAttr> getChartAttr() {
        return chartAttr;
    }

    public void setChartAttr(Map<String, GeomAttr> chartAttr) {
        this.chartAttr = chartAttr;
    }

    public ChartStyleBean getChartStyle() {
        return chartStyle;
    }

    public void setChartStyle(ChartStyleBean chartStyle) {
        this.chartStyle = chartStyle;
    }

    public TableStyleBean getTableStyle() {
        return tableStyle;
    }

    public void setTableStyle(TableStyleBean tableStyle) {
        this.tableStyle = tableStyle;
    }

    private GisBackgroundStyleBean gisBackground;

    public GisBackgroundStyleBean getGisBackground() {
        return gisBackground;
    }

    public void setGisBackground(GisBackgroundStyleBean gisBackground) {
        this.gisBackground = gisBackground;
    }
    private WidgetGapStyleBean innerGap;

    public WidgetGapStyleBean getInnerGap() {
        return innerGap;
    }

    public void setInnerGap(WidgetGapStyleBean innerGap) {
        this.innerGap = innerGap;
    }
}
