package com.solberix.dashboard.api.bean.measure;

import com.solberix.dashboard.api.bean.widget.field.measure.MeasureBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's MeasureValueBean, with only the members the plug-in calls.
 */
public class MeasureValueBean {
    private String measureId;

    public String getMeasureId() {
        return measureId;
    }

    public void setMeasureId(String measureId) {
        this.measureId = measureId;
    }

    private MeasureBean value;

    public MeasureBean getValue() {
        return value;
    }

    public void setValue(MeasureBean value) {
        this.value = value;
    }

    private List<String> tableNames = new ArrayList<>();

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }

    private List<String> parentMeasureIds;

    public List<String> getParentMeasureIds() {
        return parentMeasureIds;
    }

    public void setParentMeasureIds(List<String> parentMeasureIds) {
        this.parentMeasureIds = parentMeasureIds;
    }
}
