package com.solberix.burger.api.bean.configuration.table.etl.operator.group;

import com.solberix.foundation.api.bean.filter.FilterBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's DimensionValueBean, with only the members the plug-in calls.
 */
public class DimensionValueBean {
    private String id;
    private String name;
    private int fieldType;
    private List<? extends DimensionGroupValueBean> value;
    private FilterBean filter;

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

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public List<? extends DimensionGroupValueBean> getValue() {
        return value;
    }

    public void setValue(List<? extends DimensionGroupValueBean> value) {
        this.value = value;
    }

    public FilterBean getFilter() {
        return filter;
    }

    public void setFilter(FilterBean filter) {
        this.filter = filter;
    }
}
