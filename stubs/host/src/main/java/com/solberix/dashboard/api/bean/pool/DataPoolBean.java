package com.solberix.dashboard.api.bean.pool;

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
}
