package com.solberix.dashboard.api.chart.grammar.geom.aes.aes.color;

import com.solberix.dashboard.api.chart.grammar.geom.aes.aes.Aes;

import java.util.Map;

/**
 * Host stand-in: the BI platform's ColorAes, with only the members the plug-in calls.
 */
public class ColorAes extends Aes {
    private Object[] range;

    public Object[] getRange() {
        return range;
    }

    public void setRange(Object[] range) {
        this.range = range;
    }

    private Map<String,String> colorMap;

    public Map<String,String> getColorMap() {
        return colorMap;
    }

    public void setColorMap(Map<String,String> colorMap) {
        this.colorMap = colorMap;
    }
}
