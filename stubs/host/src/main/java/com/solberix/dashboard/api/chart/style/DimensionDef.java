package com.solberix.dashboard.api.chart.style;

import com.solberix.dashboard.api.chart.format.FormatDef;

/**
 * Host stand-in: the BI platform's DimensionDef, with only the members the plug-in calls.
 */
public class DimensionDef {
    private FormatDef format;

    public FormatDef getFormat() {
        return format;
    }

    public void setFormat(FormatDef format) {
        this.format = format;
    }
}
