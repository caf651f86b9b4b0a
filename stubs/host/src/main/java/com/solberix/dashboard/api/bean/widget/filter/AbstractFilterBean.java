package com.solberix.dashboard.api.bean.widget.filter;

/**
 * Host stand-in: the BI platform's AbstractFilterBean, with only the members the plug-in calls.
 */
public abstract class AbstractFilterBean<T> extends FilterBean {
    private String id;
    private String fieldId;
    private String targetId;
    private int filterLevel;
    private T filterValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getFilterLevel() {
        return filterLevel;
    }

    public void setFilterLevel(int filterLevel) {
        this.filterLevel = filterLevel;
    }

    public T getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(T filterValue) {
        this.filterValue = filterValue;
    }
}
