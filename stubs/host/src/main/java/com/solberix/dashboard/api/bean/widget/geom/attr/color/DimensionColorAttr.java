package com.solberix.dashboard.api.bean.widget.geom.attr.color;

import java.util.LinkedHashMap;
import java.util.Map;

import java.util.List;

/**
 * Host stand-in: the BI platform's DimensionColorAttr, with only the members the plug-in calls.
 */
public class DimensionColorAttr {
    private List<String> colors;

    public List<String> getColors() {
        return colors;
    }

    public void setColors(List<String> colors) {
        this.colors = colors;
    }

    private boolean auto;

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    private boolean customize;

    public boolean isCustomize() {
        return customize;
    }

    public void setCustomize(boolean customize) {
        this.customize = customize;
    }
    /**
     * Dimension value to its colour, in insertion order.
     */
    private Map<String, String> colorMap = new LinkedHashMap<>();

    public Map<String, String> getColorMap() {
        return colorMap;
    }

    public void setColorMap(Map<String, String> colorMap) {
        this.colorMap = colorMap;
    }
}
