package com.solberix.burger.api.bean.configuration.table.etl.operator.group;

/**
 * Host stand-in: the BI platform's DimensionGroupSingleValueBean, with only the members the plug-in calls.
 */
public class DimensionGroupSingleValueBean extends DimensionGroupValueBean {
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
