package com.solberix.dashboard.api.bean.widget.field;

import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.dimension.sort.AbstractDimensionSortBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import java.util.Map;

/**
 * Host stand-in: the BI platform's FieldGroupMeasuresValue, with only the members the plug-in calls.
 */
public class FieldGroupMeasuresValue {
    private String displayName;
    private boolean depGroup;
    private boolean repeatCal;
    private FilterBean filter;
    private Map<String, FieldGroupMeasuresValue> cal;
    private DimensionSettingsBean settings;
    private AbstractDimensionSortBean sort;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isDepGroup() {
        return depGroup;
    }

    public void setDepGroup(boolean depGroup) {
        this.depGroup = depGroup;
    }

    public boolean isRepeatCal() {
        return repeatCal;
    }

    public void setRepeatCal(boolean repeatCal) {
        this.repeatCal = repeatCal;
    }

    public FilterBean getFilter() {
        return filter;
    }

    public void setFilter(FilterBean filter) {
        this.filter = filter;
    }

    public Map<String, FieldGroupMeasuresValue> getCal() {
        return cal;
    }

    public void setCal(Map<String, FieldGroupMeasuresValue> cal) {
        this.cal = cal;
    }

    public DimensionSettingsBean getSettings() {
        return settings;
    }

    public void setSettings(DimensionSettingsBean settings) {
        this.settings = settings;
    }

    public AbstractDimensionSortBean getSort() {
        return sort;
    }

    public void setSort(AbstractDimensionSortBean sort) {
        this.sort = sort;
    }
}
