package com.solberix.burger.api.response.configuration.model.dimension;

import java.util.List;

/**
 * Host stand-in: the BI platform's DimensionCollectionResponseBean, with only the members the plug-in calls.
 */
public class DimensionCollectionResponseBean {
    private List<SimpleDimensionResponseBean> availableDimensions;

    public List<SimpleDimensionResponseBean> getAvailableDimensions() {
        return availableDimensions;
    }

    public void setAvailableDimensions(List<SimpleDimensionResponseBean> availableDimensions) {
        this.availableDimensions = availableDimensions;
    }
}
