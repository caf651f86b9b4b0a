package com.solberix.dashboard.api.request.measure;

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
}
