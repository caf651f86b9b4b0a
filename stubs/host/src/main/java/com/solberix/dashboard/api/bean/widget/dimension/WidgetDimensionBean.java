package com.solberix.dashboard.api.bean.widget.dimension;

import com.solberix.dashboard.api.bean.widget.dimension.calculation.WidgetTargetNoParamCalculationType;
import com.solberix.dashboard.api.bean.widget.dimension.chart.DimensionSettingsBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.AbstractDimensionGroupBean;
import com.solberix.dashboard.api.bean.widget.dimension.sort.AbstractDimensionSortBean;

/**
 * Host stand-in: the BI platform's WidgetDimensionBean, with only the members the plug-in calls.
 */
public class WidgetDimensionBean implements Cloneable {
    private String id;
    private String name;
    private int type;
    private String fieldId;
    private AbstractDimensionGroupBean group;
    private DimensionSettingsBean settings;
    private WidgetTargetNoParamCalculationType calculation;
    private String counterDep;
    private int metric;
    private boolean used;
    private boolean repeatCal;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public AbstractDimensionGroupBean getGroup() {
        return group;
    }

    public void setGroup(AbstractDimensionGroupBean group) {
        this.group = group;
    }

    public DimensionSettingsBean getSettings() {
        return settings;
    }

    public void setSettings(DimensionSettingsBean settings) {
        this.settings = settings;
    }

    public WidgetTargetNoParamCalculationType getCalculation() {
        return calculation;
    }

    public void setCalculation(WidgetTargetNoParamCalculationType calculation) {
        this.calculation = calculation;
    }

    public String getCounterDep() {
        return counterDep;
    }

    public void setCounterDep(String counterDep) {
        this.counterDep = counterDep;
    }

    public int getMetric() {
        return metric;
    }

    public void setMetric(int metric) {
        this.metric = metric;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isRepeatCal() {
        return repeatCal;
    }

    public void setRepeatCal(boolean repeatCal) {
        this.repeatCal = repeatCal;
    }

    /**
     * A shallow copy; the group, settings and calculation beans are shared with the original.
     */
    @Override
    public WidgetDimensionBean clone() {
        try {
            return (WidgetDimensionBean) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private AbstractDimensionSortBean sort;

    public AbstractDimensionSortBean getSort() {
        return sort;
    }

    public void setSort(AbstractDimensionSortBean sort) {
        this.sort = sort;
    }
}
