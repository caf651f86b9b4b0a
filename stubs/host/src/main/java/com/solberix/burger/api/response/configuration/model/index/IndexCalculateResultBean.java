package com.solberix.burger.api.response.configuration.model.index;

/**
 * Host stand-in: the BI platform's IndexCalculateResultBean, with only the members the plug-in calls.
 */
public class IndexCalculateResultBean {
    private Double realValue;

    public Double getRealValue() {
        return realValue;
    }

    public void setRealValue(Double realValue) {
        this.realValue = realValue;
    }
}
