package com.solberix.burger.api.response.configuration.model.dimension;

import java.util.List;

/**
 * Host stand-in: the BI platform's DimensionCalculateResultBean, with only the members the plug-in calls.
 */
public class DimensionCalculateResultBean {
    private List<Object> data;

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
