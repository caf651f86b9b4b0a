package com.solberix.provider.api.dc.structure;

import java.util.List;

/**
 * Host stand-in: the BI platform's DimensionDataInfo, with only the members the plug-in calls.
 */
public class DimensionDataInfo {
    private List<Object> data;

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
