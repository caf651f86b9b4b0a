package com.solberix.dashboard.api.bean.widget.query;

/**
 * Host stand-in: the BI platform's MeasureSimpleBean, with only the members the plug-in calls.
 */
public class MeasureSimpleBean {
    private String id;
    private String measureId;
    private int measureType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMeasureId() {
        return measureId;
    }

    public void setMeasureId(String measureId) {
        this.measureId = measureId;
    }

    public int getMeasureType() {
        return measureType;
    }

    public void setMeasureType(int measureType) {
        this.measureType = measureType;
    }
}
