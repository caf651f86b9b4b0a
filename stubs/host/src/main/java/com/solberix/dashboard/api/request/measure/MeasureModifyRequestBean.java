package com.solberix.dashboard.api.request.measure;

import com.solberix.dashboard.api.bean.measure.MeasureFullConfigBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's MeasureModifyRequestBean, with only the members the plug-in calls.
 */
public class MeasureModifyRequestBean {
    private String subjectId;
    private List<String> measureIdsToRemove;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public List<String> getMeasureIdsToRemove() {
        return measureIdsToRemove;
    }

    public void setMeasureIdsToRemove(List<String> measureIdsToRemove) {
        this.measureIdsToRemove = measureIdsToRemove;
    }

    private List<MeasureFullConfigBean> measureToAdd = new ArrayList<>();

    public List<MeasureFullConfigBean> getMeasureToAdd() {
        return measureToAdd;
    }

    public void setMeasureToAdd(List<MeasureFullConfigBean> measureToAdd) {
        this.measureToAdd = measureToAdd;
    }

    private List<MeasureFullConfigBean> measureToModify = new ArrayList<>();

    public List<MeasureFullConfigBean> getMeasureToModify() {
        return measureToModify;
    }

    public void setMeasureToModify(List<MeasureFullConfigBean> measureToModify) {
        this.measureToModify = measureToModify;
    }
}
