package com.solberix.dashboard.api.bean.widget.dimension.chart;

import com.solberix.dashboard.api.bean.widget.dimension.chart.axis.CategoryAxisStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.setting.TableDimensionShapeBean;
import java.util.ArrayList;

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
    private ArrayList<Object> annotate;

    public ArrayList<Object> getAnnotate() {
        return annotate;
    }

    public void setAnnotate(ArrayList<Object> annotate) {
        this.annotate = annotate;
    }

    private ArrayList<Object> cordon;

    public ArrayList<Object> getCordon() {
        return cordon;
    }

    public void setCordon(ArrayList<Object> cordon) {
        this.cordon = cordon;
    }

    private ArrayList<Object> trendLine;

    public ArrayList<Object> getTrendLine() {
        return trendLine;
    }

    public void setTrendLine(ArrayList<Object> trendLine) {
        this.trendLine = trendLine;
    }

    private CategoryAxisStyleBean categoryAxis;

    public CategoryAxisStyleBean getCategoryAxis() {
        return categoryAxis;
    }

    public void setCategoryAxis(CategoryAxisStyleBean categoryAxis) {
        this.categoryAxis = categoryAxis;
    }

    private boolean stack;

    public boolean isStack() {
        return stack;
    }

    public void setStack(boolean stack) {
        this.stack = stack;
    }

    private TableDimensionShapeBean tableShape;

    public TableDimensionShapeBean getTableShape() {
        return tableShape;
    }

    public void setTableShape(TableDimensionShapeBean tableShape) {
        this.tableShape = tableShape;
    }
}
