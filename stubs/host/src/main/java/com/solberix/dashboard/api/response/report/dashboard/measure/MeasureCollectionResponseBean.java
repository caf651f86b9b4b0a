package com.solberix.dashboard.api.response.report.dashboard.measure;

import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's MeasureCollectionResponseBean, with only the members the plug-in calls.
 */
public class MeasureCollectionResponseBean {
    private List<MeasureFullConfigBean> measureList;

    public List<MeasureFullConfigBean> getMeasureList() {
        return measureList;
    }

    public void setMeasureList(List<MeasureFullConfigBean> measureList) {
        this.measureList = measureList;
    }
}
