package com.solberix.dashboard.api.bean.widget.dimension.chart;

import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.ValueAxisStyleBean;
import java.util.Map;

/**
 * Host stand-in: the BI platform's DimensionSettingsBean, with only the members the plug-in calls.
 */
public class DimensionSettingsBean {
    private Map<String, Integer> dateFormat;
    private int formatStyle;
    private int numLevel;
    private String unit;
    private int formatDecimal;
    private boolean numSeparators;
    private boolean showHeaderPercent;

    public Map<String, Integer> getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(Map<String, Integer> dateFormat) {
        this.dateFormat = dateFormat;
    }

    public int getFormatStyle() {
        return formatStyle;
    }

    public void setFormatStyle(int formatStyle) {
        this.formatStyle = formatStyle;
    }

    public int getNumLevel() {
        return numLevel;
    }

    public void setNumLevel(int numLevel) {
        this.numLevel = numLevel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getFormatDecimal() {
        return formatDecimal;
    }

    public void setFormatDecimal(int formatDecimal) {
        this.formatDecimal = formatDecimal;
    }

    public boolean isNumSeparators() {
        return numSeparators;
    }

    public void setNumSeparators(boolean numSeparators) {
        this.numSeparators = numSeparators;
    }

    public boolean isShowHeaderPercent() {
        return showHeaderPercent;
    }

    public void setShowHeaderPercent(boolean showHeaderPercent) {
        this.showHeaderPercent = showHeaderPercent;
    }

    private ValueAxisStyleBean valueAxis;

    public ValueAxisStyleBean getValueAxis() {
        return valueAxis;
    }

    public void setValueAxis(ValueAxisStyleBean valueAxis) {
        this.valueAxis = valueAxis;
    }
}
