package com.solberix.dashboard.api.bean.widget.explain.setting;

import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.query.MeasureTableBean;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: the BI platform's WidgetExplainExtraSourceBean, with only the members the plug-in calls.
 */
public class WidgetExplainExtraSourceBean {
    private List<WidgetBeanField> measures;

    public List<WidgetBeanField> getMeasures() {
        return measures;
    }

    public void setMeasures(List<WidgetBeanField> measures) {
        this.measures = measures;
    }

    private Map<String, MeasureTableBean> measureTables;

    public Map<String, MeasureTableBean> getMeasureTables() {
        return measureTables;
    }

    public void setMeasureTables(Map<String, MeasureTableBean> measureTables) {
        this.measureTables = measureTables;
    }

    private List<String> tableNames;

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }
}
