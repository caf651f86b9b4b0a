package com.solberix.dashboard.api.chart.style;

import com.solberix.dashboard.api.chart.format.FormatDef;
import java.util.Map;

/**
 * Host stand-in: the BI platform's RichText, with only the members the plug-in calls.
 */
public class RichText {
    private Map<String, FormatDef> formatMap;

    public Map<String, FormatDef> getFormatMap() {
        return formatMap;
    }

    public void setFormatMap(Map<String, FormatDef> formatMap) {
        this.formatMap = formatMap;
    }

    private String[] fields;

    public String[] getFields() {
        return fields;
    }

    public void setFields(String[] fields) {
        this.fields = fields;
    }
}
