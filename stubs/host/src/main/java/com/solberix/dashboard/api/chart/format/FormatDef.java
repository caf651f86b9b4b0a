package com.solberix.dashboard.api.chart.format;

/**
 * Host stand-in: the BI platform's FormatDef, with only the members the plug-in calls.
 */
public class FormatDef {
    private String unit;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    private int numLevel;

    public int getNumLevel() {
        return numLevel;
    }

    public void setNumLevel(int numLevel) {
        this.numLevel = numLevel;
    }
}
