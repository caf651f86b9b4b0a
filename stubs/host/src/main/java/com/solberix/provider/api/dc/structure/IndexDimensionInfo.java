package com.solberix.provider.api.dc.structure;

import java.util.List;

/**
 * Host stand-in: the BI platform's IndexDimensionInfo, with only the members the plug-in calls.
 */
public class IndexDimensionInfo {
    private List<String> index;
    private List<String> dimension;

    public List<String> getIndex() {
        return index;
    }

    public void setIndex(List<String> index) {
        this.index = index;
    }

    public List<String> getDimension() {
        return dimension;
    }

    public void setDimension(List<String> dimension) {
        this.dimension = dimension;
    }
}
