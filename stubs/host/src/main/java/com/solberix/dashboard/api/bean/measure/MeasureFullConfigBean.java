package com.solberix.dashboard.api.bean.measure;

/**
 * Host stand-in: the BI platform's MeasureFullConfigBean, with only the members the plug-in calls.
 */
public class MeasureFullConfigBean {
    private MeasureIndexBean measureIndex;

    public MeasureIndexBean getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(MeasureIndexBean measureIndex) {
        this.measureIndex = measureIndex;
    }

    private MeasureValueBean measureValue;

    public MeasureValueBean getMeasureValue() {
        return measureValue;
    }

    public void setMeasureValue(MeasureValueBean measureValue) {
        this.measureValue = measureValue;
    }

    /**
     * A measure made of the given index and value.
     */
    public static MeasureFullConfigBean create(MeasureIndexBean measureIndex, MeasureValueBean measureValue) {
        MeasureFullConfigBean bean = new MeasureFullConfigBean();
        bean.setMeasureIndex(measureIndex);
        bean.setMeasureValue(measureValue);
        return bean;
    }
}
