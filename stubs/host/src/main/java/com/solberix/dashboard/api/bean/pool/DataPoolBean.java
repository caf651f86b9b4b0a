package com.solberix.dashboard.api.bean.pool;

import java.util.Map;
import java.util.HashMap;
import com.solberix.dashboard.api.response.report.dashboard.DashboardTableInfoResponseBean;
import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's DataPoolBean, with only the members the plug-in calls.
 */
public class DataPoolBean {
    private List<MeasureFullConfigBean> measures = new ArrayList<>();

    public List<MeasureFullConfigBean> getMeasures() {
        return measures;
    }

    public void setMeasures(List<MeasureFullConfigBean> measures) {
        this.measures = measures;
    }

    private Map<String, DashboardTableInfoResponseBean> tables = new HashMap<>();

    public Map<String, DashboardTableInfoResponseBean> getTables() {
        return tables;
    }

    public void setTables(Map<String, DashboardTableInfoResponseBean> tables) {
        this.tables = tables;
    }
}
