package com.solberix.dashboard.api.bean.widget.geom.attr.color;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's ColorAttr, with only the members the plug-in calls.
 */
public class ColorAttr {
    private List<String> dimensionIds = new ArrayList<>();

    public List<String> getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(List<String> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }
    private DimensionColorAttr dimension;

    public DimensionColorAttr getDimension() {
        return dimension;
    }

    public void setDimension(DimensionColorAttr dimension) {
        this.dimension = dimension;
    }
}
